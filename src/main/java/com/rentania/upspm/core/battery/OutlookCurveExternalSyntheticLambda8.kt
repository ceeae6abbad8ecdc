package com.rentania.upspm.core.battery

class OutlookCurveExternalSyntheticLambda8(
    val point: BatteryForecast.Point,
    val time: Long,
    val value: Double,
) : (OutlookCurve.Built) -> Any? {

    /**
     * Passes the captured point, time and value along with the built curve.
     */
    override fun invoke(built: OutlookCurve.Built): Any? =
        OutlookCurve.`$r8$lambda$XSDf3Bl9Kbh_j0tegQYzwe41uhc`(point, time, value, built)
}
