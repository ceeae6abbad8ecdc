/*
 * Callback that forwards to the view model's listSavedIbex.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class ListSavedIbexAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.listSavedIbex()
}
