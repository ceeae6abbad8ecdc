package com.rentania.upspm.data

/** Sync status with its display label. */
enum class SyncStatus(val label: String) {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes comparisons.
     */
    ON_PHONE("Saved on this phone"),
    WAITING("Waiting to sync"),
    SYNCED("Synced with the server"),
    DELIVERED("Report delivered"),
}
