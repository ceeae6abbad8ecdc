/*
 * Checks two Narrative rules. A "replace batteries" item from a past visit counts as resolved only
 * when today's visit records a replacement for each battery it names. A PDU draft whose typed
 * action is blank takes its action from the immediate findings.
 */
package com.rentania.upspm.core.visit

import org.junit.Assert.assertEquals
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
    fun replacementItemIsResolvedOnlyOnceEveryNamedBatteryWasReplaced() {
        val item = "Replace String A batteries 2 to 3."
        val previous = Visit(id = "v1", unitId = "u1", unit = unit, startedAt = "2024-03-10T09:00")
        // The replacements are dated between the two visits.
        fun today(vararg jars: Int) = previous.copy(
            id = "v2", startedAt = "2025-03-10T09:00",
            stringTests = listOf(string(4.0, 4.0, 4.0, 4.0).copy(
                replacements = jars.map { JarReplacement(jar = it, at = "2024-09-01") },
            )),
        )
        // Jar 3 of "2 to 3" has no replacement yet.
        assertFalse(Narrative.resolvedSince(item, today(2), previous))
        assertTrue(Narrative.resolvedSince(item, today(2, 3), previous))
    }

    @Test
    fun aPduDraftWithABlankTypedActionListsTheImmediateFindings() {
        val pdu = Visit(id = "v1", unitId = "u1", unit = unit.copy(kind = UnitKind.PDU.id), startedAt = "2025-03-10T09:00",
            findings = listOf(Finding("Replace the failed breaker", priority = Priority.IMMEDIATE)))
        // A typed action of one space counts as blank, and the finding's text gets a closing
        // period.
        assertEquals("Replace the failed breaker.", Narrative.draft(pdu, null, typedAction = " ").actionRequired)
    }
}
