/*
 * Serializable record of one on-site finding; its status is a plain string checked by the derived
 * properties below.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** An issue the technician found on site. */
@Serializable
data class Finding(
    val title: String,
    val detail: String = "",
    val priority: Priority = Priority.MONITOR,
    val partNumber: String = "",
    val quantity: Int = 0,
    val photoIds: List<String> = emptyList(),
    // Lifecycle
    val id: String = "",
    val status: String = "open",                 // FindingStatus
    val openedAt: String = "",
    val originVisitId: String = "",
    val updates: List<FindingUpdate> = emptyList(),
) {
    /**
     * Any status except resolved or verified, even an unknown one, counts as open.
     */
    val isOpen get() = status !in setOf("resolved", "verified")
    /**
     * For example, quoted shows as Quoted.
     */
    val statusLabel get() = status.replaceFirstChar { it.uppercase() }
}
