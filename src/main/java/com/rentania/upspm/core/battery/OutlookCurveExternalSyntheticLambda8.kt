/*
 * Holds a forecast point, a time and a value, and passes them with each given Built to
 * OutlookCurve.windowEnd.
 */
package com.rentania.upspm.core.battery

internal class OutlookCurveExternalSyntheticLambda8(
    val point: BatteryForecast.Point,
    val time: Long,
    val value: Double,
) : (OutlookCurve.Built) -> Any? {

    override fun invoke(built: OutlookCurve.Built): Any? =
        OutlookCurve.windowEnd(point, time, value, built)
}
