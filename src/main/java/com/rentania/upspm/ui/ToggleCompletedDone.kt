package com.rentania.upspm.ui

/** Flips a visit's completed flag, saves it and returns the new state. */
internal suspend fun toggleCompletedDone(model: AppViewModel, id: String): Boolean {
    val v = model.repo.loadVisit(id)
    model.repo.saveVisit(v.copy(completed = !v.completed))
    // Returns the negation of the loaded flag, which is the value just saved.
    return !v.completed
}
