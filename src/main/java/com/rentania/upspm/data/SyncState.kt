package com.rentania.upspm.data

import kotlinx.serialization.Serializable

/** What's been synced to the server. */
@Serializable
data class SyncState(
    val uploadedAt: String = "",
    val uploadedMtime: Long = 0,
    val filesOk: Boolean = false,
    val lastError: String = "",
    val lastTriedAt: String = "",
    val deliveredPath: String = "",
    val deliveredAt: String = "",
    val issuedAt: String = "",
    val revision: Int = 0,
    val hoursWanted: Boolean = false,
    val serverVersion: Long = 0,
    val slim: Boolean = false,
    val filesChecked: Boolean = false,
)
