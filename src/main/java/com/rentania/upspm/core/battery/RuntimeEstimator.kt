package com.rentania.upspm.core.battery

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Estimates how long the battery string can carry the measured load.
 *
 * Sources, in order:
 *  1. The unit's own displayed runtime.
 *  2. This unit's earlier runtime readings on the same batteries, scaled to today's load.
 *  3. The battery model's rating (discharge curve or watts per cell at 15 minutes).
 *  4. The string's amp-hours with Peukert's law.
 *  5. A rough figure from the reference impedance.
 */
object RuntimeEstimator {

    /** An estimate plus where it came from ("display" | "history" | "rating" | "estimate" | "rough"). */
    data class Estimate(
        val minutes: Double,
        val source: String,
        /** Display string, e.g. "41 min" or "~4 h 45 m". */
        val text: String,
        /**
         * True when [minutes] is a lower bound: the UPS showed its longest-runtime limit.
         * Renders "over 19 h", not "~19 h".
         */
        val atLeast: Boolean = false,
    )

    /** Load taken from a kW reading. */
    const val LOAD_KW = "kw"
    /** Load taken from a kVA reading and the power factor. */
    const val LOAD_KVA = "kva"
    /** Load taken from output amps and volts. */
    const val LOAD_AMPS = "amps"
    /** Load taken from the load % and the unit's rating. */
    const val LOAD_PERCENT = "percent"

    /** One load reading and what it was derived from. */
    data class Load(val kw: Double, val basis: String)

    /** A runtime the UPS showed, with the load it was shown at and the visit day. */
    data class Shown(val minutes: Double, val kw: Double?, val day: String = "")

    /** Power factor assumed when none is read. */
    const val DEFAULT_PF = 0.9

    /** Runtime scales with the load ratio raised to this power. */
    const val EXPONENT = 1.1

    /** Battery-side efficiency assumed when the unit has no rating. */
    const val INVERTER_EFFICIENCY = 0.92

    /** Below this load (kW) a displayed runtime is taken as the display's limit. */
    private const val NO_LOAD_KW = 0.05

    /** Whether a rating's discharge curve is used by default. */
    const val USE_CURVE = false

    /** Parameters that hold the unit's own runtime reading, in order of preference. */
    private val displayIds = listOf("m505", "runtime_minutes", "m504", "autonomy", "batt_runtime_a", "batt_min_b")

    /** A typed estimate such as "~12 min @ 5 kW": the runtime, the load and its unit. */
    private val TYPED_AT =
        Regex("""(?i)^\s*~?\s*(.*?\d.*?)\s*(?:@|\bat\b)\s*(\d+(?:\.\d+)?)\s*(kva|kw|w)\b""")

    /** Unit words accepted in a kW field. */
    private val POWER_UNITS = setOf("", "w", "kw", "watt", "watts", "kilowatt", "kilowatts", "total", "kwtotal", "wtotal")

    /** Trust the best estimate available and say where it came from. */
    fun fromVisit(
        visit0: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        history: List<Visit> = emptyList(),
        peers: List<Visit> = emptyList(),
    ): Estimate? {
        // Carried values are removed first. Otherwise a runtime copied from an earlier visit would
        // appear as today's display reading.
        val current = withoutCarried(visit0, history)
        // Carried values are already dropped above, so every display field is read here.
        displayMinutes(current, skipCarried = false)?.let { shown ->
            val load = load(current)
            val reading = Shown(shown, load?.kw)
            // A long runtime can be a display limit rather than a reading, so it is checked
            // against this unit's same-battery history and the peers before being printed as a
            // plain number.
            if (isDisplayLimit(reading, readings(current, history, peers), profile.runtime)) {
                return Estimate(shown, "display", formatOver(shown), atLeast = true)
            }
            return Estimate(shown, "display", formatMinutes(shown))
        }
        return fromHistory(current, history, load(current), profile, peers) ?: calculated(current, profile)
    }

    /** A calculated estimate: from the rating, else from amp-hours, else from impedance. */
    fun calculated(visit: Visit, profile: AssessmentProfile = AssessmentProfile.DEFAULT): Estimate? =
        fromRating(visit, profile) ?: calculate(visit, profile = profile) ?: fromImpedance(visit, profile)

    /** A visit's shown runtime and the load it was shown at, with the visit day. */
    fun shown(visit: Visit): Shown? {
        val day = visit.startedAt.take(10)
        displayMinutes(visit)?.let { minutes ->
            return Shown(minutes, load(visit)?.kw, day)
        }
        // A visit with a recorded runtime source but no display value gives no typed estimate.
        if (visit.runtimeSource.isNotBlank()) return null
        // A typed estimate such as "~12 min @ 5 kW" carries the load it was read at.
        val stated = TYPED_AT.find(visit.estimatedRuntime) ?: return null
        // Under half a minute is not taken as a runtime, here or in displayMinutes.
        val minutes = parseMinutes(stated.groupValues[1])?.takeIf { it >= 0.5 } ?: return null
        val value = stated.groupValues[2].toDouble()
        val kw = when (stated.groupValues[3].lowercase()) {
            "kva" -> powerFactor(visit.parameters) * value
            "w" -> value / 1000.0
            else -> value
        }
        return Shown(minutes, kw, day)
    }

