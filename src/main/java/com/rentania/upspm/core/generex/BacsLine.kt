/*
 * Serializable line of text with an optional dot value that defaults to empty.
 */
package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

@Serializable
data class BacsLine(
    val text: String,
    val dot: String = "",
)
