package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.Visit

// Orders visits newest first by start time.
class FromHistoryVisitComparator : Comparator<Visit> {
    /**
     * Arguments are swapped so later start times sort first; equal times return 0.
     */
    override fun compare(a: Visit, b: Visit): Int = compareValues(b.startedAt, a.startedAt)

}
