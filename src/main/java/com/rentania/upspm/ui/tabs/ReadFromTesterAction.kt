/*
 * Parameterless callback that asks the view model to read from the tester.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class ReadFromTesterAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.readFromTester()
}
