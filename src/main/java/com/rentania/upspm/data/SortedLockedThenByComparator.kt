/*
 * Wraps another visit comparator and orders its ties by visit id, so visits it considers equal
 * still get a stable order.
 */
package com.rentania.upspm.data

import kotlin.comparisons.compareValues

class SortedLockedThenByComparator(private val previous: Comparator<VisitSummary>) : Comparator<VisitSummary> {
    override fun compare(a: VisitSummary, b: VisitSummary): Int {
        val previousResult = previous.compare(a, b)
        // A nonzero result from the wrapped comparator decides alone, and id is checked only on
        // zero.
        return if (previousResult != 0) previousResult
        else {
            // Tie-break same-time visits by id.
            compareValues(a.id, b.id)
        }
    }
}
