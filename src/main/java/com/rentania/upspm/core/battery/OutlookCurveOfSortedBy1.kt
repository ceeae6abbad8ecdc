/*
 * compareValues puts a null date before any other; an argument that is not a forecast point fails
 * the cast.
 */
package com.rentania.upspm.core.battery

/** Orders forecast points by date. */
class OutlookCurveOfSortedBy1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as BatteryForecast.Point).date, (b as BatteryForecast.Point).date)
}
