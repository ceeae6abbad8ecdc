package com.rentania.upspm.ui

import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.data.CustomerIndex
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.VisitSummary

/**
 * Merges this tablet's own visits with report documents ([HomeIndex]),
 * indexed visits ([CustomerIndex]) and server-side visits ([ServerClient])
 * into one list per customer, newest first.
 */
object CustomerReports {
    /**
     * Prefix on ids of visits built from server data; local and indexed ids never start with it,
     * so isOwn can tell them apart.
     */
    const val SERVER = "srv-"

    /** Server-only visits carry the [SERVER] prefix on their id, added at merge time. */
    fun isServerOnly(id: String) = id.startsWith(SERVER)
    fun visitOf(id: String) = id.removePrefix(SERVER)

    /**
     * A visit is own only when it is none of the other three kinds: report document, indexed, or
     * server-only.
     */
    fun isOwn(v: VisitSummary) =
        !HomeIndex.isDoc(v) && !CustomerIndex.isIndexed(v.id) && !isServerOnly(v.id)

    /** Same unit and either the same job number or the same report path (both trimmed, case-insensitive). */
    fun sameReport(own: VisitSummary, doc: VisitSummary): Boolean {
        if (own.unitId != doc.unitId) return false
        val ownJob = own.jobNumber.trim()
        // A blank job number never matches, so two visits both missing one are not treated as the
        // same report.
        if (ownJob.isNotEmpty() && ownJob.equals(doc.jobNumber.trim(), ignoreCase = true)) return true
        val ownPath = own.reportPath.trim()
        // The own visit's report path is compared with the document's Dropbox source path, not
        // with its reportPath.
        return ownPath.isNotEmpty() && ownPath.equals(doc.dropboxSourcePath.trim(), ignoreCase = true)
    }

    /**
     * Own visits, plus report documents (not work orders) that no own visit of
     * the same unit already covers, plus [listed]; sorted newest first.
     */
    fun rows(visits: List<VisitSummary>, listed: List<VisitSummary>): List<VisitSummary> {
        val own = visits.filter { isOwn(it) }
        val ownByUnit = own.groupBy { it.unitId }
        val docs = visits.filter { HomeIndex.isDoc(it) && !it.workOrder }
            .filter { doc -> ownByUnit[doc.unitId].orEmpty().none { sameReport(it, doc) } }
        return (docs + own + listed).sortedByDescending { it.startedAt }
    }

    /**
     * Joins in server-side visits for the units present in [files]. [server]
     * maps unit id to that unit's [ServerClient.VisitSummary] list; visits
     * already in [files] and imported ones ("imp-") are skipped.
     */
    fun withServer(
        files: List<VisitSummary>,
        server: Map<String, List<ServerClient.VisitSummary>>,
    ): List<VisitSummary> {
        // With nothing to merge the input list is returned as is, unsorted.
        if (server.isEmpty()) return files
        val alreadyHere = files.map { it.id }.toHashSet()
        // Newest file of each unit supplies the customer name when the server sends a blank one,
        // and the unit when present.
        val synth = files.map { it.unitId }.distinct().flatMap { unitId ->
            val local = files.filter { it.unitId == unitId }.maxByOrNull { it.startedAt }
            (server[unitId].orEmpty())
                .filter { !it.id.startsWith("imp-") && it.id !in alreadyHere }
                .map { sv ->
                    VisitSummary(
                        id = SERVER + sv.id,
                        unitId = unitId,
                        jobNumber = sv.jobNumber,
                        startedAt = sv.startedAt,
                        finishedAt = sv.finishedAt,
                        completed = sv.completed,
                        site = sv.customer.ifBlank { local?.site?.customerName.orEmpty() }.let(::Site),
                        unit = local?.unit ?: UpsUnit(unitId, sv.nickname),
                    )
                }
        }
        if (synth.isEmpty()) return files
        val synthUnits = synth.map { it.unitId }.toSet()
        val base = files.filter { f ->
            // Indexed visits of units that now have server visits, and report
            // documents matching a server visit, are replaced by the server copy.
            !(CustomerIndex.isIndexed(f.id) && f.unitId in synthUnits) &&
                (!HomeIndex.isDoc(f) || synth.none { sameReport(it, f) })
        }
        return (base + synth).sortedByDescending { it.startedAt }
    }

    /** Date part (before the first space) of a [ReportTokens.formatDate] string. */
    private fun day(iso: String) = ReportTokens.formatDate(iso).substringBefore(' ')

    /** @return the status line for [v], or null when it is neither own nor server-only. */
    fun status(v: VisitSummary): String? {
        if (isServerOnly(v.id)) {
            val base = if (v.completed) "Finished " + day(v.finishedAt.ifBlank { v.startedAt })
            else "In progress"
            return "$base, not on this tablet"
        }
        // Report documents and indexed visits get no status line.
        if (!isOwn(v)) return null
        return when {
            !v.completed -> "In progress"
            // Checked only after completed, so an unfinished visit with a report path still reads
            // "In progress".
            v.reportPath.isNotBlank() -> "Filed in Dropbox"
            else -> "Finished " + day(v.finishedAt.ifBlank { v.startedAt })
        }
    }
}
