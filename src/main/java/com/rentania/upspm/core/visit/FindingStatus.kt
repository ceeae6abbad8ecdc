/*
 * Lists the finding status strings and makes new finding ids.
 */
package com.rentania.upspm.core.visit

import java.util.UUID

/** Finding lifecycle statuses. */
object FindingStatus {
    val ALL = listOf("open", "reviewed", "quoted", "approved", "scheduled", "resolved", "verified")
    val OFFICE = listOf("reviewed", "quoted", "approved", "scheduled")   // office-set statuses

    /**
     * Yields f plus the first ten hex digits of a random UUID, eleven characters in all.
     */
    fun newId(): String = "f" + UUID.randomUUID().toString().replace("-", "").take(10)
}
