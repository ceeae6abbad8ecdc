package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BatteryOutlookTest {

    private val unit = UpsUnit(id = "u1")

    /** A yearly PM on string A: eight jars at 13.5 V on a 6.0 mΩ reference, the highest at [high]. */
    private fun pm(id: String, day: String, high: Double) = Visit(
        id = id, unitId = "u1", startedAt = "${day}T09:00:00", unit = unit,
        stringTests = listOf(
            StringTest("A", 1, referenceImpedanceMilliOhm = 6.0,
                jars = (1..8).map { JarResult(it, if (it == 3) high else high - 0.4, 13.5) }),
        ),
    )

    @Test
    fun replaceByDateFollowsTheRisingTrend() {
        // 4.2, 4.9 and 5.6 mΩ a year apart: 0.7 mΩ a year, still under the reference, so no level
        // plan and no age clock; the replace line is 1.5 x 6.0 = 9.0 mΩ.
        val history = listOf(pm("v1", "2021-03-01", 4.2), pm("v2", "2022-03-01", 4.9), pm("v3", "2023-03-01", 5.6))
        val today = Visit(id = "v4", unitId = "u1", startedAt = "2024-03-01T09:00:00", unit = unit)

        val f = BatteryForecast.forVisit(today, history, LocalDate.of(2024, 3, 1))

        val slope = (5.6 - 4.2) / (ChronoUnit.DAYS.between(LocalDate.of(2021, 3, 1), LocalDate.of(2023, 3, 1)) / 365.25)
        val expected = LocalDate.of(2023, 3, 1).plusDays(((9.0 - 5.6) / slope * 365.25).toLong())
        assertEquals(BatteryForecast.PlanClock.TREND, f.planClock)
        assertEquals("A", f.readingsString)
        assertTrue("${f.planBy} vs $expected", ChronoUnit.DAYS.between(expected, f.planBy!!) in -3L..3L)
        assertTrue(f.text, f.text.contains("Plan the replacement by ${OutlookCurve.quarter(expected)}, from the impedance trend."))
    }
}
