/*
 * Sorts visit summaries by start time in reverse, because b's value is passed first to the
 * comparison.
 */
package com.rentania.upspm.data

import kotlin.comparisons.compareValues

class SortedLockedDescendingComparator : Comparator<VisitSummary> {
    override fun compare(a: VisitSummary, b: VisitSummary): Int =
        // Newest first: descending compare.
        compareValues(b.startedAt, a.startedAt)
}
