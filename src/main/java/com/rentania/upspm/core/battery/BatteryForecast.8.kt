package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/*
 * BatteryForecast words a UPS battery set's replacement forecast: the advice lines for a visit and the forecast paragraph for the
 * report.
 */
object BatteryForecast {

    /**
     * What set a forecast's plan date. LEVEL and TREND come from the readings, AGE from the set's age, and NONE means the plan
     * has no date in it.
     */
    enum class PlanClock { LEVEL, TREND, AGE, NONE }

    /**
     * The advice lines for a forecast, one plain-English sentence each. [alreadyReplacing] says the set is already being replaced,
     * so neither the failed batteries nor a plan date are named again.
     */
    fun advice(f: Forecast, today: LocalDate, alreadyReplacing: Boolean): List<String> = buildList {
        val plan = f.planBy
        // A plan on or before today means the whole set is due, so the rest-of-set clause would be
        // wrong.
        if (f.replaceNow.isNotEmpty() && !alreadyReplacing) {
            val which = if (f.replaceNow.size == 1) "the one failed battery" else "the ${f.replaceNow.size} failed batteries"
            add(
                if (plan != null && !plan.isAfter(today)) {
                    "Replace $which now."
                } else {
                    "Replace $which now; the rest of the set is not at end of life on today's readings."
                }
            )
        }
        // A set being replaced with no failed battery left to name has no plan date to give.
        val setReplacing = alreadyReplacing && f.replaceNow.isEmpty()
        if (f.lithium) {
            if (plan != null && !setReplacing) {
                val ym = YearMonth.from(plan)
                // Months 1-3 map to Q1; November gives (11 - 1) / 3 + 1 = 4, so Q4.
                val quarter = "Q${(ym.monthValue - 1) / 3 + 1} ${ym.year}"
                when {
                    // This branch is checked before the date bands, so a state of health under 70%
                    // outranks the past-design-life wording.
                    f.sohDue ->
                        add(
                            "Plan the battery replacement now; the state of health from the manufacturer's tool is under " +
                                "70% on at least one string."
                        )
                    plan <= today -> add("Plan the battery replacement now; the lithium-ion batteries are past their design life.")
                    !plan.isAfter(today.plusMonths(12)) ->
                        add("Budget for a battery replacement by $quarter, when the lithium-ion batteries reach the end of their design life.")
                }
            }
        } else {
            if (plan != null && !setReplacing) {
                val ym = YearMonth.from(plan)
                val quarter = "Q${(ym.monthValue - 1) / 3 + 1} ${ym.year}"
                when {
                    // The bands run: passed, within 6 months, within 12 months. A plan further out
                    // adds no line.
                    plan <= today -> add("Plan the battery replacement now; the outlook's planning date for the set has passed.")
                    !plan.isAfter(today.plusMonths(6)) ->
                        add("Plan the battery replacement for $quarter; the set is likely to reach the replacement line or be replaced by then.")
                    !plan.isAfter(today.plusMonths(12)) ->
                        add(
                            "Budget for a battery replacement by $quarter; the set is likely to reach the replacement line or be " +
                                "replaced within the year."
                        )
                }
            }
            // A thermal runaway precursor outranks the plain hot-battery line.
            val runaway = f.facts.any { it.startsWith("Thermal runaway precursor") }
            if (runaway) {
                add(
                    "Have the float current and the charger voltage checked before the next visit; the batteries are " +
                        "running warmer than the room on float, which is the first sign of thermal runaway."
                )
            } else {
                val hot = f.facts.any { it.startsWith("Battery temperature") && it.contains("no room temperature") }
                if (hot) add("Check the battery room temperature and the float current; the batteries are hot for a VRLA set on float.")
            }
            // This line is independent of the runaway and hot lines and can appear alongside
            // either.
            val rule = f.facts.any { it.startsWith("Battery temperature") && it.contains(" C rule") }
            if (rule) {
                add(
                    String.format(
                        Locale.US,
                        "Bring the battery room temperature down toward 25 °C if it runs as warm as this visit's reading; every %.1f °C above it halves the batteries' remaining life.",
                        8.3
                    )
                )
            }
        }
    }

