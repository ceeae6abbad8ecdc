/*
 * Orders unit records by comparing each record's customer name joined directly to its unit
 * nickname as one string.
 */
package com.rentania.upspm.data

import kotlin.comparisons.compareValues

class ListUnitsComparator : Comparator<UnitRecord> {
    override fun compare(a: UnitRecord, b: UnitRecord): Int =
        compareValues(a.site.customerName + a.unit.nickname, b.site.customerName + b.unit.nickname)
}
