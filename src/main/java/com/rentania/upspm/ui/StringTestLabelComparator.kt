/*
 * Provides a reusable Comparator for sorting StringTest values, for example with sortedWith.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.StringTest

/** Orders string tests by label. */
internal class StringTestLabelComparator : Comparator<StringTest> {
    /**
     * compareValues uses the labels' natural ordering and places a null label first.
     */
    override fun compare(a: StringTest, b: StringTest): Int =
        compareValues(a.label, b.label)
}
