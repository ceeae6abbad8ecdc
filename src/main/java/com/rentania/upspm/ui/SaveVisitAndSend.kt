package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Persist a visit directly. */
suspend fun AppViewModel.saveVisitAndSend(visit: Visit) {
    // The visit is written exactly as given; nothing else happens here.
    repo.saveVisit(visit)
}
