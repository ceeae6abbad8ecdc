/*
 * Callback that forwards to the view model's USB cancel.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class CancelUsbAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.cancelUsb()
}
