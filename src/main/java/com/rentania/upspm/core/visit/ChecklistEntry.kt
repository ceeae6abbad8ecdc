package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One technician's finding against one checklist item.
 */
@Serializable
data class ChecklistEntry(
    val itemId: String,
    val comment: String = "",
    val flagged: Boolean = false,
    val carriedComment: String = "",      // last visit's value
    val beforeNormal: String? = null,     // before/after test: the "before (normal)" reference
    val keptComment: String = "",
)
