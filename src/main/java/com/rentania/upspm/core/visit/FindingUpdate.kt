package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One step in a finding's lifecycle: the status it moved to, when, and why. */
@Serializable
data class FindingUpdate(
    val status: String,
    val at: String = "",
    val note: String = "",
)
