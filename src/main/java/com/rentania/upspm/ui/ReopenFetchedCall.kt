/*
 * Runs restoreFromServer for the visit and returns any thrown exception as a failed Result instead
 * of throwing it.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** The `fetched` step of [AppViewModel.reopenVisit]. */
internal suspend fun AppViewModel.reopenFetchedCall(client: ServerClient, vid: String): Result<Unit> {
    return runCatching {
        restoreFromServer(client, vid)
        Unit
    }
}
