/*
 * Callback that forwards to the view model's restore of carried strings.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class RestoreCarriedStringsAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.restoreCarriedStrings()
}
