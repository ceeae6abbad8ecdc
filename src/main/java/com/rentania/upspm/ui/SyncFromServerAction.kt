/*
 * Zero-argument callback that forwards each call to the view model's syncFromServer.
 */
package com.rentania.upspm.ui

internal class SyncFromServerAction(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.syncFromServer()
}
