package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Visit

/**
 * Works out what earlier visits to the same unit recorded for the checklist. Falls back to an
 * empty result when that cannot be worked out.
 */
internal suspend fun AppViewModel.earlierChecklist(visit: Visit): Checklist.Earlier = runCatching {
    // Any exception from these lookups gives the empty default instead of propagating.
    Checklist.earlier(visit, carriedFrom(visit), repo.visitsOfUnit(visit.unitId))
}.getOrDefault(Checklist.Earlier())
