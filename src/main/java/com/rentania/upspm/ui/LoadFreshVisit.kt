package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Reload the visit from storage by its id. */
suspend fun AppViewModel.loadFreshVisit(visit: Visit) = repo.loadVisit(visit.id)
