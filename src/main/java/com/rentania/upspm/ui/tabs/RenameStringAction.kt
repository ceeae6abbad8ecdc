/*
 * Starts a rename by handing this string test's current label to the supplied callback.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.StringTest

internal class RenameStringAction(
    private val onRename: (String) -> Unit,
    private val test: StringTest
) : () -> Unit {
    override fun invoke() {
            onRename(test.label)
        }
}
