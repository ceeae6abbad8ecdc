/*
 * Sorts findings ascending by severity ordinal, placing earlier-declared severities first.
 */
package com.rentania.upspm.core.report

class ReportCheckFindingComparator2 : Comparator<ReportCheck.Finding> {
    override fun compare(a: ReportCheck.Finding, b: ReportCheck.Finding): Int =
            compareValues(a.severity.ordinal, b.severity.ordinal)
}
