package com.rentania.upspm.ui

/**
 * Demande de remplacement de pièce(s) pour une visite.
 */
data class ReplaceAsk(
    val visitId: String,
    val keys: List<String>,
    val suggestionId: String? = null,
    val rest: Boolean = true,
)