    /**
     * The forecast text as one paragraph for the report: the state-of-health sentences first, the sentences the report states
     * elsewhere dropped, and the rest reworded for the page.
     *
     * [replaceFactor] is the multiple of the replacement line at or above which the highest-battery sentence is dropped. [basis]
     * is the wording of what the plan date rests on. [today] and [allOver] (every battery is over the line) decide how the
     * installed-age sentence is put.
     */
    fun reportText(
        f: Forecast,
        replaceFactor: Double = 1.5,
        basis: String? = null,
        today: LocalDate? = null,
        allOver: Boolean = false,
    ): String {
        // The lookbehind splits after '.', '!' or '?' and keeps the mark on its sentence, so later
        // patterns can anchor on a sentence's end.
        val sentences = f.text.trim().split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        // State-of-health sentences move to the front; both halves keep their original order.
        val parts = (sentences.filter { it.startsWith("State of health") } + sentences.filterNot { it.startsWith("State of health") })
        // Whether the text carries an installed-age sentence with a due date.
        val aged = parts.any { it.startsWith("Installed ") && it.contains(" due around ") }
        val plan = f.planBy
        // The plan date comes from today's readings rather than from age.
        val readings = !f.lithium && today != null && plan != null &&
            (f.planClock == PlanClock.LEVEL || f.planClock == PlanClock.TREND)
        var ageDateDropped = false

        // Rewords the installed-age sentence: when today's readings bring the plan ahead of the age date, says so, and drops the
        // sentence when the plan is due now and every battery is already over the line.
        fun ageSentence(s: String): String? {
            // Text that doesn't have this shape is returned unchanged. Group 2 keeps whatever
            // follows the life length, up to the final period.
            val due = Regex(" due around (\\p{L}+ \\d{4}) on a [\\d.]+-year life(.*)\\.$").find(s) ?: return s
            // A month that won't parse as "MMMM yyyy" gives null, which leaves the sentence to the
            // age-basis branch below.
            val ageDue = runCatching {
                YearMonth.parse(due.groupValues[1], DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))
            }.getOrNull()
            // When readings is true, plan and today are both non-null, so the !! below cannot
            // fail.
            if (readings && ageDue != null && YearMonth.from(plan).isBefore(ageDue)) {
                val now = !plan!!.isAfter(today)
                // A plan that is due now with every battery over the line means the sentence is
                // dropped. The empty-body fallback relies on this flag.
                if (now && allOver) {
                    ageDateDropped = true
                    return null
                }
                val at = if (now) "now" else YearMonth.from(plan).let { "Q${(it.monthValue - 1) / 3 + 1} ${it.year}" }
                return "By age alone the set would be due around ${due.groupValues[1]}${due.groupValues[2]}; " +
                    "today's readings bring it forward to $at."
            }
            // With an age basis, only the "on a N-year life" phrase is removed and the rest of the
            // sentence stays.
            return if (basis?.startsWith("from age") == true) Regex(" on a [\\d.]+-year life").replace(s, "") else s
        }

        val body = parts.mapNotNull { s ->
            when {
                Regex("^\\d+ of \\d+ (batteries|readings) (is|are) over the (replacement|warning) line").containsMatchIn(s) -> null
                Regex("^Replace .+ now: ").containsMatchIn(s) || s.startsWith("Also over the replacement line: ") -> null
                // Only a ratio written with a decimal point matches. With the default 1.5, "1.62
                // times" is dropped, while "1.48 times" or a whole "2 times" is kept.
                Regex("^The highest (battery|reading), .*?, (\\d+\\.\\d+) times").find(s)?.groupValues?.get(2)
                    ?.toDoubleOrNull()?.let { it >= replaceFactor } == true -> null
                s.startsWith("Next highest: ") -> "Highest of the rest: " + s.removePrefix("Next highest: ")
                s.startsWith("Replacement is due now: ") -> {
                    val reason = s.removePrefix("Replacement is due now: ").trim()
                    // Reasons that the installed-age sentence or the basis already state are dropped.
                    when {
                        reason.startsWith("the highest battery is over the replacement line") -> null
                        // The past-design-life reason repeats the age sentence or an age basis, so
                        // it is dropped when either is present.
                        reason.startsWith("the batteries are past their") && (aged || basis?.startsWith("from age") == true) -> null
                        reason.startsWith("the batteries are past their") && basis?.contains("design life") == true -> null
                        reason.startsWith("the state of health is under") && basis?.startsWith("state of health under") == true -> null
                        reason.startsWith("the impedance trend") && basis?.startsWith("from the impedance trend") == true -> null
                        else -> reason.replaceFirstChar { it.uppercase() }
                    }
                }
                s.startsWith("Installed ") && s.contains(" due around ") -> ageSentence(s)
                s.startsWith("State of health from the manufacturer's tool: ") ->
                    "State of health: " + s.removePrefix("State of health from the manufacturer's tool: ")
                else -> {
                    // Drops the install date from the design-life sentence and keeps the comparison.
                    val m = Regex("^(.+?) batteries, designed for about (.+?): installed [^,]+, (.+? old); the design life runs to (.+)$").find(s)
                    // Group 1 stops before " batteries", so that word is dropped along with the
                    // install date.
                    if (m != null) "${m.groupValues[1]}, designed for about ${m.groupValues[2]}; ${m.groupValues[3]}, the design life runs to ${m.groupValues[4]}"
                    else s
                }
            }
        }.joinToString(" ")
        // The new-set line is used only when every sentence was dropped and the age sentence was
        // one of them; otherwise an empty body stays empty.
        return body.ifBlank { if (ageDateDropped) "The new set starts its own outlook at its first test." else "" }
    }

    /** Whole years, at least one, with the unit: "1 year", "3 years". */
    fun yearsWord(years: Double): String {
        // roundToInt rounds halves up, so 2.5 gives "3 years"; 0.3 rounds to 0 and is raised to "1
        // year".
        val y = years.roundToInt().coerceAtLeast(1)
        return "$y year" + (if (y == 1) "" else "s")
    }

    /** A life length as an adjective: "5-year", "7.5-year". */
    fun lifeWord(years: Double): String {
        return num(years) + "-year"
    }

    /** Two decimals, with one trailing zero dropped. */
    private fun edge(x: Double): String {
        return String.format(Locale.US, "%.2f", x).let { if (it.endsWith("0")) it.dropLast(1) else it }
    }

    /** A whole number when within 0.05 of one, otherwise one decimal. */
    private fun num(years: Double): String {
        // 4.96 is within 0.05 of 5 and gives "5"; 4.94 gives "4.9"; 7.5 gives "7.5".
        return if (abs(years - years.roundToInt()) < 0.05) {
            years.roundToInt().toString()
        } else {
            String.format(Locale.US, "%.1f", years)
        }
    }
}
