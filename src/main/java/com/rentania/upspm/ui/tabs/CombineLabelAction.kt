/*
 * Starts a combine with this string's label as the first argument and null as the second.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.StringTest

internal class CombineLabelAction(
    private val onCombine: (String, String?) -> Unit,
    private val test: StringTest
) : () -> Unit {
    override fun invoke() = onCombine(test.label, null)
}
