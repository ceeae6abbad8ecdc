/*
 * Builds the chart model for one string's impedance outlook: trend readings, a fitted curve, an
 * axis, a caption and marks. of() keeps the last reading of each day, fits them with
 * BatteryForecast.isotonic and chooses a case from the reference, the replace line at 1.5 ×
 * reference, the plan date and whether the label is the default subject. build() makes the curve:
 * a pure exponential for one reading, an exponential tied through two, or a shape-preserving
 * quadratic spline for three or more. onward() then sets the bend past the last reading, fitting
 * it into a plan Window when one exists. Curve times are years from the last reading, negative for
 * the past.
 */
package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.expm1
import kotlin.math.floor
import kotlin.math.ln1p
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.withSign

/**
 * The impedance curve drawn for a string: the readings held to a monotone fit, then a dotted
 * run-on that bends up toward the replace line, with the caption and marks that explain it.
 */
object OutlookCurve {

    /** Shape factor for the curve's bend: k = SHAPE / (span in years + 1). */
    const val SHAPE = 5.0
    /**
     * Bounds for k. The span formula and each damped update in shaped() stay inside this range,
     * since the geometric mean of two in-range values is also in range.
     */
    private const val K_MIN = 0.35
    private const val K_MAX = 8.0

    /** Smallest onward bend, as a fraction of the reference. */
    const val BEND_RISE = 0.1

    /** Share of the slope the bend must at least reach when a replace date is set. */
    const val DATE_BEND = 0.6

    /** Crossings further out than this from the last reading are not drawn. */
    const val MAX_RUN_YEARS = 25L

    /** Rise over the first year assumed from a single test, as a fraction of the reference. */
    const val ONE_TEST_RISE = 0.25

    /** Top of the axis over the replace line. */
    const val TOP_OVER_REPLACE = 1.2

    /**
     * Dip mark texts; marks() picks the left-out one when the dip's date has a reading flagged
     * underForLeftOut.
     */
    const val DIP_LABEL = "reading dipped"
    const val LEFT_OUT_LABEL = "one battery left out"
    const val OVER_LABEL = "Over the replace line now"

    /** How far past the last reading the dotted curve runs at least. */
    const val RUN_ON_MONTHS = 12L
    const val PAST_LINE_LABEL = "Thermal runaway risk"
    const val PAST_LINE_LONG = "Past the replace line: rising risk of failure and thermal runaway"

