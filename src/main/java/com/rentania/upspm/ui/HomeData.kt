/*
 * Sorts visits into four Files tabs and derives each tab's folders and sub-folder groups. Each tab
 * list feeds folderSets, which groups it by folderOf. For tabs 0 to 2, folderOf and subFolderOf
 * rely on partOf, which splits a visit's path into a job folder and an optional sub-folder. The
 * split set then decides whether a sub-folder joins the folder name or becomes a group inside the
 * folder. Customer-tab folders use officeCustomer instead. Fields initialize in declaration order,
 * so index, officeCustomer, lists and split must come before folderSets calls folderOf.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.data.VisitSummary
import java.util.SortedMap

/**
 * Files-tab data computed once per Visits change: each tab's list, its
 * folders and its sub-folder groupings.
 */
class HomeData(
    val visits: List<VisitSummary>,
    listed: List<VisitSummary> =
        emptyList(),
    val partial: Boolean = false,
) {
    companion object {
        val EMPTY = HomeData(emptyList())
    }

    val index = HomeIndex(visits)

    /**
     * Maps unit id to customer name. putIfAbsent keeps the first hit, so the newest non-work-order
     * document wins over older ones and over listed reports.
     */
    private val officeCustomer: Map<String, String> = run {
        val m = HashMap<String, String>()
        val docs = visits.filter { HomeIndex.isDoc(it) && !it.workOrder }
            .sortedByDescending { it.startedAt }
        for (r in docs + listed) {
            if (r.unitId.isNotBlank() && r.site.customerName.isNotBlank()) m.putIfAbsent(r.unitId, r.site.customerName)
        }
        m
    }

    /**
     * Tab 0 holds work-order documents oldest first. Tabs 1 and 2 hold open and completed visits
     * newest first. Tab 3 holds the customer report rows.
     */
    val lists: Map<Int, List<VisitSummary>> = mapOf(
        0 to visits.filter { HomeIndex.isDoc(it) && it.workOrder }
            .sortedBy { it.startedAt },
        1 to visits.filter { !HomeIndex.isDoc(it) && !it.completed }
            .sortedByDescending { it.startedAt },
        2 to visits.filter { !HomeIndex.isDoc(it) && it.completed }
            .sortedByDescending { it.startedAt },
        3 to CustomerReports.rows(visits, listed),
    )

    // Job folders that hold sub-folders and more than one distinct job key;
    // their sub-folders are shown as part of the folder name.
    private val split: Set<String> =
        (0..2).flatMap { tab -> lists.getValue(tab).map { partOf(tab, it) to it.jobNumber } }
            .groupBy({ it.first.first }, { it.first.second to HomeLists.jobKey(it.second) })
            .filterValues { parts ->
                parts.any { it.first != null } && parts.mapNotNull { it.second }.distinct().size > 1
            }.keys
    /**
     * Tab 3 folders sort case-insensitively with a plain tie-break, so names that differ only in
     * case stay separate keys. Other tabs sort in reverse order.
     */
    val folderSets: Map<Int, SortedMap<String, List<VisitSummary>>> = lists.mapValues { (tab, files) ->
        files.groupBy { folderOf(tab, it) }
            .toSortedMap(if (tab == 3) String.CASE_INSENSITIVE_ORDER.thenBy { it } else compareByDescending { it })
    }

    private fun partOf(tab: Int, v: VisitSummary): Pair<String, String?> {
        val ownPath = pathOf(tab, v)
        val jobFolder = HomeLists.jobFolder(ownPath, v)
        // Tab 0 takes the sub-folder of the Dropbox source path; the other
        // tabs take the work order's sub-folder only when it lies in the
        // same job folder.
        val sub = if (tab == 0) {
            HomeLists.subFolder(v.dropboxSourcePath)
        } else {
            val wo = v.workOrderPath
                .takeIf { HomeLists.jobFolder(it, v) == jobFolder }
            wo?.let { HomeLists.subFolder(it) }
        }
        return jobFolder to sub
    }

    /**
     * Tabs 1 and 2 prefer the indexed work order path for the job number and fall back to the
     * visit's own path.
     */
    fun pathOf(tab: Int, v: VisitSummary): String = when (tab) {
        0, 3 -> v.dropboxSourcePath
        else -> index.workOrderPath(v.jobNumber) ?: v.workOrderPath

    }

    // The customer tab folders own or server-only reports under the customer
    // recorded for their unit, otherwise under the visit's site name.
    fun folderOf(tab: Int, v: VisitSummary): String {
        if (tab == 3) {
            val osc = (if (CustomerReports.isOwn(v) || CustomerReports.isServerOnly(v.id)) officeCustomer[v.unitId] else null)
            return osc ?: v.site.customerName.ifBlank { "Unnamed site" }
        }
        val (job, sub) = partOf(tab, v)
        // Example: folder J1 holds job keys A and B, and one visit has sub-folder North. J1 is
        // then split, so that visit lands in "J1 · North" while a visit without a sub-folder stays
        // in "J1".
        return if (sub != null && job in split) "$job \u00b7 $sub" else job
    }

    fun subFolderOf(tab: Int, v: VisitSummary): String? = when (tab) {
        // Returns a sub-folder only when it is not already part of the folder name, so a
        // sub-folder shows either in the name or as a group, never both.
        0, 1, 2 -> partOf(tab, v).takeIf { it.second != null && it.first !in split }?.second
        else -> null
    }

    fun groupsIn(tab: Int, files: List<VisitSummary>): List<Pair<String?, List<VisitSummary>>> {
        // Groups by unit id, or by nickname when the id is blank. Each group is titled from its
        // newest visit, and groups are ordered by title case-insensitively.
        if (tab == 3) {
            return files.groupBy { it.unitId.takeIf { id -> id.isNotBlank() } ?: it.unit.nickname }
                .values.map { unit -> unit.sortedByDescending { it.startedAt } }
                .map { unit -> HomeLists.unitTitle(unit.first()) to unit }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.first })
        }
        val groups = files.groupBy { subFolderOf(tab, it) }
        // Files without a sub-folder come first with a null title, followed by named sub-folders
        // in case-insensitive order.
        return listOfNotNull(groups[null]?.let { null to it })
            .plus(groups.keys.filterNotNull().sortedWith(String.CASE_INSENSITIVE_ORDER)
                .map { it to groups.getValue(it) })
    }

    /**
     * Picks the newest file outside any sub-folder, else the newest overall. maxBy throws if files
     * is empty.
     */
    fun namedBy(tab: Int, files: List<VisitSummary>): VisitSummary =
        files.filter { subFolderOf(tab, it) == null }.maxByOrNull { it.startedAt }
            ?: files.maxBy { it.startedAt }

    /**
     * Files in split folders or on tab 3 add nothing, since subFolderOf returns null for them.
     */
    fun subFolderCount(tab: Int, files: List<VisitSummary>): Int =
        files.mapNotNull { subFolderOf(tab, it) }.distinct().size
}
