/*
 * Orders pairs by their visit summary's startedAt, ignoring the paired value entirely.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.data.VisitSummary
import java.util.Comparator
import kotlin.Pair

class StartedAtComparator<T> : Comparator<Pair<VisitSummary, T>> {
    /**
     * Equal startedAt values compare as zero, whatever the second values hold.
     */
    override fun compare(a: Pair<VisitSummary, T>, b: Pair<VisitSummary, T>) =
        compareValues(a.first.startedAt, b.first.startedAt)
}
