package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.SyncStatus
import kotlin.concurrent.withLock
import kotlin.coroutines.cancellation.CancellationException

/** Uploads the visit unless it is already synced, and returns a status line. */
suspend fun uploadVisitByIdLine(model: AppViewModel, id: String, client: ServerClient): String {
    // Any failure other than cancellation, including one inside the lock, becomes a status line
    // instead of propagating.
    return try {
        // Serialised with the other upload runs.
        model.uploadRun.withLock {
            // The visit is read inside the lock, so the check sees whatever an earlier upload run
            // left.
            val s = model.repo.loadVisit(id)
            val status = model.repo.syncStatus(s, true)
            // Already synced only when the files are in place and the record is synced or delivered.
            if (model.repo.loadSync(id).filesOk &&
                (status == SyncStatus.SYNCED || status == SyncStatus.DELIVERED)) "Synced."
            else model.uploadVisitNow(client, id)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) { "Upload failed: ${t.message ?: t.javaClass.simpleName}" }
}
