package com.rentania.upspm.core.visit

import com.rentania.upspm.core.generex.BacsPage
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys; files also drops a whitespace-only
 * info.
 */
@Serializable
data class GenerexCapture(
    val shots: List<String> = emptyList(),
    val tables: List<String> = emptyList(),
    val info: String = "",
    val acceptedAt: String = "",
    val openFlags: List<String> = emptyList(),
    val page: BacsPage? = null,
    val title: String = "",
) {
    /** Zdjęcia i tabele, a na końcu info, o ile nie jest puste. */
    val files: List<String> get() = (shots + tables) + listOfNotNull(info.ifBlank { null })
}
