/*
 * Serializable cell storing a string value, reparsed as a Double on each read, or null if it does
 * not parse.
 */
package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

@Serializable
data class BacsCell(
    val value: String,
    val seen: List<BacsSeen> = emptyList(),
    val typed: Boolean = false,
) {
    val number: Double? get() = value.toDoubleOrNull()
}
