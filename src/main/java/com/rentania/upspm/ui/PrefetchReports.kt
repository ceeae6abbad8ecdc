/*
 * Keeps a local cache of previous-visit PDF reports in step with the listed units. It works out
 * which previous visits are wanted, skipping demo visits and lookups that fail, evicts cached
 * files no longer wanted, then downloads the missing ones while the cache has room.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.data.PreviousReports
import com.rentania.upspm.data.ServerClient

import java.util.concurrent.CancellationException

internal suspend fun prefetchReports(model: AppViewModel, client: ServerClient): AppViewModel.PrefetchResult {
    val unitSummaries = model.repo.listSummaries()
    val wanted = PreviousReports.wanted(unitSummaries) { unitId, beforeDate ->
        runCatching { model.repo.previousVisit(unitId, beforeDate) }.getOrNull()
            ?.takeUnless { DemoWorld.isDemoVisit(it) }?.id
    }

    // Drop what was fetched for units that no longer need a copy.
    val evicted = model.previousReports.keepOnly(wanted.map { it.visitId })

    var fetched = 0
    var alreadyCached = 0
    var tooLarge = 0
    var failed = 0

    for (want in wanted) {
        if (model.previousReports.file(want.visitId) != null) { alreadyCached++; continue }
        // Being offline counts as a failure but the loop goes on, so every remaining want is still
        // counted.
        if (!model.isOnline()) { failed++; continue }
        val room = model.previousReports.room()
        // With no room left the loop ends, so later wants show up in none of the counts.
        if (room <= 0) break
        // On a metered connection fetch at most 5 MiB per report.
        val limit = if (model.meteredNow()) minOf(room, 5242880L) else room
        try {
            model.previousReports.put(want.visitId, client.visitPdf(want.visitId, limit))
            fetched++
        } catch (e: ServerClient.TooLarge) {
            tooLarge++
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed++
        }
    }

    return AppViewModel.PrefetchResult(wanted.size, fetched, alreadyCached, tooLarge, failed, evicted)
}
