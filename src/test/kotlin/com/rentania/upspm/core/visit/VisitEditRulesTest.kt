/*
 * Checks three visit rules with no app running: when a battery installed date carried from the
 * last report counts as confirmed, how two battery strings are joined and split back, and how the
 * report's engineer names are matched against the labour hours. Every test builds its visits from
 * the visit helper.
 */
package com.rentania.upspm.core.visit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The battery install date review, combining strings and splitting them back, engineers against the hours. */
class VisitEditRulesTest {
    private fun visit(installed: String = "", job: String = "Preventative Maintenance") =
        Visit("v1", "u1", jobSummary = job, unit = UpsUnit("u1", battery = BatterySystem(installedOn = installed)))

    @Test
    fun theCarriedInstallDateCountsOnlyOnceConfirmedOrTyped() {
        val carried = visit("2021-05-01")
        assertTrue(BatteryInstallDate.carried(carried))
        assertEquals("Battery installed date is not filled in. 2021-05-01 is the last report's; tap Confirm if it still holds, " +
            "or type today's (Visit tab)", BatteryInstallDate.warning(carried))
        // Confirming marks the carried date as reviewed; the next assertion shows that a different
        // date set later is no longer confirmed.
        val confirmed = BatteryInstallDate.confirm(carried)
        assertTrue(BatteryInstallDate.confirmed(confirmed))
        // Changed after the review, it is unconfirmed again; typed, it is the tech's own.
        assertFalse(BatteryInstallDate.confirmed(confirmed.copy(unit = UpsUnit("u1", battery = BatterySystem(installedOn = "2022-01-01")))))
        assertTrue(BatteryInstallDate.confirmed(BatteryInstallDate.typed(carried, "2024-02-01 ")))
        assertEquals("Battery installed date is not filled in. (Visit tab)", BatteryInstallDate.warning(BatteryInstallDate.typed(confirmed, "")))
        // On a battery replacement job the date counts as confirmed without any review.
        assertTrue(BatteryInstallDate.confirmed(visit("2025-01-01", job = "Battery Replacement")))
    }

    @Test
    fun combineNumbersTheSecondStringOnAndSplitBackRestoresBoth() {
        fun string(label: String, vararg z: Double) = StringTest(label, 1, referenceImpedanceMilliOhm = 4.0,
            jars = z.mapIndexed { i, r -> JarResult(i + 1, r, 13.5) })
        val v = visit().copy(stringTests = listOf(string("A", 4.1, 4.2), string("B", 4.3, 4.4), string("C", 4.5)))
        // A and B are joined as AB in group g1; B's jars are numbered on after A's, so 4.3 and 4.4
        // become jars 3 and 4, and C is left as it was.
        val joined = StringEdits.combine(v, "A", "B", "AB", "2025-05-01T10:00", "g1")
        assertEquals(listOf("AB", "C"), joined.stringTests.map { it.label })
        assertEquals(listOf(1 to 4.1, 2 to 4.2, 3 to 4.3, 4 to 4.4), joined.stringTests[0].jars.map { it.jar to it.impedanceMilliOhm })
        assertEquals(listOf("combined", "combined"), joined.removedStrings.map { it.why })
        val back = StringEdits.splitBack(joined, "g1")
        assertEquals(v.stringTests, back.stringTests)
        assertEquals(listOf("AB" to "split"), back.removedStrings.map { it.test.label to it.why })
    }

    @Test
    fun engineersWithHoursAndTheReportsNamesAreComparedByName() {
        val v = visit().copy(engineers = listOf("ann lee", "Zed Old"),
            laborHours = listOf(LaborHours("Ann Lee", 4.0), LaborHours("Bob Ray", 2.0), LaborHours("Cy Doe", 0.0)))
        // Names match regardless of case, so "ann lee" matches Ann Lee; Cy Doe logged 0.0 hours
        // and is not listed, Bob Ray has hours but no name, and Zed Old has a name but no hours.
        val m = Engineers.mismatch(v)
        assertEquals(listOf("Bob Ray") to listOf("Zed Old"), m.notNamed to m.noHours)
        assertTrue(m.any)
        assertFalse(Engineers.mismatch(v.copy(engineers = listOf("Bob Ray", "Ann Lee"))).any)
    }
}
