/*
 * Sets this string's reference value in the view model, keyed by the test's label.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.ui.AppViewModel

internal class SetStringReferenceAction(
    private val vm: AppViewModel,
    private val test: StringTest
) : (Double) -> Unit {
    override fun invoke(it: Double) = vm.setStringReference(test.label, it)
}
