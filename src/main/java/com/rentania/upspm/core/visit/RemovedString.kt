package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A string recorded as removed. */
@Serializable
data class RemovedString(
    val test: StringTest,
    val removedAt: String = "",
    val position: Int = -1,
    val why: String = "removed",
    /** Label of the combined run it belonged to, if any. */
    val group: String = "",
    /** When merged into an existing string, that string's label. */
    val combinedInto: String = "",
)
