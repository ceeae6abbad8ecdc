package com.rentania.upspm.core.report

/** Sort notable line items by their rank. */
internal class LineRankComparator : Comparator<NotableChanges.Line> {
    /**
     * Lines of equal rank compare as equal, so a stable sort keeps their order.
     */
    override fun compare(a: NotableChanges.Line, b: NotableChanges.Line) = compareValues(a.rank, b.rank)
}
