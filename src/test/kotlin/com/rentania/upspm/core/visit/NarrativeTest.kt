package com.rentania.upspm.core.visit

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NarrativeTest {
    private val unit = UpsUnit(
        id = "u1", make = "Acme", model = "X30", kva = 30.0, kw = 27.0,
        inputVoltage = "480", outputVoltage = "480", battery = BatterySystem(totalQuantity = 4),
    )

    private fun string(vararg mOhm: Double) = StringTest(
        label = "A", testerBank = 1, referenceImpedanceMilliOhm = 4.0,
        jars = mOhm.mapIndexed { i, r -> JarResult(i + 1, r, 13.5) },
    )

    @Test
    fun draftNamesTheInspectionReadingsBatteriesAndActions() {
        val visit = Visit(
            id = "v2", unitId = "u1", unit = unit, startedAt = "2025-03-10T09:00",
            parameters = mapOf("out_vll_a" to "480", "out_load_percent" to "45"),
            checklist = listOf(ChecklistEntry("fans", "bearing noisy", flagged = true)),
            findings = listOf(Finding("Fan noisy", "the cooling fans are noisy", Priority.IMMEDIATE)),
            stringTests = listOf(string(4.1, 4.0, 9.0, 4.2)),
        )
        val d = Narrative.draft(visit, previous = null)

        assertTrue(d.inspection, d.inspection.contains("the cooling fans"))
        assertTrue(d.measurements, d.measurements.contains("The load is about 45 percent of the unit's rating."))
        assertTrue(d.checklist, d.checklist.contains("Fans: bearing noisy."))
        assertFalse(d.batteries.isBlank())
        assertTrue(d.facts.toString(), d.facts.any { it.startsWith("String A: 4 batteries, impedance 4.000 to 9.000 mOhm") })
        // Jar 3 reads 2.25 times its reference, past the default replacement line of 1.5.
        assertTrue(d.actionRequired, d.actionRequired.contains("Replace String A battery 3."))
        assertTrue(d.actionRequired, d.actionRequired.contains("Fan noisy: the cooling fans are noisy."))
    }

    @Test
    fun replacementItemIsResolvedOnlyOnceEveryNamedBatteryWasReplaced() {
        val item = "Replace String A batteries 2 to 3."
        val previous = Visit(id = "v1", unitId = "u1", unit = unit, startedAt = "2024-03-10T09:00")
        fun today(vararg jars: Int) = previous.copy(
            id = "v2", startedAt = "2025-03-10T09:00",
            stringTests = listOf(string(4.0, 4.0, 4.0, 4.0).copy(
                replacements = jars.map { JarReplacement(jar = it, at = "2024-09-01") },
            )),
        )
        assertFalse(Narrative.resolvedSince(item, today(2), previous))
        assertTrue(Narrative.resolvedSince(item, today(2, 3), previous))
    }
}