    /** Shown readings on the same batteries from history, then those of the peers. */
    private fun readings(visit: Visit, history: List<Visit>, peers: List<Visit>): List<Shown> =
        history.filter { it.id != visit.id && sameBatteries(it, visit) }.mapNotNull(::shown) +
            peers.filter { it.id != visit.id }.mapNotNull(::shown)

    /**
     * Whether a shown runtime is the display's limit rather than a reading: it is at or above the
     * limit and was shown at almost no load, or another reading shows about the same minutes at a
     * clearly different load.
     */
    fun isDisplayLimit(shown: Shown, others: List<Shown>, s: RuntimeSettings = RuntimeSettings()): Boolean {
        // Readings below the limit are never a limit. A reading with no load cannot be judged, so
        // it counts as measured.
        if (shown.minutes < s.limitMinutes) return false
        val kw = shown.kw ?: return false
        // At almost no load the display shows its ceiling, so any reading at or above the limit is
        // taken as that ceiling.
        if (kw < NO_LOAD_KW) return true
        return others.any { other ->
            val otherKw = other.kw ?: return@any false
            // Both load directions count: about the same minutes at more than limitLoadRatio times
            // the load, or at less than a 1/limitLoadRatio share of it, cannot both be real
            // runtimes.
            abs(other.minutes - shown.minutes) <= s.limitToleranceMinutes && (
                otherKw < NO_LOAD_KW ||
                    otherKw > s.limitLoadRatio * kw ||
                    s.limitLoadRatio * otherKw < kw
                )
        }
    }

    /** The most recent reading up to this visit, on the same batteries, that is a display limit. */
    fun lastLimit(
        visit: Visit,
        history: List<Visit>,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        peers: List<Visit> = emptyList(),
    ): Shown? {
        val others = readings(visit, history, peers)
        val candidates = history
            .filter { it.id != visit.id && sameBatteries(it, visit) &&
                (visit.startedAt.isEmpty() || it.startedAt <= visit.startedAt) }
            .sortedByDescending { it.startedAt }
        return candidates.firstNotNullOfOrNull { other ->
            shown(other)?.takeIf { isDisplayLimit(it, others - it, profile.runtime) }
        }
    }

