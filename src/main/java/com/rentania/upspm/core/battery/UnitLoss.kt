package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/** Unit-specific adjustment factor ("unit loss"). */
@Serializable
data class UnitLoss(
    val match: String,
    val factor: Double,
)
