package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Reloads a visit from the repository; null on any failure.
 *
 * @param model the ViewModel whose repository is read.
 * @param id the visit to reload.
 */
internal class LoadVisitAttempt(private val model: AppViewModel, private val id: String) {
    /** The reloaded visit, or null when loading failed.
     * @return The loaded visit, or null on failure.
     */
    suspend fun run(): Visit? = runCatching { model.repo.loadVisit(id) }.getOrNull()
}
