package com.rentania.upspm.core.visit

/** When [Comparison] reports a change: a jar's relative impedance rise, a watched parameter's relative move. */
data class ComparisonThresholds(
    val impedanceRiseFraction: Double = 0.25,
    val parameterChangeFraction: Double = 0.10,
    /** Parameter ids whose moves are watched. */
    val parameterIds: Set<String> = setOf("input_volts", "output_volts", "battery_volts"),
)
