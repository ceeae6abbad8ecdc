package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Combines the current and the previous visit into one pair.
 *
 * @param c Current visit, or null.
 * @param p Previous visit, or null.
 */
internal fun pairVisits(c: Visit?, p: Visit?): Pair<Visit?, Visit?> =
    c to p
