/*
 * Callback that forwards to the view model's USB refresh.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class RefreshUsbAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.refreshUsb()
}
