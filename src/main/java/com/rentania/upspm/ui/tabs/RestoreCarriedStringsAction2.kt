/*
 * Callback class that forwards to restoreCarriedStrings on the view model.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class RestoreCarriedStringsAction2(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.restoreCarriedStrings()
}