    /**
     * Month and year with English month names for captions and mark texts, whatever the device
     * locale.
     */
    private val MON: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)

    /** Linear slope plus an exponential bend, [t] years after the last reading. */
    fun rise(last: Double, s: Double, amp: Double, k: Double, t: Double): Double =
        s * t + last + (expm1(k * t) - k * t) * amp

    /** The string the outlook is about by default. */
    fun subject(f: BatteryForecast.Forecast): String? =
        f.readingsString.takeIf { s -> s.isNotBlank() && f.points.any { it.label == s } }
            ?: f.worstTrend?.label
            ?: f.levelString.takeIf { s -> s.isNotBlank() && f.points.any { it.label == s } }
            ?: f.points.map { it.label }.minOrNull()

    /** A round axis step giving about seven steps over [range]. */
    fun niceStep(range: Double): Double {
        // Example: a range of 0.9 gives raw 0.129 and magnitude 0.1; 0.1 is too small, so the step
        // is 0.2. The 1e-9 floor keeps log10 finite for a zero range.
        val raw = max(range, 1e-9) / 7
        val mag = 10.0.pow(floor(log10(raw)))
        return listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * mag }.first { it >= raw - 1e-12 }
    }

    /** Low end, high end and step of the y axis. */
    fun axis(pts: List<BatteryForecast.Point>, reference: Double): Triple<Double, Double, Double> {
        // With no positive reference only the readings set the low end. Example: reference 4.0 and
        // readings 4.2 to 5.0 give lo 3.88 and hi 7.2, step 0.5, axis 3.5 to 7.5.
        val lo = min(if (reference > 0.0) reference else Double.MAX_VALUE, pts.minOf { it.max }) * 0.97
        val hi = max(1.5 * reference * TOP_OVER_REPLACE, pts.maxOf { it.max } * 1.12)
        val step = niceStep(hi - lo)
        return Triple(max(0.0, floor(lo / step + 1e-9) * step), ceil(hi / step - 1e-9) * step, step)
    }

    /**
     * Returns null when there is no label or no reading under it. Otherwise the branches below are
     * tried in order: no reference, not the subject, over the line, due now, crossing in a window,
     * and open.
     */
    fun of(f: BatteryForecast.Forecast, label: String? = subject(f)): Outlook? {
        if (label == null) return null
        // Every later step, the dip test and the axis included, sees trendMax instead of the raw
        // max. sortedBy is stable, so for a shared date the reading listed last stays last.
        val all = f.points.filter { it.label == label }.sortedBy { it.date }.map { it.copy(max = it.trendMax) }
        // Only the last reading of each day counts.
        val pts = all.filterIndexed { i, p -> i == all.size - 1 || all[i + 1].date != p.date }
        if (pts.isEmpty()) return null
        // Monotone fit through the readings; readings well under it count as dips.
        val held = pts.zip(BatteryForecast.isotonic(pts.map { it.max })) { p, v -> p.copy(max = v) }
        // A dip is a reading under 99.5% of its fitted value. Example: 4.97 against a fit of 5.0
        // is a dip, because the limit is 4.975.
        val dipped = pts.indices.filter { pts[it].max < held[it].max * 0.995 }.toSet()
        val knots = held
        val subj = subject(f)
        val isSubject = label == subj
        // A plan date only shapes the curve for the default subject; other labels return before
        // any Window or crossing is built.
        val dated = isSubject && f.planBy != null
        val last = held.last()
        val ref = last.reference
        // The replace line uses the same factor as Outlook.replace, and the OVER, DUE and CROSSING
        // cases measure against it.
        val rep = ref * 1.5
        val tests = pts.size
        val span = years(pts.first().date, last.date)
        val (lo, hi, step) = axis(pts, ref)

        // Per-battery counts above 1 are listed once each. Example: counts 1, 2, 2 and 3 list 2
        // and 3.
        val per = pts.map { it.perBattery }.filter { it > 1 }.distinct()
        val perNote = if (per.isEmpty()) "" else
            " Tests read " + per.joinToString(" or ") { ReadingSpans.word(it) } +
                " batteries at a time are shown per battery."

        val leftOutAt = f.points.filter { it.label == label && it.underForLeftOut }.map { it.date }.toSet()
        // Dips on left-out dates get their own sentence, and dipNote receives only the rest.
        // Example: three dips with one on a left-out date give dipNote(2) plus the one-test
        // sentence.
        val leftOut = dipped.count { leftOutAt.contains(pts[it].date) }
        val dipNote = (if (dipped.size > leftOut) " " + BatteryForecast.dipNote(dipped.size - leftOut) else "") +
            when (leftOut) {
                0 -> ""
                1 -> " One test has a failed battery left out; the trend holds."
                else -> " $leftOut tests have a failed battery left out; the trend holds."
            }

        // Only a DROP break makes the caption note, while marks() draws any break that is not
        // FALL.
        val setNote = f.setBreaks.firstOrNull { it.label == label && it.why == BatteryForecast.SetChange.DROP }?.let {
            " New set from " + it.date.format(MON) + ": the whole string fell" +
                (if (it.nearReference) " to near its reference" else " together") + ", so earlier tests are left out."
        } ?: ""

        // Swaps on or before the first plotted date are skipped, the same filter marks() uses.
        val swapNote = f.swaps.filter { it.label == label && it.date.isAfter(pts.first().date) }.joinToString("") { s ->
            if (s.recorded) " B${s.jar} replaced ${s.date.format(MON)}: its earlier readings are left out."
            else " B${s.jar} likely replaced ${s.date.format(MON)}: high on two tests, it dropped by more than a fifth while the rest held steady."
        }

        // The tail says where the replace date comes from. The first case covers a non-subject
        // label whose readings-based date belongs to the subject string.
        val tail = when {
            subj != null && subj != label && f.readingsBy != null && f.readingsString == subj ->
                " The replace date comes from String $subj."
            f.readingsBy != null -> ""
            f.trendHeldBack != null -> " No replace date from the readings: ${f.trendHeldBack}."
            f.planClock == BatteryForecast.PlanClock.AGE ->
                " No replace date from the readings yet; the budget date comes from battery age."
            else -> " No replace date from the readings yet."
        }

        // The fitted climb must beat minSlope(ref) per year over the span. Example: with 0.1 per
        // year over 2 years, the climb must exceed 0.2.
        val rising = tests >= 2 && last.max - held.first().max > BatteryForecast.minSlope(ref) * span
        val runOn = last.date.plusMonths(RUN_ON_MONTHS)

        // Notes are added in a fixed order after the lead. Marks come from the same curve, so swap
        // marks sit on it.
        fun done(kind: Kind, curve: Curve?, crossing: LocalDate?, dottedTo: LocalDate?, text: String): Outlook =
            Outlook(
                label, pts, kind, curve, crossing, isSubject && dated,
                text + perNote + setNote + swapNote + dipNote, dottedTo, lo, hi, step,
                marks(f, label, pts, dipped, curve),
            )

        // The later of [at] and where the curve leaves the top of the axis.
        fun intoZone(c: Curve, at: LocalDate): LocalDate =
            listOfNotNull(at, c.reaches(hi)?.takeIf { it.isBefore(last.date.plusYears(MAX_RUN_YEARS)) }).max()

        // Tunes the bend to the plotted span, which depends on where the dotted curve ends.
        fun shaped(window: Window?, dotted: (Built) -> LocalDate?): Built {
            // Example: a 3-year span gives k = 5 / 4 = 1.25, a zero span gives 5, and a 20-year
            // span gives 0.238, which is raised to 0.35.
            var k = (SHAPE / (span + 1.0)).coerceIn(K_MIN, K_MAX)
            var b = build(knots, k, window, ref)
            // k and the dotted end depend on each other: a later end plots more years and calls
            // for a smaller k, which moves the top-of-axis date. Sixteen damped rounds settle this
            // without a convergence test.
            repeat(16) {
                val d = dotted(b)
                // The plotted end is the earlier of the dotted end and the date the curve leaves
                // the axis top; with no dotted end only the readings' span counts.
                val end = d?.let { listOfNotNull(it, b.curve.reaches(hi)).min() } ?: last.date
                // The 0.5-year floor keeps very short charts from pushing k to K_MAX, and 1.04
                // stretches the span by 4%.
                val plotted = max(0.5, span + years(last.date, end)) * 1.04
                // The geometric mean of the target and the current k halves each step in log
                // terms. Example: k 1.25, a 3-year span and an end 1 year out give plotted 4.16,
                // target 1.202 and next k ≈ 1.226.
                k = sqrt((SHAPE / plotted).coerceIn(K_MIN, K_MAX) * k)
                b = build(knots, k, window, ref)
            }
            return b
        }

        // Without a positive reference there is no replace line, so a curve is drawn only when the
        // string is rising, with no dotted end and no crossing.
        if (ref <= 0.0) {
            if (tests < 2) {
                return done(Kind.ONE_TEST, null, null, null, "One test so far; the curve starts with the next test.$tail")
            }
            if (!rising) {
                return done(Kind.FLAT, null, null, null, "Impedance has held level over $tests tests.$tail")
            }
            return done(Kind.RISING, shaped(null) { null }.curve, null, null, "Impedance is rising, and the curve bends up.$tail")
        }

        // Non-subject strings get a free curve dotted to at least RUN_ON_MONTHS past the last
        // reading, and never a crossing.
        if (!isSubject) {
            val c = shaped(null) { intoZone(it.curve, runOn) }.curve
            val (kind, lead) = when {
                tests < 2 -> Kind.ONE_TEST to "One test so far; the dotted curve shows the rise ahead."
                !rising -> Kind.FLAT to "Impedance has held level over $tests tests; the dotted curve shows where it turns up."
                else -> Kind.RISING to "Impedance is rising, and the curve bends up."
            }
            return done(kind, c, null, intoZone(c, runOn), lead + tail)
        }

        // This tests the fitted last value. If the fit is over rep but the raw last reading is
        // under it, the lead says the reading dipped.
        if (last.max >= rep) {
            val c = shaped(null) { intoZone(it.curve, runOn) }.curve
            val one = if (tests < 2) "One test on file, and the" else "The"
            val lead = if (pts.last().max < rep) {
                "The trend is over the replace line, though the last reading dipped under it"
            } else {
                "$one highest battery is over the replace line now"
            }
            return done(Kind.OVER, c, null, intoZone(c, runOn),
                "$lead; the dotted curve shows it rising faster if the set stays in service.")
        }

        val at = f.planBy
        val fromAge = f.planClock == BatteryForecast.PlanClock.AGE
        val ageBasis = if (f.heatFactor != 1.0) "from age and heat" else "from battery age"

        // A plan date on or before the later of the last reading and today (today may be null)
        // makes replacement due now, and the curve stays free of any window.
        if (dated && at != null && !at.isAfter(listOfNotNull(last.date, f.today).max())) {
            val c = shaped(null) { intoZone(it.curve, runOn) }.curve
            val read = when {
                fromAge -> ": the batteries are past their service life"
                f.planFromReadings -> {
                    val jars = f.swaps.filter { !it.recorded && it.label == label }.map { "B${it.jar}" }.distinct()
                    val who = if (jars.size <= 1) jars.joinToString()
                    else jars.dropLast(1).joinToString(", ") + " and " + jars.last()
                    if (jars.isEmpty()) {
                        ": the readings reached the replace line, though the trend drawn through them is still under it"
                    } else {
                        ": before " + who + " " + (if (jars.size > 1) "were" else "was") +
                            " likely replaced, the readings reached the replace line"
                    }
                }
                else -> ""
            }
            return done(Kind.DUE, c, null, intoZone(c, runOn),
                (if (tests < 2) "One test on file; replacement" else "Replacement") + " is due now" + read +
                    "; the dotted curve shows the rise ahead.")
        }

        if (dated && at != null) {
            val ym = YearMonth.from(at)
            // First day of the plan date's quarter. Example: month 8 gives (7 / 3) * 3 + 1 = 7.
            val quarterStart = LocalDate.of(ym.year, (ym.monthValue - 1) / 3 * 3 + 1, 1)
            val hiDays = ChronoUnit.DAYS.between(last.date, at)
            // The window opens at the quarter start but at least 30 days after the last reading,
            // and never after the plan date. Example: a quarter start 60 days out and a plan date
            // 100 days out give loDays 60 and hiDays 100.
            val loDays = min(hiDays, ChronoUnit.DAYS.between(last.date, maxOf(quarterStart, last.date.plusDays(30))))
            // The climb still needed is positive here, because a fit at or over rep returned as
            // OVER.
            val window = Window(loDays, hiDays, rep - last.max)
            // shaped() tunes k against a dotted end placed RUN_ON_MONTHS past the crossing that
            // the window curve picked.
            val built = shaped(window) { b -> windowEnd(last, hiDays, hi, b) }
            // With one reading the crossing is the plan date itself; otherwise it is the day build
            // chose, or hiDays if build gave none.
            val crossAt = if (tests < 2) at else last.date.plusDays(built.crossDays ?: hiDays)
            val q = quarter(at)
            val relation = (if (fromAge) ", the budget date $ageBasis." else ", the budget date.") +
                (f.trendHeldBack?.let { " No replace date from the readings: $it." } ?: "")
            val text = if (tests < 2) {
                if (fromAge) {
                    "One test on file: the dotted curve bends up from it and meets the replace line around $q$relation"
                } else {
                    "One test on file: the dotted curve bends up from it and meets the replace line around $q" +
                        ", from how soon strings at this level reached the line$relation"
                }
            } else {
                // The caption only claims a rise that speeds up each year when there are three or
                // more tests.
                val lead = when {
                    rising && tests >= 3 -> "Impedance is rising faster each year"
                    rising -> "Impedance is rising"
                    else -> "Impedance has held fairly level so far, and strings at this level usually turn up"
                }
                "$lead; on this curve it reaches the replace line around $q$relation"
            }
            // The dotted run goes RUN_ON_MONTHS past the crossing or to the axis top if later,
            // matching windowEnd used while shaping.
            return done(Kind.CROSSING, built.curve, crossAt,
                intoZone(built.curve, crossAt.plusMonths(RUN_ON_MONTHS)), text)
        }

        // The remaining case is the subject under the line, with a positive reference and no plan
        // date.
        val c = shaped(null) { intoZone(it.curve, runOn) }.curve
        val lead = when {
            tests < 2 -> "One test on file."
            !rising -> "Impedance has held level over $tests tests, and at some point it turns up."
            else -> "Impedance is rising, and the curve bends up."
        }
        // A blank tail is replaced by the no-date sentence.
        return done(Kind.OPEN, c, null, intoZone(c, runOn),
            lead + tail.ifBlank { " No replace date from the readings yet." })
    }

    /**
     * Marks are added in order: at most one set-break mark on the first reading, one swap mark per
     * month and recorded flag, then one mark per dipped index in date order.
     */
    internal fun marks(
        f: BatteryForecast.Forecast,
        label: String,
        pts: List<BatteryForecast.Point>,
        dipped: Set<Int>,
        curve: Curve?,
    ): List<Mark> {
        val out = ArrayList<Mark>()
        val leftOutAt = f.points.filter { it.label == label && it.underForLeftOut }.map { it.date }.toSet()
        // Takes the first break whose reason is not FALL, so REFERENCE and COUNT changes also get
        // a mark.
        val b = f.setBreaks.firstOrNull { it.label == label && it.why != BatteryForecast.SetChange.FALL }
        if (b != null) {
            out += Mark(pts.first().date, pts.first().max, breakLabel(b), MarkKind.NEW_SET)
        }
        val first = pts.first().date
        // Swaps in one month merge into a single mark only when they share the recorded flag.
        val groups = f.swaps.filter { it.label == label && it.date.isAfter(first) }
            .groupBy { YearMonth.from(it.date) to it.recorded }
        for ((key, ss) in groups) {
            val d = ss.minOf { it.date }
            val jars = ss.map { it.jar }.distinct().sorted().joinToString(", ") { "B$it" }
            // The mark sits on the curve at the swap date; without a curve it uses the reading
            // nearest in days.
            val value = curve?.at(d) ?: pts.minBy { abs(ChronoUnit.DAYS.between(it.date, d)) }.max
            // The last plotted reading before the swap is used, or 0.0 if there is none.
            val dot = pts.lastOrNull { it.date.isBefore(d) }?.max ?: 0.0
            // Only unrecorded swaps whose old value was above that reading are quoted, and only
            // the highest of them; the tiny factor keeps equal values out. Example: 5.0 against
            // 5.0 is not quoted, while 6.3 shows "(was 6.30)".
            val old = ss.filter { !it.recorded && it.was > 1.000000001 * dot }.maxByOrNull { it.was }
            val was = old?.let {
                String.format(Locale.US, " (%swas %.2f)", if (ss.size > 1) "B${it.jar} " else "", it.was)
            } ?: ""
            val words = jars + (if (key.second) " replaced" else " likely replaced")
            // The fallbacks drop the month, longest first; Mark.texts puts the full text ahead of
            // them.
            val shorter = if (old == null) listOf(words) else listOf(words + was, words)
            out += Mark(d, value, words + " " + d.format(MON) + was, MarkKind.SWAP, shorter)
        }
        for (i in dipped.sorted()) {
            out += Mark(
                pts[i].date, pts[i].max,
                if (leftOutAt.contains(pts[i].date)) LEFT_OUT_LABEL else DIP_LABEL,
                MarkKind.DIP,
            )
        }
        return out
    }

    /**
     * Any reason other than REFERENCE or COUNT reads as a new set.
     */
    fun breakLabel(b: BatteryForecast.SetBreak): String = when (b.why) {
        BatteryForecast.SetChange.REFERENCE -> "Reference changed " + b.date.format(MON)
        BatteryForecast.SetChange.COUNT -> "More batteries from " + b.date.format(MON)
        else -> "New set " + b.date.format(MON)
    }

    fun projected(f: BatteryForecast.Forecast, label: String? = subject(f)): Outlook? = of(f, label)

    fun runOn(o: Outlook): LocalDate? = o.dottedTo

    /**
     * Example: month 11 gives 10 / 3 + 1 = 4, so the result is "Q4" followed by the year.
     */
    fun quarter(d: LocalDate): String {
        val ym = YearMonth.from(d)
        return "Q" + ((ym.monthValue - 1) / 3 + 1) + " " + ym.year
    }

    /**
     * Dividing days by 365.25 makes one calendar year read about 1.0, the time unit inside every
     * curve.
     */
    private fun years(a: LocalDate, b: LocalDate): Double = ChronoUnit.DAYS.between(a, b) / 365.25

    /**
     * Builds a free curve with no window. k comes from the points' own span, and the last point's
     * reference sets the minimum bend. Unlike of(), the points are not filtered or fitted here.
     */
    fun through(
        pts: List<BatteryForecast.Point>,
        k: Double = (SHAPE / (years(pts.first().date, pts.last().date) + 1.0)).coerceIn(K_MIN, K_MAX),
    ): Curve = build(pts, k, null, pts.last().reference).curve

    /**
     * ts are years before the last reading, so the last point sits at 0 and earlier ones are
     * negative, and every Curve starts at the last point's value.
     */
    private fun build(pts: List<BatteryForecast.Point>, k: Double, w: Window?, ref: Double): Built {
        val last = pts.last()
        val n = pts.size
        val ts = pts.map { years(last.date, it.date) }
        val vs = pts.map { it.max }

        fun curve(s: Double, amp: Double, kk: Double, past: List<Piece>): Curve =
            Curve(last.date, last.max, s, amp, kk, past)

        if (n == 1) {
            if (w == null) {
                // With amp = s/k, rise becomes (s/k)(e^{kt} − 1), and this s makes it climb
                // ONE_TEST_RISE × reference in the first year. Example: reference 4.0 and k 5 give
                // 1.0 by t = 1.
                val s = max(ref, 0.0) * ONE_TEST_RISE * k / expm1(k)
                return Built(curve(s, s / k, k, emptyList()), null)
            }
            val g = w.hiDays / 365.25
            // The same shape, scaled to climb exactly w.rise by hiDays, so the crossing lands on
            // the plan date.
            val s = w.rise * k / expm1(k * g)
            return Built(curve(s, s / k, k, emptyList()), w.hiDays)
        }

        if (n == 2) {
            // span is the years between the two readings, and d is the climb from the first to the
            // second.
            val span = -ts[0]
            val d = vs[1] - vs[0]
            if (d > 0.0 && w != null) {
                // kHi is the k at which a pure exponential through both readings crosses at
                // loDays. Null means no such k was found, for example when the straight line
                // already gets there by loDays, and the untied path below is used.
                val kHi = tiedK(w.rise, d, span, w.loDays / 365.25)
                if (kHi != null) {
                    // This is the same search for a crossing at hiDays; when none is found, 1e-6
                    // is used.
                    val kLo = tiedK(w.rise, d, span, w.hiDays / 365.25) ?: 1e-6
                    // kLo is kept when it bends at least DATE_BEND of k; otherwise k is raised to
                    // DATE_BEND × k, capped at kHi.
                    val kk = if (kLo >= k * DATE_BEND) kLo else min(DATE_BEND * k, kHi)
                    // The slope at the last reading of the pure exponential with this kk, which
                    // must fall by d over span years going back.
                    val s0 = kk * d / -expm1(-kk * span)
                    // Days for that exponential to climb w.rise, from (s0/kk)(e^{kk·g} − 1) =
                    // rise, clamped into the window.
                    val days = Math.round(ln1p(w.rise * kk / s0) / kk * 365.25).coerceIn(w.loDays, w.hiDays)
                    val g = days / 365.25
                    val p = expm1(-kk * span) + kk * span
                    val q = expm1(kk * g) - kk * g
                    // Solves for amp and s so the curve meets the earlier reading at −span and
                    // gains exactly w.rise at g; p and q are the bend term at those two times.
                    val amp = (w.rise - g * d / span) / (q + g * p / span)
                    val s = (d + amp * p) / span
                    // The past piece uses the same formula and parameters, so the readings and the
                    // run-on form one curve.
                    return Built(curve(s, amp, kk, listOf(Rise(-span, 0.0, last.max, s, amp, kk))), days)
                }
            }
            // Untied case: a climb gives the pure exponential through both readings. No climb
            // gives slope 0 and a bend sized to hit the first reading, which is 0 when d is 0.
            val (s, amp) = if (d > 0.0) {
                val slope = k * d / -expm1(-k * span)
                slope to slope / k
            } else {
                0.0 to -d / (expm1(-k * span) + k * span)
            }
            return onward(last, listOf(Rise(-span, 0.0, last.max, s, amp, k)), s, amp, k, w, ref)
        }

        // The spline's end slope becomes the onward slope, with s/k as the starting bend.
        val (past, slope) = spline(ts.toDoubleArray(), vs.toDoubleArray())
        return onward(last, past, slope, slope / k, k, w, ref)
    }

    /**
     * Sets the slope and bend after the last reading and keeps the past pieces unchanged.
     */
    private fun onward(
        last: BatteryForecast.Point,
        past: List<Piece>,
        s: Double,
        amp: Double,
        k: Double,
        w: Window?,
        ref: Double,
    ): Built {
        fun curve(ss: Double, a: Double): Curve = Curve(last.date, last.max, ss, a, k, past)

        if (w == null) {
            // The bend is raised so the bend term alone adds at least BEND_RISE × reference in the
            // first year. Example: reference 4.0 and k 1 give e − 2 ≈ 0.718, so amp ≥ 0.557.
            return Built(curve(s, max(amp, max(ref, 0.0) * BEND_RISE / (expm1(k) - k))), null)
        }
        val rise = w.rise

        // Bend needed to climb [rise] in [days] at slope s.
        fun bend(days: Long): Double {
            // Solves s·g + amp·(e^{kg} − 1 − kg) = rise for amp; a negative result means the slope
            // alone overshoots.
            val g = days / 365.25
            return (rise - s * g) / (expm1(k * g) - k * g)
        }

        // want is DATE_BEND of s/k, the bend of a pure exponential starting at this slope.
        val want = DATE_BEND * s / k
        // Prefers hiDays when its bend meets want, then a search inside the window. If no day
        // meets want, loDays is used while its bend is still non-negative.
        val days = when {
            bend(w.hiDays) >= want -> w.hiDays
            bend(w.loDays) >= want -> {
                var lo = w.loDays
                var hi = w.hiDays
                // Bisection keeps bend(lo) ≥ want and bend(hi) < want until the two are one day
                // apart.
                while (hi - lo > 1L) {
                    val mid = (lo + hi) / 2
                    if (bend(mid) >= want) lo = mid else hi = mid
                }
                lo
            }
            bend(w.loDays) >= 0.0 -> w.loDays
            else -> {
                // The slope alone would pass the line before loDays, so a pure exponential that
                // climbs exactly rise by loDays replaces the slope and bend; the past pieces keep
                // their own end slope.
                val s2 = rise * k / expm1(w.loDays * k / 365.25)
                return Built(curve(s2, s2 / k), w.loDays)
            }
        }
        // Clamping at 0 keeps the bend from going negative; the chosen day's bend is already at
        // least want or at least 0.
        return Built(curve(s, max(0.0, bend(days))), days)
    }

    /** The k at which two readings [d] apart over [span] years reach [rise] in [g] years, or null. */
    private fun tiedK(rise: Double, d: Double, span: Double, g: Double): Double? {
        // No k fits when g ≤ 0, or when the straight line through the readings already climbs rise
        // within g years (rise·span ≤ d·g).
        if (g <= 0.0 || rise * span <= d * g) return null

        // Zero where d·(e^{kg} − 1)/(1 − e^{−k·span}) equals rise. Past the guard, f is positive
        // for small k.
        fun f(k: Double): Double = -expm1(-k * span) * rise - expm1(k * g) * d

        // hi doubles until f is no longer positive, giving up above 10000; 80 halvings from 1e-9
        // then narrow the bracket.
        var hi = 1.0
        while (f(hi) > 0.0) {
            hi *= 2
            if (hi > 10000.0) return null
        }
        var lo = 1e-9
        repeat(80) {
            val mid = (lo + hi) / 2
            if (f(mid) > 0.0) lo = mid else hi = mid
        }
        return (lo + hi) / 2
    }

    /** Shape-preserving quadratic spline through the readings, and its end slope. */
    internal fun spline(ts: DoubleArray, vs: DoubleArray): Pair<List<Piece>, Double> {
        // Each h must be non-zero; in of() the per-day filter keeps times distinct. d holds the
        // secant slopes.
        val n = ts.size
        val h = DoubleArray(n - 1) { ts[it + 1] - ts[it] }
        val d = DoubleArray(n - 1) { (vs[it + 1] - vs[it]) / h[it] }
        val z = DoubleArray(n)
        for (i in 1 until n - 1) {
            z[i] = if (d[i - 1] * d[i] > 0.0) {
                val w1 = 2 * h[i] + h[i - 1]
                val w2 = h[i] + 2 * h[i - 1]
                // A weighted harmonic mean of the neighbouring secants, weighted by interval
                // widths. At a turn or a flat stretch the slope is 0, so local extremes in the
                // data are kept.
                val m = (w1 + w2) / (w1 / d[i - 1] + w2 / d[i])
                // The slope is capped at twice the smaller secant. Example: secants 0.1 and 0.4
                // over equal widths give m = 6h / (30h + 7.5h) = 0.16, under the cap of 0.2.
                val cap = 2 * min(abs(d[i - 1]), abs(d[i]))
                if (abs(m) > cap) cap.withSign(m) else m
            } else {
                0.0
            }
        }

        // The end slope is (3d − z)/2 from the neighbour's slope, set to 0 when it points against
        // the secant. Example: d 0.2 and a neighbour of 0.1 give 0.25.
        fun end(dd: Double, zz: Double): Double {
            val e = (3 * dd - zz) / 2
            return if (e * dd <= 0.0) 0.0 else e
        }

        z[0] = end(d[0], z[1])
        // The last end slope feeds onward() and is floored at 0, so the onward slope from a spline
        // is never negative.
        z[n - 1] = max(0.0, end(d[n - 2], z[n - 2]))
        val pieces = ArrayList<Piece>()
        for (i in 0 until n - 1) {
            pieces += schumaker(ts[i], ts[i + 1], vs[i], vs[i + 1], z[i], z[i + 1])
        }
        // The end slope is returned with the pieces so onward() can continue from it.
        return pieces to z[n - 1]
    }

    /**
     * Uses one quadratic when it can match both end slopes; otherwise two quadratics joined at a
     * knot with matching value and slope.
     */
    private fun schumaker(t0: Double, t1: Double, v0: Double, v1: Double, z0: Double, z1: Double): List<Piece> {
        val h = t1 - t0
        val dd = (v1 - v0) / h
        // z0 + z1 = 2·dd is the condition for one quadratic with these end slopes to also reach
        // v1.
        if (abs(z0 + z1 - 2 * dd) <= max(1.0, abs(dd)) * 1e-12) {
            return listOf(Quad(t0, t1, v0, z0, (z1 - z0) / (2 * h)))
        }
        // The knot goes at the middle when both end slopes lie on the same side of the secant, and
        // otherwise at (z1 − dd)/(z1 − z0) of the interval.
        val share = if ((z0 - dd) * (z1 - dd) >= 0.0) 0.5 else (z1 - dd) / (z1 - z0)
        val a = share * h
        val b = h - a
        // The knot slope zb makes the rises of the two pieces add up: (z0 + zb)a/2 + (zb + z1)b/2
        // = v1 − v0.
        val zb = ((v1 - v0) * 2 - (z0 * a + z1 * b)) / h
        val vx = v0 + (z0 + zb) * a / 2
        return listOf(
            Quad(t0, t0 + a, v0, z0, (zb - z0) / (2 * a)),
            Quad(t0 + a, t1, vx, zb, (z1 - zb) / (2 * b)),
        )
    }

    /**
     * crossDays is the number of days after the last reading at which the window-tied curve meets
     * the replace line; it is null when no window was given.
     */
    internal class Built(val curve: Curve, val crossDays: Long?)

    /**
     * Where the dotted run ends on a curve tied to the plan window: [RUN_ON_MONTHS] past the
     * crossing (or [hiDays] after [last]), or later where it leaves the top of the axis [hi].
     */
    internal fun windowEnd(last: BatteryForecast.Point, hiDays: Long, hi: Double, b: Built): LocalDate =
        listOfNotNull(
            last.date.plusDays(b.crossDays ?: hiDays).plusMonths(RUN_ON_MONTHS),
            b.curve.reaches(hi)?.takeIf { it.isBefore(last.date.plusYears(MAX_RUN_YEARS)) },
        ).max()

    /**
     * Times are years from lastDate: past pieces cover negative times, and the rise formula covers
     * everything from 0 on.
     */
    class Curve(
        val lastDate: LocalDate,
        val last: Double,
        val s: Double,
        val amp: Double,
        val k: Double,
        val past: List<Piece> = emptyList(),
    ) {
        fun at(years: Double): Double {
            // A negative or NaN time, when past pieces exist, goes to the first piece ending at or
            // after it, or else the last piece. With no pieces the rise formula extends backward.
            if (!(years >= 0.0) && past.isNotEmpty()) {
                return (past.firstOrNull { years <= it.to + 1e-12 } ?: past.last()).at(years)
            }
            return OutlookCurve.rise(last, s, amp, k, years)
        }

        fun at(d: LocalDate): Double = at(OutlookCurve.years(lastDate, d))

        fun slope(years: Double): Double {
            if (!(years >= 0.0) && past.isNotEmpty()) {
                return (past.firstOrNull { years <= it.to + 1e-12 } ?: past.last()).slope(years)
            }
            return s + amp * k * expm1(k * years)
        }

        /** The date the curve reaches [v], or null if it never does within reach. */
        fun reaches(v: Double): LocalDate? {
            // Any level at or below the last value counts as reached on lastDate.
            if (v <= last) return lastDate
            // With no slope and no bend the curve cannot climb.
            if (s <= 0.0 && amp <= 0.0) return null
            // A bracket doubles from a quarter year and gives up past 400 years. Sixty halvings
            // then close in, and the upper end is rounded to whole days.
            var hi = 0.25
            while (OutlookCurve.rise(last, s, amp, k, hi) < v) {
                hi *= 2
                if (hi > 400.0) return null
            }
            var lo = 0.0
            repeat(60) {
                val mid = (lo + hi) / 2
                if (OutlookCurve.rise(last, s, amp, k, mid) < v) lo = mid else hi = mid
            }
            return lastDate.plusDays(Math.round(365.25 * hi))
        }
    }

    /**
     * Records which case of() ended in; each case writes its own caption lead.
     */
    enum class Kind { ONE_TEST, FLAT, RISING, OPEN, CROSSING, OVER, DUE }

    data class Mark(
        val date: LocalDate,
        val value: Double,
        val text: String,
        val kind: MarkKind,
        val shorter: List<String> = emptyList(),
    ) {
        /**
         * The full text comes first, then the shorter fallbacks.
         */
        val texts: List<String> get() = listOf(text) + shorter
    }

    enum class MarkKind { NEW_SET, SWAP, DIP }

    /**
     * points are the per-day trend readings, not the fitted values, and yLow, yHigh and yStep come
     * from axis().
     */
    data class Outlook(
        val label: String,
        val points: List<BatteryForecast.Point>,
        val kind: Kind,
        val curve: Curve?,
        val crossing: LocalDate?,
        val subject: Boolean,
        val caption: String,
        val dottedTo: LocalDate? = null,
        val yLow: Double = 0.0,
        val yHigh: Double = 0.0,
        val yStep: Double = 1.0,
        val marks: List<Mark> = emptyList(),
    ) {
        val dips: List<LocalDate> get() = marks.filter { it.kind == MarkKind.DIP }.map { it.date }
        val reference: Double get() = points.last().reference
        /**
         * The warning level is 1.25 × reference, below the replace level of 1.5 × reference.
         */
        val warning: Double get() = reference * 1.25
        val replace: Double get() = reference * 1.5
        val first: LocalDate get() = points.first().date
        val last: LocalDate get() = points.last().date
        val projectionEnd: LocalDate? get() = dottedTo

        /**
         * The earlier of dottedTo and where the curve leaves yHigh, kept only if it falls after
         * the last reading. It is null with no curve or no dotted end.
         */
        val plotEnd: LocalDate?
            get() {
                val c = curve ?: return null
                val end = dottedTo?.let { d -> listOfNotNull(d, c.reaches(yHigh)).min() }
                return end?.takeIf { it.isAfter(last) }
            }

        /**
         * Returns steps + 1 dates spread evenly with both ends included, using integer day
         * division. Example: 96 days over 48 steps gives one point every 2 days.
         */
        fun sample(from: LocalDate, to: LocalDate, steps: Int = 48): List<Pair<LocalDate, Double>> {
            val c = curve ?: return emptyList()
            val d0 = from.toEpochDay()
            val d1 = to.toEpochDay()
            return (0..steps).map { i ->
                val d = LocalDate.ofEpochDay(d0 + (d1 - d0) * i / steps)
                d to c.at(d)
            }
        }
    }

    /**
     * from and to are years relative to the last reading, and Curve.at picks a piece by its to.
     */
    sealed class Piece(val from: Double, val to: Double) {
        abstract fun at(t: Double): Double
        abstract fun slope(t: Double): Double
    }

    /**
     * Starts at value v0 with slope s0 at from; the curve term is c·x², which makes the slope
     * change by 2c per year.
     */
    class Quad(from: Double, to: Double, val v0: Double, val s0: Double, val c: Double) : Piece(from, to) {
        override fun at(t: Double): Double {
            val x = t - from
            return v0 + s0 * x + c * x * x
        }

        override fun slope(t: Double): Double = s0 + 2 * c * (t - from)
    }

    /**
     * A past stretch drawn with the same formula as the onward curve, measured from the last
     * reading, so t here is negative.
     */
    class Rise(
        from: Double,
        to: Double,
        val last: Double,
        val s: Double,
        val amp: Double,
        val k: Double,
    ) : Piece(from, to) {
        override fun at(t: Double): Double = OutlookCurve.rise(last, s, amp, k, t)

        override fun slope(t: Double): Double = s + amp * k * expm1(k * t)
    }

    /** Days within which the curve must climb [rise] to the replace line. */
    private class Window(val loDays: Long, val hiDays: Long, val rise: Double)
}
