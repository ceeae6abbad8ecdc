package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/**
 * Per-model battery data, selected by [match].
 */
@Serializable
data class BatteryModelProfile(
    val match: String,
    val ampHours: Double? = null,
    val nominalVolts: Double = 12.0,
    /** Watts per cell at a 15-minute discharge rate. */
    val wattsPerCellAt15Min: Double? = null,
    val discharge: List<DischargePoint> = emptyList(),
    /** Optional reference impedance in milliohms. */
    val referenceMilliOhm: Double? = null,
)
