/*
 * Opens the keypad on the given jar number under this string test's label.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.StringTest

internal class KeypadJarAction(
    private val onKeypad: (JarRef) -> Unit,
    private val test: StringTest
) : (Int) -> Unit {
    override fun invoke(jar: Int) = onKeypad(JarRef(test.label, jar))
}
