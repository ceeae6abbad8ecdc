package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading
import org.junit.Assert.assertEquals
import org.junit.Test

class ThresholdsTest {

    /** Jars 1..n at 4.0 mΩ and 13.5 V, with [odd] readings put in their place. */
    private fun string(n: Int, vararg odd: JarReading) =
        (1..n).map { i -> odd.firstOrNull { it.index == i } ?: JarReading(i, 4.0, 13.5) }

    @Test
    fun openSentinelDeadAndUnreadJarsAreSuspect() {
        val jars = string(6, JarReading(5, 999.0, 13.5), JarReading(2, 4.1, 0.4), JarReading(4, 0.0, 13.4))
        assertEquals(listOf(2, 4, 5), suspectJars(jars))
    }

    @Test
    fun outlierNeedsTwentyTimesTheOthersAndANormalVoltage() {
        // 80 mΩ is 20 x the others' 4.0; at 12.0 V it is under 0.95 x 13.5 V and stays off the list.
        assertEquals(listOf(3), suspectJars(string(6, JarReading(3, 80.0, 13.5), JarReading(6, 90.0, 12.0))))
    }

    @Test
    fun outlierNeedsThreeOtherJars() {
        assertEquals(emptyList<Int>(), suspectJars(string(3, JarReading(1, 400.0, 13.5))))
    }

    @Test
    fun warningAndReplaceBandsFromTheReference() {
        val s = summarize(string(4, JarReading(2, 5.0, 13.5), JarReading(4, 6.0, 13.5)), ImpedanceThresholds(4.0))
        assertEquals(listOf(2), s.warningIndices)
        assertEquals(listOf(4), s.replaceIndices)
    }

    @Test
    fun noReferenceJudgesNothing() {
        assertEquals(JarStatus.OK, ImpedanceThresholds(0.0).classify(999.0))
    }
}
