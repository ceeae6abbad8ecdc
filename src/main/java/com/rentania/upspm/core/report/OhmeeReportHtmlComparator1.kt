package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest

class OhmeeReportHtmlComparator1(private val spans: Map<StringTest, Double>) :
        Comparator<Triple<Pair<StringTest, JarResult>, *, *>> {
    /**
     * Arguments are swapped, so entries sort by impedance over jarReference from largest to
     * smallest.
     */
    override fun compare(a: Triple<Pair<StringTest, JarResult>, *, *>, b: Triple<Pair<StringTest, JarResult>, *, *>): Int =
            compareValues(b.first.second.impedanceMilliOhm / OhmeeReport.jarReference(spans, b.first.first),
                          a.first.second.impedanceMilliOhm / OhmeeReport.jarReference(spans, a.first.first))
}
