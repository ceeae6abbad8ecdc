/*
 * Builds the battery outlook for lithium-ion units. Instead of impedance trends, it dates the end
 * of a design life from the install date or date code, and it checks the manufacturer's
 * state-of-health values per string. forecast builds a customer sentence and a list of factor
 * lines step by step, adds the battery management system report and checklist findings, and
 * returns them in a BatteryForecast.Forecast with a plan date. The helpers detect impedance
 * readings, clear reference impedance lines, and filter, sort and word the state-of-health values.
 * Order in forecast matters: the replacement choice reads both the state-of-health shortfall and
 * the design-life end worked out before it.
 */
package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Battery outlook for lithium-ion units: a design life clock and the manufacturer's state of health
 * take the place of the lead-acid impedance lines.
 */
internal object LithiumOutlook {

    /** Default lithium-ion design life, years. */
    const val DEFAULT_DESIGN_LIFE_YEARS = 15.0

    /** Below this state of health on a string, replacement is due now. */
    const val SOH_REPLACE_PERCENT = 70.0

    private val month: DateTimeFormatter = DateTimeFormatter.ofPattern("", Locale.US)

    /** True when a string below tester bank 100 carries an impedance reading on any jar. */
    fun impedanceRead(strings: List<StringTest>): Boolean =
        strings.any { s -> s.testerBank < 100 && s.jars.any { it.impedanceMilliOhm > 0 } }

    /**
     * Clears the lead-acid reference impedance line from each string; lithium modules have no such
     * line, so none is compared against.
     */
    fun withoutLines(strings: List<StringTest>): List<StringTest> = strings.map { s ->
        if (s.referenceImpedanceMilliOhm > 0) s.copy(referenceImpedanceMilliOhm = 0.0) else s
    }

    /** State-of-health values between 0 and 100, sorted by string label. */
    fun stateOfHealth(visit: Visit): List<Pair<String, Double>> =
        visit.stateOfHealth.filter { it.value in 0.0..100.0 }.toList().sortedBy { it.first }

    /** Wording for the state-of-health values, one per string. */
    fun sohWords(soh: List<Pair<String, Double>>): String = soh.joinToString(", ") { (l, pct) ->
        val tag = if (l.isBlank()) "" else "String $l "
        "$tag${"".format(Locale.US, pct)}"
    }

