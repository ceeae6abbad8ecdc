package com.rentania.upspm.ui

import com.rentania.upspm.data.VisitSummary

/**
 * Pure helpers for the home screen.
 *
 * A scanned work order (WO) is a DOCUMENT, not a unit visit. It is kept
 * as a `VisitSummary` whose id starts with `imp-`, and it shares the unit
 * with the genuine visits it started.
 *
 * Keeping the "started" rule here gives one definition of it and keeps it
 * unit-testable without Android.
 */
class HomeIndex(visits: List<VisitSummary>) {

    // jobNumber -> on-disk work-order path, from work-order documents.
    private val workOrderPaths: Map<String, String> = buildMap {
        for (v in visits) {
            if (v.jobNumber.isNotBlank() && isDoc(v) && v.workOrder
                && v.dropboxSourcePath.isNotBlank()
            ) {
                // With duplicate documents for one job, the first in list order keeps its path and
                // later ones are ignored.
                putIfAbsent(v.jobNumber, v.dropboxSourcePath)
            }
        }
    }

    // Genuine unit visits (WO documents excluded), grouped by unit.
    private val ownByUnit: Map<String, List<VisitSummary>> =
        visits.filter { !isDoc(it) }.groupBy { it.unitId }

    /** The on-disk path of the scanned work order for a job, or null. */
    fun workOrderPath(job: String): String? =
        if (job.isBlank()) null else workOrderPaths[job]

    /**
     * The genuine visit a work order started, or null if none.
     *
     * Only work-order documents with a job number qualify. Among the
     * unit's visits matched by [startedFrom], prefer one that is still
     * open and this user's own work, then a completed one, then any;
     * within each group the latest-started visit wins.
     */
    fun startedFor(v: VisitSummary): VisitSummary? {
        if (!isDoc(v) || !v.workOrder || v.jobNumber.isBlank()) return null
        // An empty list gives null, which lets the next tier of the chain below run.
        fun pick(l: List<VisitSummary>) = l.maxByOrNull { it.startedAt }
        // A unit with no genuine visits yields an empty candidate list, and so null.
        val cands = (ownByUnit[v.unitId] ?: emptyList()).filter { startedFrom(it, v) }
        return pick(cands.filter { !it.completed && it.ownWork })
            ?: pick(cands.filter { it.completed })
            ?: pick(cands)
    }

    companion object {
        /** True for a work-order document: its id starts with `imp-`. */
        fun isDoc(v: VisitSummary): Boolean = v.id.startsWith("imp-")

        /**
         * True when [v] is a genuine visit started from [workOrder]: same
         * unit and not itself a work-order document.
         */
        fun startedFrom(v: VisitSummary, workOrder: VisitSummary): Boolean {
            if (v.unitId != workOrder.unitId || v.id.startsWith("imp-")) return false
            // When both sides carry a path, match on its last segment
            // (case-insensitive). Otherwise fall back to the job number.
            val woFile = workOrder.dropboxSourcePath.substringAfterLast('/').trim()
            // Example: "in/WO-12.PDF" yields "WO-12.PDF", which matches "wo-12.pdf" on the other
            // side.
            val vFile = v.workOrderPath.substringAfterLast('/').trim()
            return when {
                // If both paths are present but differ, there is no match, and the job number is
                // never consulted.
                woFile.isNotBlank() && vFile.isNotBlank() ->
                    vFile.equals(woFile, ignoreCase = true)
                else -> {
                    val woJob = workOrder.jobNumber.trim()
                    // A blank work-order job number matches nothing, so two blank jobs never pair.
                    woJob.isNotBlank() && v.jobNumber.trim().equals(woJob, ignoreCase = true)
                }
            }
        }
    }
}
