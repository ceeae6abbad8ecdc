package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Visit

/** What changed since the previous visit; empty when there is no previous visit. */
internal suspend fun visitChanges(
    prev: Visit?,
    model: AppViewModel,
    v: Visit,
): List<Change> = if (prev != null) model.compareNow(prev, v) else emptyList()
