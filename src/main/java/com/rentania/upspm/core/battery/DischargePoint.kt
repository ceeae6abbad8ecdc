package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/**
 * One point on the runtime curve: minutes of runtime at a given load per cell.
 */
@Serializable
data class DischargePoint(
    val minutes: Double,
    val wattsPerCell: Double,
)
