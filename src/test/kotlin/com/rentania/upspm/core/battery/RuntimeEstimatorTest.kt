package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Test

class RuntimeEstimatorTest {

    @Test
    fun estimateFromTheBatteryRatingAtTodaysLoad() {
        val unit = UpsUnit(id = "u1", battery = BatterySystem(model = "HX12-300", totalQuantity = 40))
        val visit = Visit(id = "v1", unitId = "u1", startedAt = "2024-03-01T09:00:00", unit = unit,
            parameters = mapOf("output_kw" to "20"))

        val e = RuntimeEstimator.fromVisit(visit)!!

        // The HX300 gives 284 W a cell for 15 minutes; 20 kW through a 92% inverter over 240 cells
        // draws 90.6 W a cell; no battery date, so 95% of the capacity counts.
        val perCell = 20_000.0 / 0.92 / 240
        assertEquals("rating", e.source)
        assertEquals(15.0 * (284.0 / perCell).pow(1.1) * 0.95, e.minutes, 0.01)
    }

    @Test
    fun phaseOutputsWrittenInWattsAreReadAsKw() {
        val visit = Visit(id = "v1", unitId = "u1", unit = UpsUnit(id = "u1"),
            parameters = mapOf("out_kw_a" to "6000 W", "out_kw_b" to "7000 W", "out_kw_c" to "7 kW"))
        assertEquals(20.0, RuntimeEstimator.kwReading(visit)!!, 0.001)
    }
}
