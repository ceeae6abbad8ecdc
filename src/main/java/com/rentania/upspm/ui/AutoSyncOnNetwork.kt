package com.rentania.upspm.ui

/** Runs an auto-sync when the network changes. */
suspend fun autoSyncOnNetwork(model: AppViewModel) {
    // Passes NETWORK as the trigger for this auto-sync run.
    model.autoSync(AppViewModel.AutoSync.NETWORK)
}
