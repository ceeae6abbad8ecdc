/*
 * Adds a jar to this string, then opens the keypad on the new jar.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.ui.AppViewModel

internal class AddJarAction(
    private val vm: AppViewModel,
    private val test: StringTest,
    private val onKeypad: (JarRef) -> Unit
) : () -> Unit {
    override fun invoke() {
            vm.addJar(test.label)
            // Highest jar number plus one, or 1 when there are none; jars 1, 2, 5 give 6.
            val next = (test.jars.maxOfOrNull { it.jar } ?: 0) + 1
            onKeypad(JarRef(test.label, next))
        }
}
