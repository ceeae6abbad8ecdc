package com.rentania.upspm.core.ibex

import kotlin.math.roundToLong

/** One jar's reading as the battery checks take it: jar number, milliohms and volts. */
data class JarReading(
    val index: Int,
    val impedanceMilliOhm: Double,
    val voltage: Double,
) {
    /** The impedance as the tester shows it, to 0.01 mOhm (its open mark reads 999.00). */
    val impedanceDisplay: Double get() = (impedanceMilliOhm * 100).roundToLong() / 100.0

    /** The voltage as the tester shows it, to 1 mV. */
    val voltageDisplay: Double get() = (voltage * 1000).roundToLong() / 1000.0
}
