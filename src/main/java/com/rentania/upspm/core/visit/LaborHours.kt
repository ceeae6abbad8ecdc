package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** Labor hours logged by one person. */
@Serializable
data class LaborHours(val name: String, val hours: Double = 0.0)
