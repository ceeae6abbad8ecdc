package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Visit

/** Compare two visits and list the changes from [prev] to [cur]. */
internal suspend fun compareVisits(model: AppViewModel, prev: Visit, cur: Visit): List<Change> =
    model.compareNow(prev, cur)
