/*
 * Serializable record of a reason, with optional string, number and field details and a kind that
 * defaults to check.
 */
package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

@Serializable
data class BacsFlag(
    val reason: String,
    val string: String = "",
    val no: Int? = null,
    val field: String = "",
    val review: Boolean = true,
    val kind: String = "check",
)
