package com.rentania.upspm.ui

import com.rentania.upspm.data.SyncStatus
import com.rentania.upspm.util.PerfLog

/** The inner coroutine body of [AppViewModel.refreshSyncStates]: sync status of every non-imported visit, timed. */
internal suspend fun AppViewModel.syncStatesComputation(configured: Boolean): Map<String, SyncStatus> {
    val start = System.nanoTime()
    try {
        return repo.listSummaries()
            .filterNot { it.id.startsWith("imp-") }
            .associate { s -> s.id to repo.syncStatus(s, configured || demoSent(s)) }
    } finally {
        // Recorded in finally so the time is logged even when listing or a status call throws.
        PerfLog.record("Sync states, every visit", (System.nanoTime() - start) / 1e6)
    }
}