    /**
     * The visit without parameters carried over unchanged from an earlier visit. Rating and
     * battery-count entries are kept.
     */
    fun withoutCarried(visit: Visit, history: List<Visit> = emptyList()): Visit {
        // When the source is not in the history, every carried field is dropped, apart from
        // ratings and battery counts.
        val source = history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id.isNotBlank() }
        val layout = visit.unit.parameterLayout
        val stale = visit.parameters.filter { (id, value) ->
            val carried = visit.parameterSources[id]
            // Only carried fields count as stale. When the source visit is found, a field that
            // differs from it has been edited since.
            if (carried?.startsWith("carried") != true) return@filter false
            if (source != null && source.parameters[id] != value) return@filter false
            // Ratings and battery counts describe the unit and stay.
            ParameterLayouts.label(layout, id).lowercase().run {
                // Checked against the layout's label text, so the label wording decides which
                // fields stay.
                !contains("rated") && !contains("no. batt") && !contains("# of")
            }
        }.keys
        return if (stale.isEmpty()) visit else visit.copy(parameters = visit.parameters - stale)
    }

    /** The runtime the unit itself shows, in minutes. */
    fun displayMinutes(visit: Visit, skipCarried: Boolean = true): Double? {
        val toshiba4400 = visit.unit.parameterLayout == "toshiba-4400"
        for (id in displayIds) {
            // On this layout these two ids are skipped and the other runtime fields are read.
            if (toshiba4400 && (id == "m505" || id == "m504")) continue
            if (skipCarried && visit.parameterSources[id]?.startsWith("carried") == true) continue
            val raw = visit.parameters[id]?.trim().orEmpty()
            // Percentages, fractions and dates are not runtimes.
            if (raw.contains('%')) continue
            // Fractions such as "3/4" and dates such as "2020-01-05" hold digits but are not
            // runtimes.
            if ("/" in raw || Regex("""\d+-\d+-\d+""").containsMatchIn(raw)) continue
            parseMinutes(raw)?.takeIf { it >= 0.5 }?.let { return it }
        }
        return null
    }

    /** This unit's earlier runtime on the same batteries, scaled to today's load. */
    fun fromHistory(
        visit: Visit,
        history: List<Visit>,
        load: Load? = this.load(visit),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        peers: List<Visit> = emptyList(),
    ): Estimate? {
        if (load == null || load.kw <= 0.0 || history.isEmpty()) return null
        // Most recent earlier visits first.
        val earlier = history
            .filter { it.id != visit.id && (visit.startedAt.isEmpty() || it.startedAt < visit.startedAt) }
            .sortedByDescending { it.startedAt }
        // Computed only when a candidate reading needs checking.
        val others by lazy { readings(visit, history, peers) }
        for (past in earlier) {
            if (!sameBatteries(past, visit)) continue
            val current = shown(past) ?: continue
            // A past reading with no positive load is skipped, because the ratio would be infinite
            // or zero.
            val pastKw = current.kw?.takeIf { it > 0.0 } ?: continue
            // A display limit is not a measured runtime.
            if (isDisplayLimit(current, others - current, profile.runtime)) continue
            // Runtime scales with the past load over today's load raised to 1.1. For example, 20
            // min at 4 kW gives 20 × 0.8^1.1 ≈ 15.6 min at 5 kW.
            val minutes = current.minutes * (pastKw / load.kw).pow(1.1)
            if (!minutes.isNaN() && !minutes.isInfinite() && minutes > 0) {
                return Estimate(minutes, "history", formatEstimate(minutes, profile.runtime))
            }
        }
        return null
    }

    /** Same battery model and install date, where both visits have them. */
    private fun sameBatteries(a: Visit, b: Visit): Boolean {
        val aModel = a.unit.battery.model.trim()
        val bModel = b.unit.battery.model.trim()
        // Models compare case-insensitively. A blank model on either side counts as a match.
        if (aModel.isNotEmpty() && bModel.isNotEmpty() && !aModel.equals(bModel, true)) return false
        val aInstall = sameBatteriesDate(a)
        val bInstall = sameBatteriesDate(b)
        return aInstall.isEmpty() || bInstall.isEmpty() || aInstall == bInstall
    }

    private fun sameBatteriesDate(v: Visit): String =
        v.unit.battery.installedOn.trim().takeIf { date -> date.any(Char::isDigit) }.orEmpty()

    /**
     * Estimate from the battery model's rating: its discharge curve when that is used, else its
     * watts per cell at 15 minutes, scaled by the usable capacity.
     */
    fun fromRating(
        visit: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        exponent: Double = EXPONENT,
        useCurve: Boolean = USE_CURVE,
    ): Estimate? {
        val rating = BatteryModels.rating(visit.unit.battery.model, profile) ?: return null
        val jars = cellCount(visit, rating.volts) ?: return null
        val load = load(visit) ?: return null
        if (load.kw <= 0.0) return null
        // Rating tables are battery watts per cell.
        val perCell = batteryKw(visit, load.kw, profile.runtime) * 1000.0 / jars
        // The discharge curve is used when asked for or when the rating comes from the profile.
        val basisTrusted = useCurve || rating.basis == "profile"
        val points = if (basisTrusted) rating.discharge else emptyList()
        // A curve needs at least two points. Otherwise the 15-minute rating is required, and
        // without it there is no estimate.
        val minutes = if (points.size >= 2) {
            minutesOnCurve(points, perCell, exponent)
        } else {
            val w15 = rating.wattsPerCellAt15Min ?: return null
            minutesAt(w15, perCell, exponent)
        } ?: return null
        // Capacity fade is applied after the curve or rating lookup, never inside it.
        val adjusted = minutes * usableCapacity(visit, profile)
        return Estimate(adjusted, "rating", formatEstimate(adjusted, profile.runtime))
    }

    /**
     * Battery-side kW for a UPS load: the load plus no-load, linear and square losses when the
     * unit's rating is known, else the load over a fixed inverter efficiency.
     */
    fun batteryKw(visit: Visit, loadKw: Double, s: RuntimeSettings = RuntimeSettings()): Double {
        val ratedKw = ratedKw(visit)
        return if (ratedKw != null) {
            // Without a rated kVA, the rated kW over DEFAULT_PF is used.
            val ratedVA = ratedKva(visit) ?: (ratedKw / DEFAULT_PF)
            // The fraction is clamped, so a reading above 1.5× rated does not inflate the square
            // loss.
            val fraction = (loadKw / ratedKw).coerceIn(0.0, 1.5)
            // The no-load loss scales with rated VA, so it stays the same at every load. The
            // square term grows with the loaded fraction.
            loadKw + lossScale(visit, s) * (s.noLoadLoss * ratedVA + (s.linearLoss + s.squareLoss * fraction) * loadKw)
        } else loadKw / INVERTER_EFFICIENCY
    }

    /** A per-unit loss factor from the settings, matched on make, series, model or layout. */
    private fun lossScale(visit: Visit, s: RuntimeSettings): Double {
        val unit = visit.unit
        val identity = listOf(unit.make, unit.series, unit.model, unit.parameterLayout).joinToString(" ").lowercase()
        // The first entry whose text appears in make, series, model or layout wins. Blank entries
        // never match.
        val override = s.unitLosses.firstOrNull { it.match.isNotBlank() && identity.contains(it.match.lowercase()) }
        return override?.factor ?: 1.0
    }

    fun efficiency(visit: Visit, loadKw: Double, s: RuntimeSettings = RuntimeSettings()): Double {
        val battery = batteryKw(visit, loadKw, s)
        // With no rating this is always INVERTER_EFFICIENCY for a positive load.
        return loadKw / battery
    }

    /** Battery age in years at the visit date, from the install dates the forecast uses. */
    fun batteryAgeYears(visit: Visit): Double? {
        // An unparseable visit date falls back to today.
        val today = runCatching { LocalDate.parse(visit.startedAt.take(10)) }.getOrNull() ?: LocalDate.now()
        val installed = BatteryForecast.installDates(visit.unit, today).date ?: return null
        // An install date after the visit counts as age 0. Days are divided by 365.25 to allow for
        // leap years.
        return ChronoUnit.DAYS.between(installed, today).coerceAtLeast(0) / 365.25
    }

    /** Usable capacity after age, as a linear fade over the service life. */
    fun usableCapacity(visit: Visit, profile: AssessmentProfile = AssessmentProfile.DEFAULT): Double {
        val s = profile.runtime
        val age = batteryAgeYears(visit) ?: return s.unknownAgeCapacity
        // A service life that is zero or negative would divide by zero, so 5 years is used.
        val life = profile.serviceLifeYears.takeIf { it > 0.0 } ?: 5.0
        // Linear between newCapacity at age 0 and endOfLifeCapacity at the end of the service
        // life. With 1.0 and 0.8, 2.5 years of a 5-year life gives 0.9.
        val fraction = s.newCapacity -
            (s.newCapacity - s.endOfLifeCapacity) * age / life
        // Ages past the service life stop at capacityFloor.
        return fraction.coerceIn(s.capacityFloor, s.newCapacity)
    }

    /**
     * Runtime along a discharge curve at a battery load. Between two points runtime follows the
     * power law through them; outside the curve [exponent] is used.
     */
    fun minutesOnCurve(points: List<DischargePoint>, wattsPerCell: Double, exponent: Double = EXPONENT): Double? {
        // Sorting by minutes puts the shortest runtime, the highest watts per cell, first. Points
        // with zero or negative values are dropped.
        val curve = points.filter { it.minutes > 0 && it.wattsPerCell > 0 }.sortedBy { it.minutes }
        if (curve.isEmpty() || wattsPerCell <= 0) return null
        if (curve.size == 1) return curve[0].minutes * (curve[0].wattsPerCell / wattsPerCell).pow(exponent)
        // A load above the heaviest point extrapolates along the first segment's power law.
        if (wattsPerCell >= curve[0].wattsPerCell) return alongCurve(curve[0], curve[1], wattsPerCell, exponent)
        for (i in 1 until curve.size) {
            // Walks toward lighter loads until it finds the first point at or below this load,
            // then uses the segment that brackets it.
            if (wattsPerCell >= curve[i].wattsPerCell) {
                return alongCurve(curve[i - 1], curve[i], wattsPerCell, exponent)
            }
        }
        val last = curve.last()
        // A load lighter than every point falls back to the fixed exponent from the last point.
        return last.minutes * (last.wattsPerCell / wattsPerCell).pow(exponent)
    }

    private fun alongCurve(hi: DischargePoint, lo: DischargePoint, wattsPerCell: Double, fallback: Double): Double =
        hi.minutes * (hi.wattsPerCell / wattsPerCell).pow(powerLawExponent(hi, lo, fallback))

    private fun powerLawExponent(hi: DischargePoint, lo: DischargePoint, fallback: Double) =
        if (hi.wattsPerCell == lo.wattsPerCell) fallback
        else ln(lo.minutes / hi.minutes) / ln(hi.wattsPerCell / lo.wattsPerCell)

    /** Runtime from the watts per cell at 15 minutes and the present watts per cell. */
    private fun minutesAt(w15: Double, perCellWatts: Double, exponent: Double = EXPONENT): Double? {
        // Example: 200 W at 15 min, with 100 W drawn per cell, gives 15 × 2^1.1 ≈ 32.2 min.
        val minutes = 15.0 * (w15 / perCellWatts).pow(exponent)
        return minutes.takeIf { !it.isNaN() && !it.isInfinite() && it > 0 }
    }

    /** Rough estimate with watts per cell taken from the reference impedance. */
    fun fromImpedance(visit: Visit, profile: AssessmentProfile = AssessmentProfile.DEFAULT): Estimate? {
        val ref = referenceMilliOhm(visit) ?: return null
        val w15 = wattsPerCellFromImpedance(ref) ?: return null
        val volts = BatteryModels.voltsFromName(visit.unit.battery.model)
        val jars = cellCount(visit, volts) ?: return null
        val load = load(visit) ?: return null
        if (load.kw <= 0.0) return null
        val perCell = batteryKw(visit, load.kw, profile.runtime) * 1000.0 / jars
        val minutes = minutesAt(w15, perCell)?.times(usableCapacity(visit, profile)) ?: return null
        return Estimate(minutes, "rough", formatEstimate(minutes, profile.runtime))
    }

    /** Coefficients of the log-log fit of watts per cell against reference impedance. */
    const val IMPEDANCE_B = -1.125
    const val IMPEDANCE_A = 6.907
    const val IMPEDANCE_PROXY_ON = true

    /**
     * Watts per cell at 15 minutes from the reference impedance. Null outside 0.5 to 60 mΩ,
     * where the fit is not used.
     */
    fun wattsPerCellFromImpedance(refMilliOhm: Double): Double? {
        if (refMilliOhm !in 0.5..60.0) return null
        // This is a power law, e^A × ref^B. For example, 10 mΩ gives about 75 W per cell.
        return exp(ln(refMilliOhm) * IMPEDANCE_B + IMPEDANCE_A)
    }

    /** The first positive reference impedance from the string tests, else from the battery record. */
    fun referenceMilliOhm(visit: Visit): Double? =
        visit.stringTests.firstOrNull { it.referenceImpedanceMilliOhm > 0.0 }?.referenceImpedanceMilliOhm
            ?: visit.unit.battery.referenceImpedanceMilliOhm.firstOrNull { it > 0.0 }

    /** The number of battery jars: the recorded quantity, the 4400's series × parallel, or the tested jars. */
    fun jarCount(visit: Visit): Int? {
        visit.unit.battery.totalQuantity?.takeIf { it > 0 }?.let { return it }
        if (visit.unit.parameterLayout == "toshiba-4400") {
            val series = num(visit.parameters["m531"])?.toInt() ?: 0
            val parallel = num(visit.parameters["m532"])?.toInt()?.takeIf { it > 0 } ?: 1
            if (series > 0) return series * parallel
        }
        return visit.stringTests.sumOf { it.jars.size }.takeIf { it > 0 }
    }

    /** Jar count × 2 V cells per jar, with the given jar voltage taking precedence. */
    private fun cellCount(visit: Visit, jarVolts: Double?): Int? {
        val jars = jarCount(visit) ?: return null
        val volts = jarVolts ?: (visit.unit.battery.nominalVolts?.takeIf { it > 0 } ?: 12.0)
        // Cells per jar are round(volts / 2), at least 1. For example, 40 jars of 12 V make 240
        // cells.
        return jars * (Math.round(volts / 2.0).toInt().coerceAtLeast(1))
    }

    fun parseMinutes(s: String): Double? {
        val t = s.lowercase().trim()
        if (t.isEmpty()) return null
        // "5 min 30 s" gives 5.5.
        Regex("""(\d+)\s*min\w*\s*(\d+)\s*s""").find(t)?.let {
            return it.groupValues[1].toDouble() + it.groupValues[2].toDouble() / 60.0
        }
        // "2 h 15" gives 135, and "1.5 hours" gives 90.
        Regex("""(\d+(?:\.\d+)?)\s*h(?:r|ours?)?\s*(\d+)?\s*m?""").find(t)?.let { m ->
            if (m.groupValues[1].isNotEmpty() && t.contains("h")) {
                val h = m.groupValues[1].toDouble()
                val min = m.groupValues[2].toDoubleOrNull() ?: 0.0
                return 60 * h + min
            }
        }
        // Otherwise the first number is used: "30 sec" gives 0.5, and a bare number is taken as
        // minutes.
        Regex("""(\d+(?:\.\d+)?)""").find(t)?.groupValues?.get(1)?.toDoubleOrNull()?.let {
            return when {
                t.contains("sec") -> it / 60.0
                t.contains("hr") || t.contains("hour") -> it * 60.0
                else -> it
            }
        }
        return null
    }

    fun formatMinutes(m: Double): String {
        val r = Math.round(m).toInt()
        // 135 gives "2h 15m". 59.6 rounds up to "1h 0m".
        return if (r >= 60) "${r / 60}h ${r % 60}m" else "$r min"
    }

    /** Formats an estimate, rounding more coarsely the longer it is. */
    fun formatEstimate(minutes: Double, s: RuntimeSettings = RuntimeSettings()): String = when {
        // Under an hour: to the minute.
        minutes < 60 -> formatMinutes(minutes)
        // Under four hours: to five minutes.
        minutes < 240 -> formatMinutes(Math.round(minutes / 5.0) * 5.0)
        // Rounded to a quarter hour: 285 gives "~4 h 45 m". Anything that rounds up to 600 prints
        // "~10 h".
        minutes < 600 -> (Math.round(minutes / 15.0) * 15).let {
            if (it >= 600) "~10 h" else "~${it / 60} h" + (if (it % 60 != 0L) " ${it % 60} m" else "")
        }
        // Beyond the longest runtime in the settings only the bound is printed.
        minutes <= s.longestMinutes -> "~${(minutes / 60).roundToLong()} h"
        else -> "over ${(s.longestMinutes / 60).roundToLong()} h"
    }

    /** Writes a leading "about" or "~" before a number as a single "~". */
    fun tilde(s: String): String = s
        .replace(Regex("""^\s*(?:(?:about|~)\s*)+(?=\d)""", RegexOption.IGNORE_CASE), "~")

    /** An estimate as printed: without a trailing "(est. …)", "(rough est. …)" or "(from …)" note. */
    fun printed(s: String): String = tilde(
        s
            .replace(Regex("""\s*\((?:rough )?(?:est\.|from).*\)\s*$"""), "")
            .trim(),
    )

    /** A lower bound, past what the display could show (carried on [Estimate.atLeast]). */
    fun formatOver(minutes: Double): String {
        // Truncated, not rounded: 1139.9 gives "over 18 h 59 m".
        val m = minutes.toInt()
        return if (m < 60) "over $m min" else "over ${m / 60} h${if (m % 60 != 0) " ${m % 60} m" else ""}"
    }

    /** Estimate from the string's amp-hours with Peukert's law at the 20-hour rate. */
    fun calculate(visit: Visit, peukert: Double = 1.25, profile: AssessmentProfile = AssessmentProfile.DEFAULT): Estimate? {
        val battery = visit.unit.battery
        val rated = ampHours(visit, profile) ?: return null
        val qty = jarCount(visit) ?: return null
        val load = load(visit) ?: return null
        val loadKw = load.kw
        if (loadKw <= 0.0) return null
        // These volts are per jar, so qty × volts is the string voltage.
        val volts = BatteryModels.voltsFromName(battery.model) ?: battery.nominalVolts?.takeIf { it > 0 } ?: 12.0
        val stringWatts = batteryKw(visit, loadKw, profile.runtime) * 1000.0
        val currentAtStringRate = stringWatts / (qty * volts)
        // Peukert at the 20-hour rate. For example, 10 kW on 40 jars of 12 V draws 20.8 A. With
        // 100 Ah that gives (100 / 417)^1.25 × 20 ≈ 3.36 h before the capacity factor.
        val hours = (rated / (currentAtStringRate * 20.0)).pow(peukert) * 20.0
        val minutes = 60.0 * hours * usableCapacity(visit, profile)
        if (minutes.isNaN() || minutes.isInfinite()) return null
        return Estimate(minutes, "estimate", formatEstimate(minutes, profile.runtime))
    }

    /** Amp-hours from the battery record, the model's rating, or the 4400's rated Ah per string. */
    fun ampHours(visit: Visit, profile: AssessmentProfile = AssessmentProfile.DEFAULT): Double? {
        val battery = visit.unit.battery
        battery.ampHours?.let { return it }
        BatteryModels.rating(battery.model, profile)?.ampHours?.let { return it }
        if (visit.unit.parameterLayout == "toshiba-4400") {
            val rated = num(visit.parameters["m521"])?.takeIf { it > 0.0 } ?: return null
            val parallel = num(visit.parameters["m532"])?.takeIf { it >= 1.0 } ?: 1.0
            return rated / parallel
        }
        return null
    }

    /** The load in kW, if any. */
    fun loadKw(visit: Visit): Double? = load(visit)?.kw

    /**
     * The load from the first usable reading: a kW reading, then kVA × power factor, then output
     * amps and volts, then the load percentage of the rating.
     */
    fun load(visit: Visit): Load? {
        val p = visit.parameters
        // A kW reading of 0 is accepted and stops the fallbacks. Callers then reject it through
        // their kw <= 0 checks, and missing() reports it.
        kwReading(visit)?.let { return Load(it, LOAD_KW) }
        val rated = ratedKw(visit)
        kvaReading(visit)?.let { kva -> (kva * powerFactor(p)).takeIf { loadOk(rated, it) }?.let { return Load(it, LOAD_KVA) } }
        ampsKw(visit)?.takeIf { loadOk(rated, it) }?.let { return Load(it, LOAD_AMPS) }
        percentKw(visit)?.takeIf { loadOk(rated, it) }?.let { return Load(it, LOAD_PERCENT) }
        return null
    }

    private fun loadOk(ratedKw: Double?, kw: Double?) =
        kw != null && kw > 0 && (ratedKw == null || kw <= ratedKw * 1.5)

    /** What the load was derived from, in the report's words. */
    fun loadWords(basis: String) = when (basis) {
        LOAD_PERCENT -> "the load % and the unit's rating"
        LOAD_KVA -> "output kVA"
        LOAD_AMPS -> "output amps and volts"
        else -> "the kW reading"
    }

    /** First number in a field, tolerating "1,234". */
    internal fun num(s: String?): Double? {
        // "1,234" is read as 1234, not as 1.
        val clean = s?.replace(Regex("""(\d),(\d{3})"""), "$1$2") ?: return null
        return Regex("""(\d+(?:\.\d+)?)""").find(clean)?.groupValues?.get(1)?.toDoubleOrNull()
    }

    /**
     * A kW value from a field. Percentages and other unit words are refused. With [watts], or when
     * the value is marked in W and is at least 100, it is converted from watts.
     */
    internal fun kw(s: String?, watts: Boolean = false): Double? {
        val t = s?.trim()?.lowercase() ?: return null
        if (t.contains('%')) return null
        val unit = t.replace(Regex("[^a-z]"), "")
        // Only the unit words listed are accepted, so "5 kVA" or "230 V" gives no kW.
        if (unit !in POWER_UNITS) return null
        val n = num(t) ?: return null
        val impliesWatts = Regex("""\d\s*w\b""").containsMatchIn(t) && "kw" !in t
        // "850 W" gives 0.85 kW. A value under 100 marked W, such as "50 W", is kept as 50.
        return if (watts || (impliesWatts && n >= 100)) n / 1000.0 else n
    }

    /** A kVA value from a field; same rules as [kw], with VA in place of W. */
    internal fun kva(s: String?, va: Boolean = false): Double? {
        val t = s?.trim()?.lowercase() ?: return null
        if (t.contains('%')) return null
        val unit = t.replace(Regex("[^a-z]"), "")
        if (unit !in setOf("", "k", "va", "kva", "kvatotal", "total")) return null
        val n = num(t) ?: return null
        val impliesVa = Regex("""\d\s*va\b""").containsMatchIn(t) && "kva" !in t
        return if (va || (impliesVa && n >= 100)) n / 1000.0 else n
    }

    /** A plain number with at most a short unit word after it; percentages are refused. */
    private fun plain(s: String?): Double? {
        val t = s?.trim() ?: return null
        // Example: "~230 V" passes, but "12.5 kW total" is refused because its unit text is longer
        // than six characters.
        if (!t.matches(Regex("""^[~<>]?\s*\d+(?:\.\d+)?\s*[a-zA-Z ]{0,6}$""")) || '%' in t) return null
        return num(t)
    }

    /** A load percentage between 0 and 150; a range such as "10-20%" gives its midpoint. */
    internal fun pct(s: String?): Double? {
        val t = s?.trim() ?: return null
        // "10-20%" gives its midpoint, 15.
        Regex("""^(\d+(?:\.\d+)?)\s*-\s*(\d+(?:\.\d+)?)\s*%$""").find(t)?.let { r ->
            val mid = (r.groupValues[1].toDouble() + r.groupValues[2].toDouble()) / 2
            return mid.takeIf { it in 0.0..150.0 }
        }
        val n = Regex("""^[~<>]?\s*(\d+(?:\.\d+)?)\s*%?$""").find(t)?.groupValues?.get(1)?.toDoubleOrNull()
            ?: return null
        return n.takeIf { it in 0.0..150.0 }
    }

    private fun sumOf(p: Map<String, String>, ids: List<String>, f: (String?) -> Double?) =
        ids.mapNotNull { f(p[it]) }.takeIf { it.isNotEmpty() }?.sum()

    private fun avgOf(p: Map<String, String>, ids: List<String>, f: (String?) -> Double?) =
        ids.mapNotNull { f(p[it]) }.takeIf { it.isNotEmpty() }?.average()

    private fun phaseKeys(base: String) = listOf("${base}_a", "${base}_b", "${base}_c")

    /** Sum of the a/b/c phase fields, stopping at the first field that looks like a label. */
    private fun phaseSum(p: Map<String, String>, base: String, f: (String?) -> Double?): Double? =
        phaseKeys(base).map { p[it] }
            .takeWhile { !ParameterLayouts.looksLikeLabel(it.orEmpty()) }
            .mapNotNull(f).takeIf { it.isNotEmpty() }?.sum()

    fun kwReading(visit: Visit): Double? {
        val rated = ratedKw(visit)
        // The same 1.5× ceiling as loadOk, but 0 is allowed.
        return kwRaw(visit)?.takeIf { it >= 0.0 && (rated == null || it <= rated * 1.5) }
    }

    private fun kwRaw(visit: Visit): Double? {
        val p = visit.parameters
        kw(p["output_kw"])?.let { return it }
        kw(p["m213"])?.let { return it }
        if (visit.unit.parameterLayout == "toshiba-1600") {
            kw(p["m206"], watts = true)?.let { return it }
        }
        phaseSum(p, "out_kw") { kw(it) }?.let { return it }
        phaseSum(p, "load_kw") { kw(it) }?.let { return it }
        kw(p["p_total_kw_a"])?.let { return it }
        phaseSum(p, "outlet_kw") { kw(it) }?.let { return it }
        return null
    }

    private fun kvaReading(visit: Visit): Double? {
        val p = visit.parameters
        if (visit.unit.parameterLayout == "toshiba-1600") {
            kva(p["m207"], va = true)?.let { return it }
        }
        phaseSum(p, "out_kva") { plain(it) ?: kva(it) }?.let { return it }
        phaseSum(p, "load_kva") { plain(it) ?: kva(it) }?.let { return it }
        kva(p["p_total_kva_a"])?.let { return it }
        phaseSum(p, "outlet_kva") { kva(it) }?.let { return it }
        // A load field that states its value in kVA.
        val pct = p["out_load_percent_a"]?.takeIf { it.contains("kva", true) }
            ?: return null
        return kva(pct)
    }

    /** The first power factor read between 0.5 and 1 (percentages accepted), else [DEFAULT_PF]. */
    fun powerFactor(p: Map<String, String>): Double {
        for (k in listOf("out_pf_b", "out_pf_a", "pf", "m236", "pf_a", "out_pf_m1_a")) {
            val raw = num(p[k]) ?: continue
            // 95 is read as 0.95. Values outside 0.5 to 1 move on to the next field.
            val v = if (raw > 1.0 && raw <= 100.0) raw / 100.0 else raw
            if (v in 0.5..1.0) return v
        }
        return DEFAULT_PF
    }

    /**
     * kW from output amps and volts: phase amps times line-to-neutral volts times power factor.
     * Line-to-line volts, or a voltage high enough to be line-to-line, are divided by root three.
     * A single current with three-phase volts is not used.
     */
    fun ampsKw(visit: Visit): Double? {
        val p = visit.parameters
        val sets = if (visit.unit.parameterLayout == "toshiba-4400") listOf(toshiba4400Amps) else ampSets
        for (set in sets) {
            // Amps must be above 0 and below 5000.
            var amps = set.amps.mapNotNull { k -> plain(p[k])?.takeIf { it > 0 && it < 5000 } }
            // A single output_amps value is used only for the current_a set.
            if (amps.isEmpty() && set.amps.first() == "current_a") {
                amps = listOfNotNull(plain(p["output_amps"])?.takeIf { it > 0 && it < 5000 })
            }
            if (amps.isEmpty()) continue
            val lineToNeutral = ampsKwVolts(p, set.vln)
            val lineToLine = ampsKwVolts(p, set.vll)
            val anyVolts = ampsKwVolts(p, set.vAny)
            val (volts, threePhase) = when {
                lineToNeutral != null -> lineToNeutral to (lineToLine != null || amps.size > 1)
                lineToLine != null -> (lineToLine / sqrt(3.0)) to true
                // Unlabelled volts of 380 or more, or of 190 or more with several currents, are
                // line-to-line. For example, 208 V gives about 120 V line-to-neutral.
                anyVolts != null && (anyVolts >= 380 || amps.size > 1 && anyVolts >= 190) ->
                    (anyVolts / sqrt(3.0)) to true
                anyVolts != null -> anyVolts to (amps.size > 1)
                else -> null to null
            }
            if (volts == null) continue
            // A single current with three-phase volts cannot be summed across phases, so the next
            // set is tried.
            if (threePhase == true && amps.size == 1) continue
            // Example: three phases of 100 A at 230 V and power factor 0.9 give 62.1 kW.
            return amps.sum() * volts * powerFactor(p) / 1000.0
        }
        return null
    }

    private class AmpSet(
        val amps: List<String>,
        val vln: List<String>,
        val vll: List<String>,
        val vAny: List<String>,
    )

    /** Amp fields with their line-to-neutral, line-to-line and unspecified volt fields. */
    private val ampSets = listOf(
        AmpSet(phaseKeys("out_amps"), phaseKeys("out_vln"), phaseKeys("out_vll"), phaseKeys("out_v")),
        AmpSet(phaseKeys("load_amps"), phaseKeys("load_vln"), phaseKeys("load_vll"), emptyList()),
        AmpSet(listOf("current_a", "current_b", "current_c"), emptyList(), listOf("output_ab", "output_bc", "output_ca"), listOf("output_volts")),
    )

    /** The 4400's output amps with its line-to-neutral and line-to-line volts. */
    private val toshiba4400Amps = AmpSet(
        amps = listOf("m207", "m208", "m209"),
        vln = listOf("m204", "m205", "m206"),
        vll = listOf("m201", "m202", "m203"),
        vAny = emptyList(),
    )

    /** The average of the volt fields between 90 and 700 V. */
    private fun ampsKwVolts(p: Map<String, String>, ids: List<String>): Double? =
        ids.mapNotNull { plain(p[it])?.takeIf { v -> v in 90.0..700.0 } }.takeIf { it.isNotEmpty() }?.average()

    /**
     * kW from a load percentage: a real-power percentage times rated kW, else an apparent-power
     * percentage times rated kVA and the power factor.
     */
    fun percentKw(visit: Visit): Double? {
        val p = visit.parameters
        val realPct = pct(p["output_load_percent"])
            ?: pct(p["m228"])
            ?: (if (visit.unit.parameterLayout == "toshiba-1600") pct(p["m209"]) else null)
            ?: avgOf(p, phaseKeys("load_p_pct")) { pct(it) }
            ?: pct(p["load_kw_pct_a"])
            ?: pct(p["load_pct_b"])
            ?: avgOf(p, phaseKeys("out_load_percent")) { pct(it) }
        val apparentPct = avgOf(p, phaseKeys("out_i_pct")) { pct(it) }
            ?: avgOf(p, phaseKeys("load_i_pct")) { pct(it) }
            ?: pct(p["load_kva_pct_a"])
            ?: avgOf(p, listOf("current_a_percent", "current_b_percent", "current_c_percent")) { pct(it) }
            ?: (if (visit.unit.parameterLayout == "toshiba-4400") avgOf(p, listOf("m224", "m225", "m226")) { pct(it) } else null)
        // A real-power percentage wins only when rated kW is known. Otherwise the apparent
        // percentage is tried.
        realPct?.let { pctVal -> ratedKw(visit)?.let { return pctVal * it / 100.0 } }
        apparentPct?.let { pctVal -> ratedKva(visit)?.let { return pctVal * it / 100.0 * powerFactor(p) } }
        return null
    }

    /** Rated output kW: the unit record, the 4400's rating field, else rated kVA × 0.9. */
    fun ratedKw(visit: Visit): Double? {
        visit.unit.kw?.takeIf { it > 0 }?.let { return it }
        if (visit.unit.parameterLayout == "toshiba-4400") {
            kw(visit.parameters["m245"], watts = true)?.takeIf { it > 0 }?.let { return it }
        }
        // Rated kVA times 0.9, the same as DEFAULT_PF.
        return ratedKva(visit)?.times(0.9)
    }

    /** Rated kVA: the unit record, the rated kVA field, or the 4400's rating field. */
    fun ratedKva(visit: Visit): Double? {
        visit.unit.kva?.takeIf { it > 0 }?.let { return it }
        kva(visit.parameters["rated_kva_b"])?.takeIf { it > 0 }?.let { return it }
        if (visit.unit.parameterLayout == "toshiba-4400") {
            kva(visit.parameters["m246"])?.takeIf { it > 0 }?.let { return it }
        }
        return null
    }

    /** What keeps an estimate from being calculated, as hints for the technician. */
    fun missing(
        visit: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        history: List<Visit>? = null,
    ): List<String> = buildList {
        // With history given, values carried over from an earlier visit do not count.
        val clean = if (history == null) visit else withoutCarried(visit, history)
        val l = load(clean)
        if (l == null) add("today's output amps or kW (Readings tab)")
        else if (l.kw <= 0.0) add("a load above 0 kW (today's reads 0, Readings tab)")
        // Counted on the visit as given, so carried battery counts still count.
        if (jarCount(visit) == null) add("the number of batteries (Visit tab)")
        val r = BatteryModels.rating(visit.unit.battery.model, profile)
        val rated = r?.wattsPerCellAt15Min != null || (r?.discharge?.size ?: 0) >= 2 ||
            ampHours(visit, profile) != null
        if (!rated && referenceMilliOhm(visit) == null) {
            add("the battery model (Visit tab)")
        }
    }
}
