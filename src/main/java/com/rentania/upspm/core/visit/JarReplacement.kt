package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One jar swap.
 */
@Serializable
data class JarReplacement(
    val jar: Int,          // which jar slot
    val at: String,        // when serviced
    val model: String = "",
    val reason: String = "",
    val by: String = "",
    val visitId: String = "",
)
