/*
 * Zero-argument callback that forwards each call to the view model's openSettings.
 */
package com.rentania.upspm.ui

internal class OpenSettingsAction(private val viewModel: AppViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.openSettings()
}
