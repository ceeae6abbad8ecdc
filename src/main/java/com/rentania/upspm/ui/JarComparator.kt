/*
 * Orders JarResult values by their jar field, using Kotlin's compareValues.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.JarResult

class JarComparator<T> : Comparator<JarResult> {
    override fun compare(a: JarResult, b: JarResult): Int {
        return compareValues(a.jar, b.jar)
    }
}
