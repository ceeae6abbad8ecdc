package com.rentania.upspm.core.ibex

/** One jar's reading as the battery checks take it: jar number, milliohms and volts. */
data class JarReading(
    val index: Int,
    val impedanceMilliOhm: Double,
    val voltage: Double,
)
