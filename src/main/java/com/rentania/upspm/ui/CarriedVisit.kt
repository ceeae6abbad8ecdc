package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** The visit that [visit] was carried from, as the view model resolves it. */
internal suspend fun carriedVisit(model: AppViewModel, visit: Visit): Visit? =
    model.carriedFrom(visit)