    /**
     * Builds the result in order: date, state of health, monitor report, replacement choice, then
     * findings. The sentence and the factor list grow together, and the factor list always opens
     * with the same three chemistry lines.
     */
    fun forecast(
        visit: Visit,
        history: List<Visit>,
        today: LocalDate,
        profile: AssessmentProfile,
        chemistry: ChemistryDecision,
    ): BatteryForecast.Forecast {
        val battery = visit.unit.battery
        val factors = mutableListOf<String>()
        // The design life comes from the assessment profile, so the date of each office's clock
        // follows its own setting.
        val life = profile.lithiumDesignLifeYears
        val lifeWord = BatteryForecast.lifeWord(life)

        factors += "Battery chemistry: ${chemistry.label}; ${chemistry.reason}"
        factors += "Lithium-ion batteries: the lead-acid impedance lines, level table, impedance trend, heat rule and lead-acid age clock do not apply; write no lead-acid (VRLA) battery advice"
        factors += "No impedance trend is kept for lithium-ion modules; they are checked with the manufacturer's tool"

        // The install date is preferred, and the date code is used only when the install date does
        // not parse.
        val installedRaw = BatteryForecast.parseDate(battery.installedOn) ?: BatteryForecast.parseDate(battery.dateCode)
        // Accepts only dates not after today and strictly later than forty years back, so a date
        // exactly forty years old is rejected.
        val installed = installedRaw?.takeIf { !it.isAfter(today) && it.isAfter(today.minusYears(40)) }
        // A date that parsed but fell outside the range is noted here and then treated everywhere
        // below as no date at all.
        if (installedRaw != null && installed == null) factors += "Battery date on file (${installedRaw.format(month)}) is in the future or decades back: not used; check it"
        // The life in years becomes whole months, rounded; for example, 7.5 years gives 90 months
        // added to the install date, and 7.46 gives 89.52, which rounds to 90.
        val lifeEnd = installed?.plusMonths((life * 12).roundToInt().toLong())
        // Age uses 365.25 days per year to allow for leap years; for example, 730 days gives about
        // 2.0 years.
        val ageNow = installed?.let { ChronoUnit.DAYS.between(it, today) / 365.25 }
        lateinit var sentence: String
        // All three values are null together, and testing each one lets the else branch use them
        // as non-null.
        if (installed == null || lifeEnd == null || ageNow == null) {
            sentence = "${chemistry.label} batteries, designed for about ${BatteryForecast.yearsWord(life)}; no battery date is on file, so the end of the design life is not dated yet."
            factors += "Lithium-ion design life ${num(life)} years (office profile); no install date or date code on file, so it cannot be dated"
        } else {
            sentence = "${chemistry.label} batteries, designed for about ${BatteryForecast.yearsWord(life)}: installed ${installed.format(month)}, ${BatteryForecast.ageWords(ageNow)}; the design life runs to ${lifeEnd.format(month)}."
            factors += "Lithium-ion design life %s years (office profile), counted from %s: runs out %s; battery age %.1f years".format(Locale.US, num(life), installed.format(month), lifeEnd.format(month), ageNow)
        }

        val soh = stateOfHealth(visit)
        // The limit is strict: 69.9 counts as weak, and 70.0 does not.
        val weak = soh.filter { it.second < SOH_REPLACE_PERCENT }
        if (soh.isNotEmpty()) {
            sentence += " State of health from the manufacturer's tool: ${sohWords(soh)}."
            factors += "State of health (manufacturer's tool): ${sohWords(soh)}; under ${num(SOH_REPLACE_PERCENT)}% on a string makes replacement due now"
        } else {
            factors += "No state of health typed from the manufacturer's tool on this visit"
        }

        // Report from the battery management system, when the test was read from the monitor.
        val test = visit.batteryTest
        // Only a test read from the monitor that carries a result or notes adds a report.
        if (test.method == "monitor" && (test.result.isNotBlank() || test.notes.isNotBlank())) {
            // The result is matched without regard to case, and any other value becomes blank, so
            // it is dropped from the joined wording.
            val said = when (test.result.lowercase(Locale.US)) {
                "pass" -> "no fault"
                "fail" -> "a fault"
                else -> ""
            }
            val notes = test.notes.trim().trimEnd(*charArrayOf())
            sentence += " The battery management system reported ${listOf(said, notes).filter { it.isNotBlank() }.joinToString(": ")}."
            // The factor line keeps the raw result text rather than the translated wording.
            factors += "Battery management system: ${listOf(test.result, notes).filter { it.isNotBlank() }.joinToString(", ")}"
        }

        // Weak state of health sets the plan date to today. Otherwise it is the design-life end,
        // which may already be past or null.
        val issue: LocalDate? = if (weak.isNotEmpty()) today else lifeEnd
        // State of health is checked first, so a weak string wins over a passed design life. With
        // no weak string and no date, no replacement wording is added.
        when {
            weak.isNotEmpty() -> {
                sentence += " Replacement is due now: the state of health is under ${num(SOH_REPLACE_PERCENT)}% on ${weak.joinToString(", ") { l -> if (l.first.isBlank()) "the batteries" else "String ${l.first}" }}."
                factors += "Replacement due now: state of health under ${num(SOH_REPLACE_PERCENT)}%"
            }
            // A life end that falls on today counts as due now.
            lifeEnd != null && !lifeEnd.isAfter(today) -> {
                sentence += " Replacement is due now: the batteries are past their $lifeWord design life."
                factors += "Replacement due now: past the $lifeWord design life"
            }
            lifeEnd != null -> {
                sentence += " Budget by ${quarter(lifeEnd)}, from the $lifeWord design life."
                factors += "Budget by ${quarter(lifeEnd)} is the end of the design life, not a projection from readings"
            }
        }

        // With field data on this visit, its own findings are used; otherwise the latest findings
        // from the history stand in.
        val findings = if (VisitFactory.hasFieldData(visit)) BatteryForecast.physicalFindings(visit)
        else BatteryForecast.latestPhysicalFindings(history)
        if (findings.isNotEmpty()) {
            // Adds a space only when one is needed before the findings text is joined on.
            if (sentence.isNotEmpty() && !sentence.endsWith(" ")) sentence += " "
            sentence += "Findings from the checklist: ${findings.joinToString("; ") { it.text.trimEnd(*charArrayOf()) }}."
            findings.forEach { factors += "Physical finding: ${it.text}" }
        }

        // planClock is NONE only when there is no plan date, which means no weak string and no
        // dated design life.
        return BatteryForecast.Forecast(
            text = sentence.trim(),
            facts = factors,
            planBy = issue,
            emptyList(),
            installed = installed,
            ageBasedEnd = lifeEnd,
            findings = findings,
            planClock = if (issue == null) BatteryForecast.PlanClock.NONE else BatteryForecast.PlanClock.AGE,
            serviceLifeYears = life,
            chemistry = chemistry,
            stateOfHealth = soh,
            sohDue = weak.isNotEmpty(),
        )
    }

    /**
     * Maps the month to its quarter; for example, month 8 gives (7 / 3) + 1 = 3, so the result is
     * Q3 followed by the year.
     */
    private fun quarter(d: LocalDate): String {
        val ym = YearMonth.from(d)
        return "Q${((ym.monthValue - 1) / 3) + 1} ${ym.year}"
    }

    /**
     * Values within 0.05 of a whole number print as that integer; for example, 14.97 prints as 15,
     * while 7.5 goes to the other branch.
     */
    private fun num(x: Double): String =
        if (abs(x - x.roundToInt()) < 0.05) "${x.roundToInt()}" else "".format(Locale.US, x)

    const val NO_TREND_LINE =
        "Lithium-ion modules are checked with the manufacturer's tool; no impedance trend is kept."
}
