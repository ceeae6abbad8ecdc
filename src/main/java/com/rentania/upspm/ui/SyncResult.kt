package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.util.PerfLog
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * Pull half of the office sync: land the office's unit list and its new or
 * updated visits, store the technicians list and tidy the work-order folders.
 *
 * Returns [updatedUnits, newVisits, workOrders, prunedFolders, tidy], with tidy as 1 or 0.
 */
internal suspend fun AppViewModel.syncResult(client: ServerClient, newWork: Ref.IntRef, pulled: ConcurrentHashMap.KeySetView<String, Boolean>): List<Int> {
    val start = System.nanoTime()
    var updatedUnits = 0
    var newVisits = 0

    try {
        val units = repo.listUnits()
        val knownUnitIds = units.map { it.unit.id }

        // Until seeding is finished (syncFields below 3) ask for everything.
        val since = if (settings.syncFields < 3) "" else settings.lastSyncAt
        val pull = client.sync(since, knownUnitIds)

        // Read units again after the network call, so the comparison below uses local records as
        // they stand once the pull returns.
        val localById = repo.listUnits().associateBy { it.unit.id }

        for (incoming in pull.units) {
            val local = localById[incoming.unit.id]
            // Adopt an office unit record unless ours is newer.
            if (local == null || incoming.asOf.isBlank() || local.lastVisitAt <= incoming.asOf) {
                // The local visit pointer survives only when both sides name the same time; a
                // newer office time clears it, since the office sends no visit id.
                val preserveLocalVisitPointer = !incoming.asOf.isBlank() && local?.lastVisitAt == incoming.asOf

                repo.saveUnit(
                    if (incoming.asOf.isBlank()) {
                        // A blank office time carries no visit information, so keep our pointer
                        // and time as they are.
                        UnitRecord(
                            unit = incoming.unit,
                            site = incoming.site,
                            lastVisitId = local?.lastVisitId.orEmpty(),
                            lastVisitAt = local?.lastVisitAt.orEmpty()
                        )
                    } else {
                        UnitRecord(
                            unit = incoming.unit,
                            site = incoming.site,
                            lastVisitId = if (preserveLocalVisitPointer) local.lastVisitId else "",
                            lastVisitAt = incoming.asOf
                        )
                    }
                )
                updatedUnits++
            }
        }

        // Visits this phone already holds.
        val locallyKnown = repo.listSummaries().map { it.id }.toSet()
        val removed = repo.removedVisits()

        for (incoming in pull.visits) {
            // Imports (imp-…) are never treated as a held record of our own.
            val isImport = incoming.id.startsWith("imp-")
            // A visit removed on this phone stays removed, unless it is an import.
            if (incoming.id in removed && incoming.id !in locallyKnown && !isImport) continue

            // The office's revision of this visit; 0 when it sent none.
            val visitVersion = pull.versions[incoming.id] ?: 0L

            // Imports always take the office copy whole; a held visit of our own only adopts hours
            // here.
            if (incoming.id in locallyKnown && !isImport) {
                runCatching { adoptHoursRecord(incoming.id, incoming) }
            } else {
                repo.saveVisit(incoming)
                // Counters count visits that are new to this phone only.
                if (incoming.id !in locallyKnown) {
                    newVisits++
                    if (VisitFactory.isWorkOrder(incoming)) newWork.element++
                    if (!isImport) {
                        markPulled(incoming, visitVersion, isSlim = incoming.id in pull.slim, syncedAt = pull.syncedAt)
                    }
                    // A new visit already on the server: enroll it for photo sync now.
                    if (photoSyncer.eligible(incoming)) {
                        photoSyncer.markInSync(incoming)
                        pulled += incoming.id   // downloaded by this pull
                    }
                }
            }

            // A version of 0 means the office sent none, so it never triggers taking the server
            // copy.
            if (incoming.id in locallyKnown && !isImport && visitVersion > 0
                && visitVersion != repo.loadSync(incoming.id).serverVersion) {
                // The server holds another revision than the one we track: take its copy.
                val taken = runCatching { takeServerCopy(incoming, visitVersion, isSlim = incoming.id in pull.slim, incomingSyncedAt = pull.syncedAt) }
                    .getOrDefault(false)
                if (taken && photoSyncer.eligible(incoming)) {
                    pulled += incoming.id
                }
            } else {
                if (incoming.id in locallyKnown && !isImport) {
                    // Best-effort: a throw here must not abort the whole pull.
                    runCatching { adoptOfficeRecord(incoming) }
                }
                if (incoming.id in locallyKnown && !isImport && photoSyncer.eligible(incoming)) {
                    // Merge the office's photos into the held visit.
                    var wasConfirmed = false
                    var merged: Visit? = null
                    val applied = runCatching {
                        applyInStep(incoming.id) { cur ->
                            wasConfirmed = photoSyncer.confirmed(cur)
                            PhotoSync.merge(cur, incoming, ZoneId.systemDefault()).also { merged = it }
                        }
                    }.getOrDefault(false)
                    if (applied) {
                        if (wasConfirmed) merged?.let { photoSyncer.markInSync(it) }
                        pulled += incoming.id
                    }
                }
            }
        }

        // Advanced only after every visit is handled; a throw above leaves the old mark, so the
        // next pull asks again from it.
        settings.lastSyncAt = pull.serverTime
        settings.syncFields = 3   // seeding is done
        // An empty list keeps the stored technicians.
        if (pull.technicians.isNotEmpty()) settings.technicians = pull.technicians
        // Tidy the work-order folders against the office's open list.
        val pruned = tidyFolders(client, pull.openWorkOrders)
        val tidy = updatedUnits > 0 || pull.visits.isNotEmpty() || pruned > 0

        return listOf(updatedUnits, newVisits, pull.workOrders, pruned, if (tidy) 1 else 0)
    } finally {
        // Runs on failure too; nanoseconds to ms, e.g. 2,500,000 ns gives 2.5.
        PerfLog.record("Sync with the office, pull", (System.nanoTime() - start) / 1e6)
    }
}
