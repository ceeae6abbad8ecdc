package com.rentania.upspm.core.report

import com.rentania.upspm.core.generex.BacsMergedRow

/** Sort merged battery rows by their `no` number. */
internal class BacsMergedRowNoComparator : Comparator<BacsMergedRow> {
    /**
     * Rows with the same number compare as equal, so a stable sort keeps their input order.
     */
    override fun compare(a: BacsMergedRow, b: BacsMergedRow) = compareValues(a.no, b.no)
}
