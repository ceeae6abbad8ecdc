package com.rentania.upspm.ui

/** The `changed` step of [AppViewModel.reopenVisit]: marks a completed visit as not completed. */
internal suspend fun AppViewModel.reopenChangedVisit(vid: String): Boolean {
    // A visit that is already open is handed back as is, not copied.
    return applyToVisit(vid) { v -> if (!v.completed) v else v.copy(completed = false) }
}
