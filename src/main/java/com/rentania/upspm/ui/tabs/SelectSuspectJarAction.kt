/*
 * Opens the keypad on the first jar whose impedance is zero or below or that suspectJars flags,
 * else on the lowest-numbered jar.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.StringTest

internal class SelectSuspectJarAction(
    private val test: StringTest,
    private val onKeypad: (JarRef) -> Unit
) : () -> Unit {
    override fun invoke() {
            val jrs = test.jars
            val readings = jrs.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
            val open = suspectJars(readings).toSet()
            // Sorting first makes the lowest-numbered match win: if jars 2 and 3 both match, jar 2
            // is picked.
            val target = test.jars.sortedBy { it.jar }
                .firstOrNull { it.impedanceMilliOhm <= 0 || it.jar in open }
                ?: test.jars.minByOrNull { it.jar }
            // With no jars the target is null and no keypad opens.
            target?.let { onKeypad(JarRef(test.label, it.jar)) }
        }
}
