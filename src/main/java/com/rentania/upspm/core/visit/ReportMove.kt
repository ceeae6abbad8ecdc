package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A recorded move: who made it, when, and from/to. */
@Serializable
data class ReportMove(
    val by: String = "",
    val at: String = "",
    val from: String = "",
    val to: String = "",
)
