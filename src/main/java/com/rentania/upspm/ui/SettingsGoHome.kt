package com.rentania.upspm.ui

/** Settings screen action that returns to home through [AppViewModel.goHome]. */
private class SettingsGoHome(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed as a no-argument callback.
     */
    override fun invoke() = viewModel.goHome()
}
