package com.rentania.upspm.data

import kotlinx.serialization.Serializable

/** One queued AI job: [kind] "notes" or "readings" for a visit (and, for readings, a photo). */
@Serializable
data class AiJob(
    val id: String,
    val kind: String,
    val visitId: String,
    val photoId: String = "",
    val createdAt: String = "",
    /** Failed runs so far. */
    val attempts: Int = 0,
    /** The last failure's message; "" when none. */
    val lastError: String = "",
)
