package com.rentania.upspm.ui

/** The ids of visits that have been removed. */
private suspend fun AppViewModel.refreshListsRemoved(): Set<String> =
        repo.removedVisits()
