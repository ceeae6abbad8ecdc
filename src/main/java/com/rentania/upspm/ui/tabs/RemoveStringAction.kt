/*
 * Removes the string from the view model, passing only the test's label to identify it.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.ui.AppViewModel

internal class RemoveStringAction(
    private val vm: AppViewModel,
    private val test: StringTest
) : () -> Unit {
    override fun invoke() = vm.removeString(test.label)
}
