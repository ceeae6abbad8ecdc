package com.rentania.upspm.core.battery

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * The knee detection over the forecast curve: the point of maximum
 * curvature in the plotted window, where the steep rise starts. A knee is
 * only called where the curvature is high enough; otherwise null.
 */
object OutlookKnee {

    data class Knee(
        val date: LocalDate,
        val value: Double,
        /** 0..1 fraction of the window (input domain → x-axis). */
        val x: Double,
        /** 0..1 fraction of the [yLow,yHigh] band (output domain → y). */
        val y: Double,
        val kappa: Double,
    ) { val year: Int get() = date.year; val quarter: String get() = quarterLabel(date) }

    const val SAMPLES = 600
    const val EDGE = 0.05       // ignore first/last 5% of the window
    const val MIN_TESTS = 3     // fewest tests needed to call a knee
    const val CLEAR_PX = 30.0
    // ± pad (days) around each off-limits range of a raw-climb point.
    const val PAD_DAYS = 15.0
    const val CLEAR_DAYS = 92.0          // clearance (days) each side of a raw-climb point for the quarter claim

    /** Detect the knee across the plotted window, or null. */
    fun of(o: OutlookCurve.Outlook): Knee? = knee(o, o.first,
        o.plotEnd ?: o.last)

    /** Ranges (epoch-days) around every raw point that departs from its isotonic hold — the knee is off-limits
     *  ANYWHERE within any of these [start,end] ranges, not just at their centre. [quarter] widens each range by
     *  [CLEAR_DAYS] on both sides; every range is padded by [PAD_DAYS]. */
    fun offLimits(o: OutlookCurve.Outlook, quarter: Boolean = true): List<ClosedFloatingPointRange<Double>> {
        val pts = o.points
        if (pts.size < 2) return emptyList()
        val raw = pts.map { it.max }
        val held = BatteryForecast.isotonic(raw)
        val d = pts.map { it.date.toEpochDay().toDouble() }
        // A point counts as departing when it differs from its isotonic hold by more than 0.5% of
        // the hold, so a hold of 200 tolerates up to 1.0.
        val near = pts.indices.filter { abs(raw[it] - held[it]) > held[it] * 0.005 }
        return near.map { i ->
            val cleared = d.getOrNull(i - 1) ?: d[i]
            val front = d.getOrNull(i + 1) ?: d[i]
            // Span from the neighbouring points (or the quarter clearance, whichever is wider), plus the pad.
            val clearStart = if (quarter) CLEAR_DAYS else 0.0
            (minOf(cleared, d[i] - clearStart) - PAD_DAYS)..(maxOf(front, d[i] + clearStart) + PAD_DAYS)
        }
    }

    /** Detect the knee across [tMin,tMax] (epoch-days)
     *  given vertical limits, or null. Runs [kneeCore] over the forecast curve
     *  with progressively looser restrictions on where the knee may sit. */
    fun knee(
        o: OutlookCurve.Outlook,
        tMin: Double,
        tMax: Double,
        yLow: Double = o.yLow,
        yHigh: Double = o.yHigh,
    ): Knee? {
        val c = o.curve ?: return null
        if (o.points.size < MIN_TESTS) return null
        if (tMax <= tMin || yHigh <= yLow) return null
        // Candidate range = the plotted window from the first test to the plot end, clipped to [tMin,tMax].
        var a = maxOf((if (o.points.size >= 2) o.first else o.last).toEpochDay().toDouble(), tMin)
        var b = minOf((o.plotEnd ?: o.last).toEpochDay().toDouble(), tMax)
        if (b <= a) return null
        val lastD = o.last.toEpochDay().toDouble()
        // The ranges with quarter clearance are checked first. The third tier falls back to the
        // narrower ranges without it.
        val unsafe = offLimits(o)
        val near = offLimits(o, false)
        // Maps an epoch-day to years after the last test at 365.25 days a year. For example, 730.5
        // days past it evaluates the curve at 2.0.
        fun f(day: Double): Double = c.at((day - lastD) / 365.25)
        // First a knee past the last test and outside every off-limits range; then looser tiers, ending with any knee.
        val found = kneeCore(::f, a, b, tMin, tMax, yLow, yHigh, allowed = { t -> unsafe.isEmpty() || (t > lastD && unsafe.none { t in it }) })
            ?: kneeCore(::f, a, b, tMin, tMax, yLow, yHigh, edge = 0.0, allowed = { t -> t > lastD && unsafe.none { t in it } })   // past the last test, no edge
            ?: kneeCore(::f, a, b, tMin, tMax, yLow, yHigh, edge = 0.0, allowed = { t -> near.none { t in it } })                  // outside the narrower ranges
            ?: kneeCore(::f, a, b, tMin, tMax, yLow, yHigh, edge = 0.0, allowed = { t -> t > lastD })                              // past the last test only
            ?: kneeCore(::f, a, b, tMin, tMax, yLow, yHigh)                                                                        // any
            ?: return null
        val xd = found.first
        // Map the winning normalised x back to a calendar date + the
        // actual forecast value there (display only).
        val tday = tMin + xd * (tMax - tMin)
        val y = c.at((tday - lastD) / 365.25)
        val date = LocalDate.ofEpochDay(Math.round(tday))
        // The y fraction is 0 at yLow and 1 at yHigh.
        return Knee(date, y, xd, (y - yLow) / (yHigh - yLow), found.second)
    }

