package com.rentania.upspm.ui

/** The `here` step of [AppViewModel.reopenVisit]: whether the visit is stored on this device. */
internal suspend fun AppViewModel.reopenHereCheck(vid: String): Boolean {
    // Reads every summary on each call; true only on an exact id match.
    return repo.listSummaries().any { it.id == vid }
}
