package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** Saves the server's unit list to the local customer index when it is not empty. */
internal class SyncUnits(private val client: ServerClient, private val viewModel: AppViewModel) {
    suspend operator fun invoke() {
        val all = client.units()
        // An empty response never overwrites the saved index or marks lists dirty.
        if (all.isNotEmpty()) {
            viewModel.customerIndex.save(all, viewModel.clock.millis())
            viewModel.listsDirty = true
        }
    }
}
