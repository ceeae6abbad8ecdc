/*
 * File-private callback that triggers the view model's read from the tester.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

private class ReadFromTesterAction3(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.readFromTester()
}
