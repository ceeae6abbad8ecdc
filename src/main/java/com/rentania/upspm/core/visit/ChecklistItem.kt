package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A single maintenance-checklist question. */
@Serializable
data class ChecklistItem(
    val id: String,
    val text: String,
    val column: Int,                      // checklist column the item is shown in
    val quickPicks: List<String> = listOf("Good", "N/A"),
)
