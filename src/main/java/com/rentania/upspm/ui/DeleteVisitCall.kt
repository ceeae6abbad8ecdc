package com.rentania.upspm.ui

/** Remove a visit locally while remembering it, or delete it outright. */
internal class DeleteVisitCall(
    private val remember: Boolean,
    private val model: AppViewModel,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Only remember decides between removeVisit and deleteVisit.
        if (remember) model.repo.removeVisit(id) else model.repo.deleteVisit(id)
    }
}
