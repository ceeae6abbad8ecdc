package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.UpsUnit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object BatteryForecast {
    const val DEFAULT_LIFE_YEARS = 5.0
    const val DIP_NOTE = "One reading dipped (temperature, probe contact or cleaned connections are common causes); the trend holds."
    const val DIP_TOLERANCE = 0.005
    const val HORIZON_YEARS = 10.0
    const val INSTALL_NEAR_DAYS = 62L
    const val LONE_MEDIAN_MAX = 1.25
    const val MADE_GRACE_YEARS = 5
    const val MIN_GROWTH = 0.01
    const val MIN_HEAT_FACTOR = 0.4
    const val MIN_SLOPE = 0.02
    const val MIN_SLOPE_FRACTION = 0.005
    const val MIN_SPAN_YEARS = 0.5
    /**
     * Full names come before their abbreviations and "sept" before "sep" so the longest name wins;
     * the lookahead stops "may" matching inside "maybe".
     */
    private const val MONTH_NAME = "(january|february|march|april|may|june|july|august|september|october|november|december|jan|feb|mar|apr|jun|jul|aug|sept|sep|oct|nov|dec)\\.?(?![a-z])"
    const val NEW_SET_DROP = 0.15
    const val NEW_SET_LANDS = 1.05
    const val NEW_SET_NEAR_REF = 1.1
    const val NEW_SET_UNDER = 0.05
    const val REFERENCE_CHANGE = 0.15
    const val RUNAWAY_GAP_C = 5.0
    const val SECOND_FAILURE_AGE_YEARS = 3.0
    const val SETTLE_MONTHS = 6
    const val SET_DROP = 0.2
    const val STEADY_MOVE = 0.05
    const val SWAP_DROP = 0.2
    const val SWAP_FRESH = 0.05
    const val SWAP_MAX = 2
    const val SWAP_NEAR_MEDIAN = 1.1
    const val SWAP_NEAR_OLD = 0.1
    const val SWAP_RENUMBER_NEAR = 0.2
    const val SWAP_RENUMBER_RISE = 0.1
    const val TEMP_DOUBLING_C = 8.3
    const val TEMP_REFERENCE_C = 25.0
    const val YOUNG_SET_YEARS = 2.0

    val PHYSICAL_ITEMS = listOf("batt_condition", "terminal_corrosion", "ground_fault", "batt_connections", "rack")
    private val PROBLEM_ITEMS = setOf("batt_condition", "terminal_corrosion", "ground_fault")
    private val CLEAN_WORDS = setOf(
        "no", "none", "nothing", "non", "not",
        "n/a", "na", "ok", "okay", "good", "great", "excellent", "fine", "normal", "nominal", "typical", "yes",
        "tight", "torqued", "clean", "secure", "new", "modular", "sealed", "acceptable", "fair", "pass", "passes",
        "passed", "inaccessible", "integrity", "condition", "conditions", "like", "visually", "all", "connections",
        "connection", "modules", "module", "and", "or", "but", "the", "a", "an", "is", "are", "was", "were", "of",
        "on", "in", "at", "to", "with", "this", "visit", "pm", "today", "since", "last", "now", "currently",
        "right", "only", "as", "noted", "seen", "found", "evident", "present", "active", "visible", "observed",
        "noticed", "issues", "issue", "signs", "sign", "sigs", "applicable", "opened", "inspected", "checked",
        "accessible", "access", "limited", "operation", "online", "system", "while", "cannot", "can't", "unable",
        "able", "check", "inspect", "remove", "covers", "cover", "batteries", "battery", "batts", "installed",
        "install", "replaced", "string", "strings", "look", "looks", "looked", "cabinet", "cabinets", "rack",
        "racks", "trays", "internal",
    )
    private val NEGATORS = setOf("no", "none", "nothing", "non", "not", "normal", "typical", "nominal")
    private val POSITIVES = setOf(
        "good", "ok", "okay", "great", "excellent",
        "fine", "normal", "nominal", "tight", "torqued", "clean", "secure", "acceptable", "fair", "pass", "passes",
        "passed",
    )
    private val INTENSIFIERS = setOf("so", "very", "too", "really", "quite", "that", "fully", "completely", "all", "always")
    private val ZERO = Regex("0+(\\.0+)?(v|vdc|a|volts?)?")
    private val CLAUSE_BREAK = Regex("[,.;:()\\[\\]]|\\s[-\u2013\u2014]\\s|\\s(?:and|but|&)\\s")
    private val WORD_BREAK = Regex("[^\\p{L}\\p{N}/']+")
    private val month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
    private val MONTH_NUMBER = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /**
     * With a reference of 200 the minimum slope is 1.0.
     */
    fun minSlope(reference: Double): Double = MIN_SLOPE_FRACTION * reference

    /**
     * Any count of 1 or less, zero included, gives the singular note.
     */
    fun dipNote(n: Int): String =
        if (n <= 1) DIP_NOTE
        else "$n readings dipped (temperature, probe contact or cleaned connections are common causes); the trend holds."

    /** Two-digit years below 50 are read as 20xx, the rest as 19xx. */
    private fun fullYear(y: String): Int = y.toInt().let {
        if (y.length <= 2) (if (it < 50) it + 2000 else it + 1900) else it
    }

    /**
     * Every date written in [s], tried pattern by pattern; text already taken by an earlier
     * pattern is not read again. Without [keepDay] each date is moved to the first of its month.
     */
    fun namedDates(s: String, keepDay: Boolean = false): List<NamedDate> {
        val out = ArrayList<NamedDate>()
        val used = ArrayList<IntRange>()

        // Ranges are inclusive, so ranges that share even one character count as overlapping.
        fun free(r: IntRange): Boolean = used.none { r.first <= it.last && it.first <= r.last }

        fun add(r: IntRange, y: Int, m: Int, d: Int = 1) {
            if (free(r) && y in 1900 until 2100) {
                // Without keepDay the day is forced to 1 before LocalDate checks it, so
                // "2/30/2021" still gives February 2021; with keepDay that text gives no date. A
                // failed date leaves its text unclaimed for later patterns.
                val date = runCatching { LocalDate.of(y, m, if (keepDay) d else 1) }.getOrNull() ?: return
                out += NamedDate(date, false)
                used += r
            }
        }

        // Only the first three letters are looked up, so "sept" and "september" both give 9.
        fun monthOf(name: String): Int = MONTH_NUMBER.indexOf(name.lowercase().take(3)) + 1

        // The order of the patterns below matters: each claims its text first, and the bare-year
        // pattern runs last so the year inside a full date is not read again as year-only. Here
        // "3/15/2021" gives March 15, 2021 and "3/21" gives March 2021.
        Regex("(?<!\\d)(?<!\\d/)(\\d{1,2})/(?:(\\d{1,2})/)?\\s?(\\d{4}|\\d{2})(?![\\d/])").findAll(s).forEach { m ->
            add(m.range, fullYear(m.groupValues[3]), m.groupValues[1].toInt(), m.groupValues[2].toIntOrNull() ?: 1)
        }
        Regex("(?i)(?<![a-z])$MONTH_NAME\\s+(\\d{1,2}),?\\s+((?:19|20)\\d{2})(?!\\d)").findAll(s).forEach { m ->
            add(m.range, m.groupValues[3].toInt(), monthOf(m.groupValues[1]), m.groupValues[2].toInt())
        }
        Regex("(?i)(?<![a-z])$MONTH_NAME[\\s,/-]*'?(\\d{4}|\\d{2})(?!\\d)").findAll(s).forEach { m ->
            add(m.range, fullYear(m.groupValues[2]), monthOf(m.groupValues[1]))
        }
        // The lookbehind keeps "MM-YYYY" from matching the tail of a longer date such as
        // "2021-03-2021".
        Regex("(?<![\\d/.-])(\\d{2})[-.]((?:19|20)\\d{2})(?![\\d/])").findAll(s).forEach { m ->
            add(m.range, m.groupValues[2].toInt(), m.groupValues[1].toInt())
        }
        // "Installed 03 2021" and the like: only the month and year are marked as used
        Regex("(?i)(?<![a-z])ins[a-z]*\\.?:?\\s*(\\d{1,2})[-.\\s]\\s*((?:19|20)\\d{2})(?![\\d/])").findAll(s).forEach { m ->
            add(IntRange(m.groups[1]!!.range.first, m.range.last), m.groupValues[2].toInt(), m.groupValues[1].toInt())
        }
        Regex("(?<!\\d)((?:19|20)\\d{2})/(\\d{1,2})(?![\\d/])").findAll(s).forEach { m ->
            add(m.range, m.groupValues[1].toInt(), m.groupValues[2].toInt())
        }
        Regex("(?<!\\d)((?:19|20)\\d{2})-(\\d{2})(?:-(\\d{2}))?(?!\\d)").findAll(s).forEach { m ->
            if (m.groupValues[2].toInt() in 1..12) {
                add(m.range, m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toIntOrNull() ?: 1)
            }
        }
        // Only a whole field of exactly six digits, such as "032021", is read as month and year.
        Regex("^\\s*(\\d{2})((?:19|20)\\d{2})\\s*$").find(s)?.let { m ->
            add(m.range, m.groupValues[2].toInt(), m.groupValues[1].toInt())
        }
        // day of year: "123/2021"
        Regex("(?<![\\d/])(\\d{3})/((?:19|20)\\d{2})(?![\\d/])").findAll(s).forEach { m ->
            val day = m.groupValues[1].toInt()
            // Day 366 is excluded so ofYearDay never throws on a non-leap year; leap-year day 366
            // is skipped as well.
            if (free(m.range) && day in 1 until 366) {
                val date = LocalDate.ofYearDay(m.groupValues[2].toInt(), day)
                out += NamedDate(if (keepDay) date else date.withDayOfMonth(1), false)
                used += m.range
            }
        }
        // a bare year is kept as January 1st and flagged as year-only
        Regex("(?<!\\d)((?:19|20)\\d{2})(?!\\d)").findAll(s).forEach { m ->
            if (free(m.range)) {
                out += NamedDate(LocalDate.of(m.groupValues[1].toInt(), 1, 1), true)
                used += m.range
            }
        }
        return out
    }

    /**
     * The earliest date found with its day kept; null when the text has no date.
     */
    fun parseDate(s: String): LocalDate? = namedDates(s, true).minOfOrNull { it.ageFrom } as LocalDate?

    fun batteryDates(s: String): List<LocalDate> = namedDates(s).map { it.date }

    fun installDates(unit: UpsUnit, today: LocalDate, maxYears: Long = 30L): InstallDates {
        // The earliest manufacture date not after today, or null when there is none.
        val made = namedDates(unit.manufacturedOn).filter { !it.date.isAfter(today) }.minByOrNull { it.date }
        val fromHeader = namedDates(unit.battery.installedOn, true)
        // the installed-on field wins when any of its dates is plausible, else the date code is read
        val read = if (fromHeader.any { !bad(made, today, maxYears, it) }) fromHeader
        else namedDates(unit.battery.dateCode, true).ifEmpty { fromHeader }
        val rejected = read.filter { bad(made, today, maxYears, it) }
        // Null when every date read was rejected or none was found.
        val date = read.filter { it !in rejected }.minByOrNull { it.ageFrom }
        return InstallDates(date, read, rejected, made)
    }
}