    fun knee(o: OutlookCurve.Outlook, tMin: LocalDate, tMax: LocalDate, yLow: Double = o.yLow, yHigh: Double = o.yHigh): Knee? =
        knee(o, tMin.toEpochDay().toDouble(), tMax.toEpochDay().toDouble(), yLow, yHigh)

    private fun kneeCore(f: (Double) -> Double, a: Double, b: Double, tMin: Double, tMax: Double, yLow: Double, yHigh: Double, edge: Double = EDGE, allowed: (Double) -> Boolean = { true }): Pair<Double, Double>? {
        val w = tMax - tMin
        val yRng = yHigh - yLow
        val x0 = (a - tMin) / w
        val x1 = (b - tMin) / w
        val step = (x1 - x0) / (SAMPLES - 1)
        if (step <= 0) return null

        val yn = DoubleArray(SAMPLES) { i ->
            val t = tMin + (x0 + i * step) * w
            (f(t) - yLow) / yRng
        }

        // Count only while plausibly within the curve (y <= 1): the
        // breach index. Past it the curvature is meaningless.
        var breach = yn.indexOfFirst { it > 1.0 }
        // With no sample above 1, every sample is usable.
        if (breach < 0) breach = SAMPLES

        val lo = edge
        val hi = 1.0 - edge
        val xs = ArrayList<Double>()
        val ks = ArrayList<Double>()
        // Starting at 1 and stopping before breach - 1 keeps both neighbours i - 1 and i + 1
        // inside the array and below the breach.
        for (i in 1 until breach - 1) {
            val x = x0 + i * step
            // The edge margin is a fraction of the whole [tMin,tMax] window, not of the candidate
            // range.
            if (x < lo || x > hi || !allowed(tMin + x * w)) continue    // outside the edges or not allowed
            val d1 = (yn[i + 1] - yn[i - 1]) / (2 * step)
            val d2 = (yn[i + 1] - 2 * yn[i] + yn[i - 1]) / (step * step)
            xs.add(x)
            // Curvature is y''/(1+y'^2)^1.5 with negative y'' clamped to 0, so only upward bends
            // score.
            ks.add(max(0.0, d2) / (1 + d1 * d1).pow(1.5))
        }

        if (ks.isEmpty()) return null
        // When curvatures are equal, the earliest sample wins.
        val best = ks.indices.maxBy { ks[it] }
        // Curvature this small is an essentially flat curve, not a knee.
        if (ks[best] < 1e-6) return null
        return xs[best] to ks[best]
    }

    // Calendar quarter label of a date.
    fun quarterLabel(knee: LocalDate): String = OutlookCurve.quarter(knee)

    const val LABEL = "steep rise starts"
    const val LABEL_BEGAN = "steep rise began"
    const val SHORT = "rise starts"
    const val SHORT_BEGAN = "rise began"

    // `knee` = the knee date, `visit` = the visit date: a knee after the visit "starts", otherwise it "began".
    fun label(knee: LocalDate, visit: LocalDate): String = if (knee.isAfter(visit)) LABEL else LABEL_BEGAN

    /**
     * A knee on the visit date itself reads as "began", since isAfter is false for equal dates.
     */
    fun shortLabel(knee: LocalDate, visit: LocalDate): String = if (knee.isAfter(visit)) SHORT else SHORT_BEGAN
}
