package com.rentania.upspm.ui

/** The ids of visits that have been removed. */
internal suspend fun AppViewModel.refreshListsRemoved(): Set<String> =
        repo.removedVisits()
