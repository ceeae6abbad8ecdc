package com.rentania.upspm.data

import kotlinx.serialization.Serializable

/**
 * The app's handle to a generated report: which file it is, when it was built,
 * and the name its print should carry.
 */
@Serializable
data class GeneratedReport(
    val file: String,
    val builtAtMs: Long,
    val print: String = "",
)
