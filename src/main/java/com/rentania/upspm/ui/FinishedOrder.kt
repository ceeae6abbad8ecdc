package com.rentania.upspm.ui

import com.rentania.upspm.data.VisitSummary

/**
 * Ordering for the Finished views: the flat visit list and the category folders.
 * Each value is given explicitly; nothing here reads the clock or the store.
 */
object FinishedOrder {

    /** Sort order shared by the flat list and the nested folders. */
    enum class Sort(val label: String) {
        NEWEST("Newest first"),
        OLDEST("Oldest first"),
    }

    /** Unknown or missing names fall back to newest-first. */
    fun parse(name: String?): Sort =
        Sort.entries.firstOrNull { it.name == name } ?: Sort.NEWEST

    /**
     * Orders visits by `startedAt`.
     */
    fun visits(list: List<VisitSummary>, sort: Sort): List<VisitSummary> =
        when (sort) {
            // Stable sort: equal startedAt keeps input order.
            Sort.NEWEST -> list.sortedByDescending { it.startedAt }
            Sort.OLDEST -> list.sortedBy { it.startedAt }
        }

    /**
     * Orders the category-folder groups, each with its own visits sorted too.
     *
     * Folders are ordered by their most-recent visit (newest first by default).
     * [sort] governs both the folder order and the visits inside each folder.
     */
    fun folders(
        folders: Map<String, List<VisitSummary>>,
        sort: Sort,
    ): Map<String, List<VisitSummary>> {
        // Dates compare as strings; a folder with no visits gets an empty string, so it lands last
        // under NEWEST and first under OLDEST.
        val latestFor: (List<VisitSummary>) -> String = { vs -> vs.maxOfOrNull { it.startedAt }.orEmpty() }
        // Tie-break equal latest dates alphabetically so order stays stable.
        val byDate = compareBy<Map.Entry<String, List<VisitSummary>>> { latestFor(it.value) }
            .thenBy { it.key }
        // reversed() also flips the name tie-break, so equal dates list Z before A under NEWEST.
        val ordered = folders.entries.sortedWith(if (sort == Sort.NEWEST) byDate.reversed() else byDate)

        // LinkedHashMap keeps the sorted insertion order when iterated.
        val result = LinkedHashMap<String, List<VisitSummary>>()
        ordered.forEach { entry -> result[entry.key] = visits(entry.value, sort) }
        return result
    }
}
