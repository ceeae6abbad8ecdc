package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

internal class PhotoWork(private val viewModel: AppViewModel, private val latest: Visit) {
    operator fun invoke(): Boolean {
        // Saves the visit and tells whether its photos still need syncing to the server.
        viewModel.repo.saveVisit(latest)
        // The visit is saved either way; demo mode or an unready server always answers false.
        return viewModel.settings.serverReady && !viewModel.settings.demoMode &&
            viewModel.photoSyncer.needsWork(latest, false)
    }
}
