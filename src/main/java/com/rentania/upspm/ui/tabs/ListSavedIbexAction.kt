package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

private class ListSavedIbexAction(private val vm: AppViewModel) : () -> Unit {
    /**
     * Zero-argument callback that asks the view model to list saved Ibex entries.
     */
    override fun invoke() = vm.listSavedIbex()
}
