/*
 * Orders visits newest first; b is compared to a to reverse the order.
 */
package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.Visit

class LastLimitVisitComparator : Comparator<Visit> {
    override fun compare(a: Visit, b: Visit): Int = compareValues(b.startedAt, a.startedAt)

}
