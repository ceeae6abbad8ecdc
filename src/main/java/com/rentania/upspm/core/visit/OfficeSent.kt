package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** Where a visit's sent deliverables were recorded; every field defaults to "". */
@Serializable
data class OfficeSent(
    val reportPath: String = "",
    val checklistPath: String = "",
    val folder: String = "",
    val checkedAt: String = "",
)
