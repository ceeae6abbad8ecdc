package com.rentania.upspm.data

import kotlinx.serialization.Serializable

/**
 * Estado de sincronización de fotos.
 */
@Serializable
data class PhotoSyncState(
    val confirmedHash: String = "",
    val filesOk: Boolean = false,
    val lastError: String = "",
    val lastTriedAt: String = "",
    val failedPaths: List<String> = emptyList(),
    val serverLacks: List<String> = emptyList(),
    val deviceNames: Map<String, String> = emptyMap(),
)
