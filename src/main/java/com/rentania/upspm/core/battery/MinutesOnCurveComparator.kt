/*
 * Orders discharge points by their minutes value, smallest first.
 */
package com.rentania.upspm.core.battery

class MinutesOnCurveComparator : Comparator<DischargePoint> {
    override fun compare(a: DischargePoint, b: DischargePoint): Int = compareValues(a.minutes, b.minutes)

}
