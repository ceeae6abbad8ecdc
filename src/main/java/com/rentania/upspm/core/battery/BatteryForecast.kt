package com.rentania.upspm.core.battery

import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/*
 * BatteryForecast words a UPS battery set's replacement forecast: the advice lines for a visit and the forecast paragraph for the
 * report.
 */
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

    /** The battery-related checklist items a technician's comments are mapped to; anything else is ignored. */
    private val PHYSICAL_ITEMS = listOf("batt_condition", "terminal_corrosion", "ground_fault", "batt_connections", "rack")

    /** The problem items inside [PHYSICAL_ITEMS]: a "yes" here is bad news (corrosion/fault), not a good one. */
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
    /** Words that negate what follows ("no corrosion", "none"). A negated positive ("not good") reads as a
     *  finding; any other negation clears the next four words of the clause. */
    private val NEGATORS = setOf("no", "none", "nothing", "non", "not", "normal", "typical", "nominal")
    /** Reassuring words; right after a negator they make the clause a finding. */
    private val POSITIVES = setOf(
        "good", "ok", "okay", "great", "excellent",
        "fine", "normal", "nominal", "tight", "torqued", "clean", "secure", "acceptable", "fair", "pass", "passes",
        "passed",
    )
    /** Filler skipped between a negator and the word it negates ("not very good"). */
    private val INTENSIFIERS = setOf("so", "very", "too", "really", "quite", "that", "fully", "completely", "all", "always")
    /** A zero reading ("0", "0.0v") reads as clean. */
    private val ZERO = Regex("""0+(\.0+)?(v|vdc|a|volts?)?""")
    /** Comment clauses: a technician joins the good AND the bad in one line ("tight, torqued, and one loose
     *  lug"), so a comment reads as a finding when ANY clause is, never when the whole string is clean. */
    private val CLAUSE_BREAK = Regex("""[,.;:()\[\]]|\s[-–—]\s|\s(?:and|but|&)\s""")
    private val WORD_BREAK = Regex("""[^\p{L}\p{N}/']+""")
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
        val read = if (fromHeader.any { !outsideInstallWindow(made, today, maxYears, it) }) fromHeader
        else namedDates(unit.battery.dateCode, true).ifEmpty { fromHeader }
        val rejected = read.filter { outsideInstallWindow(made, today, maxYears, it) }
        // Null when every date read was rejected or none was found.
        val date = read.filter { it !in rejected }.minByOrNull { it.ageFrom }
        return InstallDates(date, read, rejected, made)
    }

    /** kind of set change; DATE does not count as detected */
    enum class SetChange {
        DATE,
        COUNT,
        REFERENCE,
        DROP,
        FALL,
    }

    /**
     * True when a dated battery group is implausible: its age date lies in the future, is
     * [maxYears] or more in the past, or the group date is more than five years before [made].
     */
    private fun outsideInstallWindow(made: NamedDate?, today: LocalDate, maxYears: Long, d: NamedDate): Boolean {
        // Year-only dates are compared by year, the rest by month.
        val beforeMade = made != null && if (d.yearOnly) {
            // With made in 2020, a year-only 2015 passes and 2014 fails.
            d.date.year < made.date.year - 5
        } else {
            YearMonth.from(d.date) < YearMonth.from(made.date).minusYears(5)
        }
        // A date exactly maxYears old already counts as outside.
        return d.ageFrom > today || d.ageFrom <= today.minusYears(maxYears) || beforeMade
    }

    /**
     * The oldest parsed battery date (install date or date code) that is not in the future and
     * lies within the last 30 years, or null when there is none.
     */
    fun setFloor(unit: UpsUnit, today: LocalDate): LocalDate? {
        val dates = (batteryDates(unit.battery.installedOn) + batteryDates(unit.battery.dateCode))
            .filter { !it.isAfter(today) && it.isAfter(today.minusYears(30)) }
        return dates.minOrNull()
    }

    /** One point per dated string test with a reference impedance and usable jar readings. */
    fun points(history: List<Visit>): List<Point> {
        val out = ArrayList<Point>()
        val seen = HashSet<Pair<LocalDate, String>>()
        // (string index, jar) -> dates that jar was recorded as swapped
        val replacedJarDates = HashMap<Pair<Int, Int>, MutableList<LocalDate>>()
        for ((i, jar, d) in recordedSwaps(history)) {
            replacedJarDates.getOrPut(i to jar) { ArrayList() }.add(d)
        }
        val lastJars = HashMap<Int, List<JarResult>>()
        // Chronological order lets lastJars hold the previous visit's readings and decides which
        // same-day test wins.
        for (v in history.sortedBy { it.startedAt }) {
            // Visits whose start cannot be parsed are skipped.
            val date = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: continue
            if (!VisitFactory.hasFieldData(v)) continue
            // A carried-over visit with the same string tests as its source adds nothing new.
            if (v.carriedOverFromVisitId.isNotBlank() &&
                history.any { it.id == v.carriedOverFromVisitId && StringTest.same(it.stringTests, v.stringTests) }
            ) continue
            v.stringTests.forEachIndexed { i, raw ->
                val t = ChartImport.withoutSample(raw)
                if (t.jars.isEmpty()) return@forEachIndexed
                // put stores this test's jars before the check and returns the previous ones for
                // this string, so even a skipped repeat becomes the baseline for the next visit.
                if (repeatsLastTest(t, lastJars.put(i, t.jars))) return@forEachIndexed
                val ref = t.referenceImpedanceMilliOhm
                // Jars swapped after this visit: these readings belong to the removed jar.
                val replacedLater = t.jars
                    .filter { j -> replacedJarDates[i to j.jar]?.any { it.isAfter(date) } == true }
                    .map { it.jar }
                    .toSet()
                val per = ReadingSpans.detect(
                    t,
                    ReadingSpans.blockVolts(v.unit.battery),
                    ReadingSpans.lithiumByRecord(v.unit.battery),
                ).referenceFactor
                val open = t.suspectJars().toSet()
                // With a reference factor of 2, an 8.0 mΩ reading becomes 4.0 before the median
                // and the reference counts.
                val plausible = t.jars
                    .filter {
                        it.jar !in replacedLater && it.jar !in open &&
                            it.voltage >= 1.0 && it.impedanceMilliOhm > 0.0
                    }
                    .map { if (per > 1) it.copy(impedanceMilliOhm = it.impedanceMilliOhm / per) else it }
                // Even counts take the upper middle: readings 2, 4, 6, 8 give a median of 6, so
                // anything above 18 is dropped below.
                val median = plausible.map { it.impedanceMilliOhm }.sorted()
                    .let { if (it.isEmpty()) 0.0 else it[it.size / 2] }
                // Readings above three times the median are treated as outliers.
                val jars = plausible.filter { median <= 0.0 || it.impedanceMilliOhm <= 3 * median }
                if (jars.isEmpty() || ref <= 0.0) return@forEachIndexed
                // String index 0 is A, 1 is B.
                val label = ('A' + i).toString()
                // Only the first test per date and string label yields a point. It is marked seen
                // only after passing the checks above.
                if (!seen.add(date to label)) return@forEachIndexed
                // Ranked from plausible rather than jars, so the worst and second jar can be
                // readings the three-times-median filter dropped. first() cannot fail because jars
                // is a subset of plausible and is non-empty here.
                val ranked = plausible.sortedByDescending { it.impedanceMilliOhm }
                val worst = ranked.first()
                val second = ranked.getOrNull(1)
                out.add(
                    Point(
                        date, label,
                        jars.map { it.impedanceMilliOhm }.average(),
                        jars.maxOf { it.impedanceMilliOhm },
                        ref,
                        jars.minOf { it.impedanceMilliOhm },
                        t.jars.size,
                        worst.impedanceMilliOhm, worst.jar,
                        plausible.size,
                        plausible.count { it.impedanceMilliOhm >= 1.25 * ref },
                        plausible.count { it.impedanceMilliOhm >= 1.5 * ref },
                        median,
                        second?.impedanceMilliOhm ?: 0.0, second?.jar ?: 0,
                        jars.associate { it.jar to it.impedanceMilliOhm },
                        positions = t.jars.filter { it.impedanceMilliOhm > 0.0 }.map { it.jar }.toSet(),
                        perBattery = per,
                        name = raw.label.trim().ifBlank { label },
                    )
                )
            }
        }
        return out
    }

    /** The points of all sets [splitSets] finds, flattened. */
    fun currentSet(points: List<Point>, installed: LocalDate? = null): List<Point> =
        splitSets(points, installed).values.flatMap { it.first }

    // ---- Set-break detection ------------------------------------------------------------------

    /** One break per label whose current set started with a detected change. */
    fun setBreaks(points: List<Point>, installed: LocalDate?): List<SetBreak> =
        splitSets(points, installed).mapNotNull { (label, v) ->
            v.second?.let {
                // The flag holds when the set's first median is positive and at most 10% above a
                // positive reference.
                val p = v.first.first()
                SetBreak(
                    label, p.date, it,
                    p.reference > 0.0 && p.median > 0.0 && p.median <= p.reference * 1.1,
                )
            }
        }

    /**
     * Walks each label's readings in date order and cuts a new set where the jar count grows,
     * the reference shifts, or the readings drop. Returns the readings of the latest set and
     * the change that started it (null when no cut was found).
     */
    private fun splitSets(
        points: List<Point>,
        installed: LocalDate? = null,
    ): Map<String, Pair<List<Point>, SetChange?>> =
        points.groupBy { it.label }.mapValues { (_, ps) ->
            val sorted = ps.sortedBy { it.date }
            var start = 0
            var why: SetChange? = null
            var full = sorted.firstOrNull()
            var spotBefore = false
            // Latest per-jar readings of the current set.
            val last = HashMap(sorted.firstOrNull()?.trendJars ?: emptyMap())
            for (i in 1 until sorted.size) {
                val a = sorted[i - 1]
                val b = sorted[i]
                val spot = full != null && isSpot(b, full)
                // Growth is judged against the last full reading, not the previous reading.
                val grew = full != null && !spot && full.jars > 0 && b.jars > 0 && b.tested() > full.jars
                val dropped = if (!spot && !spotBefore) {
                    // A fall of over 20% in average, e.g. 10.0 to 7.9.
                    b.avg < a.avg * 0.8
                } else {
                    // Spot readings only cover some jars: compare the jars both readings share.
                    val common = b.trendJars.keys.filter { it in last }
                    common.isNotEmpty() &&
                        common.map { b.trendJars.getValue(it) }.average() <
                        common.map { last.getValue(it) }.average() * 0.8
                }
                val lowest = sorted.subList(start, i).filter { it.median > 0.0 }.minOfOrNull { it.median }
                // Needs the same tested count, a fall of over 15% in both median and max, a median
                // at most 5% above reference, and a new low more than 5% under the set's lowest
                // median.
                val fell = !spot && !spotBefore && a.tested() == b.tested() && a.median > 0.0 &&
                    a.max > 0.0 && b.reference > 0.0 && b.median < a.median * 0.85 &&
                    b.max < a.max * 0.85 && b.median <= b.reference * 1.1 &&
                    b.median <= b.reference * 1.05 && lowest != null && b.median < lowest * 0.95
                // A shift of over 15% of the earlier reference, e.g. 2.0 to 2.4 gives 0.4 > 0.3.
                val otherRef = abs(b.reference - a.reference) > a.reference * 0.15
                val shown = lowest != null && b.median > 0.0 && b.median < lowest * 0.95 &&
                    a.max > 0.0 && b.max < a.max * 0.85
                val sinceInstall = installed?.let { ChronoUnit.DAYS.between(it, sorted[start].date) }
                // A lone reading taken a few months after installation is still settling.
                val settling = sinceInstall != null && i - start == 1 && sinceInstall > 62L &&
                    sinceInstall <= 182.64
                // Order sets priority: a jar-count increase wins over a reference shift, and a
                // drop hidden by settling still counts as FALL when the average fell.
                val change = when {
                    grew -> SetChange.COUNT
                    otherRef -> SetChange.REFERENCE
                    (fell || dropped && shown) && !settling -> SetChange.DROP
                    dropped -> SetChange.FALL
                    else -> null
                }
                if (change != null) {
                    start = i
                    why = change
                    // Per-jar history is reset at a cut so shared-jar comparisons never reach back
                    // into the previous set.
                    last.clear()
                }
                // Only a set start or a full reading becomes the new baseline, so a run of spot
                // readings is always measured against the last full reading.
                if (change != null || !spot) full = b
                // When a spot reading starts no set, the next reading is also compared per jar
                // against the accumulated readings.
                spotBefore = spot && change == null
                last.putAll(b.trendJars)
            }
            sorted.drop(start) to why
        }

    // ---- Replacement ledger -------------------------------------------------------------------

    /** (string index, jar, date) of every recorded replacement and every jar named in a job summary. */
    fun recordedSwaps(history: List<Visit>): List<Triple<Int, Int, LocalDate>> {
        val out = ArrayList<Triple<Int, Int, LocalDate>>()
        for (v in history) {
            v.stringTests.forEachIndexed { i, t ->
                for (r in t.replacements) {
                    // The first ten characters are read as an ISO date; replacements whose date
                    // fails to parse are skipped.
                    val d = runCatching { LocalDate.parse(r.at.take(10)) }.getOrNull()
                    if (d != null) out.add(Triple(i, r.jar, d))
                }
            }
        }
        // At least one string, so summary-named jars always land on string 0.
        val strings = history.maxOfOrNull { it.stringTests.size }?.coerceAtLeast(1) ?: 1
        for (v in history) {
            val named = JobType.namedPositions(v.jobSummary)
            if (named.isEmpty()) continue
            val d = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: continue
            // Without string tests the named jars apply to every string.
            val idx = if (v.stringTests.isNotEmpty()) v.stringTests.indices else 0 until strings
            for (i in idx) {
                for (jar in named) out.add(Triple(i, jar, d))
            }
        }
        // A jar both recorded and named on the same day appears once.
        return out.distinct()
    }

    // ---- Internals ----------------------------------------------------------------------------

    /** Replaces each point's trend resistance with the isotonic fit of the daily maxima of its label's trend values. */
    fun holdTrend(points: List<Point>): List<Point> {
        val held = HashMap<Pair<String, LocalDate>, Double>()
        for ((label, ps) in points.groupBy { it.label }) {
            val byDate = ps.groupBy { it.date }
                .mapValues { (_, same) -> same.maxOf { it.trendValue } }
                .toSortedMap()
            // The sorted map keeps the fit in date order, with one value per date.
            for ((d, v) in byDate.keys.zip(isotonic(byDate.values.toList()))) {
                held[label to d] = v
            }
        }
        return points.map { p -> p.copy(trend = held[p.label to p.date] ?: p.trendMax) }
    }

    private enum class Fresh { YES, NO, ROSE_BACK }

    /** Pool-adjacent-violators fit: the non-decreasing isotonic regression of
     *  [values], one output per input, in input order. */
    fun isotonic(values: List<Double>): List<Double> {
        val sums = ArrayList<Double>()
        val counts = ArrayList<Int>()
        for (v in values) {
            sums.add(v)
            counts.add(1)
            // Merge blocks while the previous block's mean exceeds the last one's.
            while (sums.size > 1 &&
                sums[sums.size - 2] / counts[counts.size - 2] > sums.last() / counts.last() + 1e-12
            ) {
                val s = sums.removeAt(sums.size - 1)
                val c = counts.removeAt(counts.size - 1)
                sums[sums.size - 1] = sums[sums.size - 1] + s
                counts[counts.size - 1] = counts[counts.size - 1] + c
            }
        }
        // Each pooled block is expanded back to one mean per input, so the output length always
        // equals the input length and an empty input gives an empty list. For example, [3, 1, 2]
        // pools 3 and 1 into mean 2, which does not exceed the next 2, giving [2, 2, 2].
        return sums.indices.flatMap { i -> List(counts[i]) { sums[i] / counts[i] } }
    }

    /** Looks for jars whose trend collapses between consecutive readings of a set
     *  while the other jars hold, and reports them as likely battery swaps. */
    fun likelySwaps(points: List<Point>): List<Swap> {
        val out = mutableListOf<Swap>()
        for ((label, pts) in points.groupBy { it.label }) {
            val ordered = pts.sortedBy { it.date }
            for (i in 1 until ordered.size) {
                val prev = ordered[i - 1]
                val cur = ordered[i]
                // Each candidate needs two earlier readings, so the first two readings of a set
                // are never tested.
                val prev2 = ordered.getOrNull(i - 2) ?: continue
                if (prev2.median <= 0.0) continue
                if (prev.positions.isEmpty() || prev.positions != cur.positions) continue
                if (cur.reference <= 0 || prev.median <= 0 || cur.median <= 0) continue
                // The set median may fall at most 5 % between the two readings.
                if (cur.median < prev.median * 0.95) continue
                val fresh = prev.trendJars.keys.mapNotNull { pos ->
                    val a = prev.trendJars.getValue(pos)
                    val b = cur.trendJars[pos] ?: return@mapNotNull null
                    val a2 = prev2.trendJars[pos] ?: return@mapNotNull null
                    // A hot spot on both earlier readings that dropped sharply, while
                    // some other jar still reads above it.
                    val drop = a >= prev.median * 1.20 && a2 >= prev2.median * 1.20 &&
                        b > 0 && b < 0.80 * a &&
                        (b <= cur.reference * 1.10 || b <= cur.median * 1.10) &&
                        cur.trendJars.any { (pj, tv) -> pj != pos && tv > b }
                    if (drop) pos to readsFresh(ordered, i, pos, b, cur.median) else null
                }
                // If any dropped jar climbs back on the following reading, no jar of this reading
                // is reported.
                if (fresh.any { it.second == Fresh.ROSE_BACK }) continue
                val fell = fresh.filter { it.second == Fresh.YES }.map { it.first }
                if (fell.isEmpty() || fell.size > 2) continue
                val others = prev.trendJars.keys.filter {
                    it !in fell && cur.trendJars.containsKey(it) && prev.trendJars.getValue(it) > 0.0
                }
                if (others.size < 2) continue
                // The other jars must hold: their median relative move stays within 5 %.
                val moves = others.map {
                    abs(cur.trendJars.getValue(it) - prev.trendJars.getValue(it)) / prev.trendJars.getValue(it)
                }.sorted()
                // For an even count this takes the upper of the two middle moves.
                if (moves[moves.size / 2] > 0.05) continue
                val oldHigh = fell.maxOf { prev.trendJars.getValue(it) }
                // Another jar rising to take the dropped jar's level means the jars were renumbered.
                val renumbered = others.any { k ->
                    val was = prev.trendJars.getValue(k)
                    val now = cur.trendJars.getValue(k)
                    // A jar that was already a hot spot and rose at most 10 % does not count as
                    // renumbering.
                    if (was >= prev.median * 1.2 && now <= was * 1.1) false
                    else now > was * 1.2 ||
                        (now > was && now >= 0.9 * oldHigh) ||
                        (now > was * 1.1 && now >= oldHigh * 0.8)
                }
                if (renumbered) continue
                for (pos in fell.sorted()) out.add(Swap(label, pos, cur.date, false, prev.trendJars.getValue(pos)))
            }
        }
        return out
    }

    /** Compares the jar's current reading [now] with its first positive reading,
     *  and, for a former hot spot, checks that the following reading stays down. */
    private fun readsFresh(sorted: List<Point>, at: Int, jar: Int, now: Double, median: Double): Fresh {
        val first = sorted.firstOrNull { (it.trendJars[jar] ?: 0.0) > 0.0 && it.median > 0.0 }
            ?: return Fresh.NO
        val was = first.trendJars.getValue(jar)
        // The jar must read below its first reading, or keep its ratio to the median within 5 % of
        // the first one.
        if (!(now < was) && !(now / median <= was / first.median * 1.05)) return Fresh.NO
        if (was <= first.median * 1.2) return Fresh.YES
        if (now >= was) return Fresh.NO
        // A former hot spot with no positive following reading is never reported.
        val next = sorted.getOrNull(at + 1)?.trendJars?.get(jar)?.takeIf { it > 0.0 } ?: return Fresh.NO
        return if (next < was && next <= 1.2 * now) Fresh.YES else Fresh.ROSE_BACK
    }

    /** True when [installed] falls after the set's last reading before the break,
     *  or within 62 days of a kept reading of the set before the break. */
    private fun installFits(b: SetBreak, installed: LocalDate, all: List<Point>, kept: List<Point>): Boolean {
        val lastBefore = all.filter { it.label == b.label && it.date.isBefore(b.date) }.maxOfOrNull { it.date }
        if (lastBefore != null && installed.isAfter(lastBefore)) return true
        return kept.any {
            it.label == b.label && it.date.isBefore(b.date) &&
                abs(ChronoUnit.DAYS.between(installed, it.date)) <= 62L
        }
    }

    /**
     * The strings of [set] as they stand now. The newest date in [set] marks the current
     * strings; those that also have readings in [points] from before their first date in
     * [set] can replace older strings. An older string (latest reading before that newest
     * date) is dropped when its latest reading predates the first date of such a current
     * string and its reference differs from that string's by more than 15%.
     * Returns [set] unchanged when nothing is dropped.
     */
    fun currentStrings(points: List<Point>, set: List<Point>): List<Point> {
        val firstDateBySpread = set.groupBy { it.label }
            .mapValues { (_, ps) -> ps.minWith(compareBy<Point> { it.date }).date }
        val latestBySpread = set.groupBy { it.label }
            .mapValues { (_, ps) -> ps.maxWith(compareBy<Point> { it.date }) }
    
        val currentDate = latestBySpread.values
            .map { it.date }
            .maxWithOrNull(compareBy { it })
            ?: return set
    
        // Newest strings that also have readings in [points] from before their first date in the set
        val currentSpreads = latestBySpread.values
            .filter { p ->
                p.date == currentDate &&
                        points.any { it.label == p.label && it.date.isBefore(firstDateBySpread.getValue(p.label)) }
            }
    
        // Older strings read before such a current string began, on a reference more than 15% away
        val olderStrings = latestBySpread.values
            .filter { p ->
                p.date != currentDate &&
                        currentSpreads.any { q ->
                            p.date.isBefore(firstDateBySpread.getValue(q.label)) &&
                                    abs(q.reference - p.reference) > p.reference * 0.15
                        }
            }
    
        val labelsToDrop = olderStrings.map { it.label }.toSet()
    
        return if (labelsToDrop.isEmpty()) set else set.filter { it.label !in labelsToDrop }
    }
    
    /** A cycle's tested jars — from per-jar positions when recorded, else its jar count. */
    private fun Point.tested() = if (positions.isNotEmpty()) positions.size else jars
    
    /** True when [b] tested at least one but fewer than all of [full]'s jars. */
    fun isSpot(b: Point, full: Point): Boolean {
        val jars = full.jars
        // A cycle testing all of [full]'s jars, or none, is not a spot.
        return jars > 0 && b.tested() in 1 until full.jars
    }

    /**
     * For each label, takes the worst jar of its latest cycle when that cycle is lone, and
     * leaves that jar out of every cycle of the label: the trend becomes the highest of the
     * remaining trend jars (also skipping the jar already left out and any swapped-out jars).
     */
    fun trendPoints(points: List<Point>): List<Point> {
        val worstByLabel = points.groupBy { it.label }
            .mapValues { (_, ps) ->
                val latest = ps.maxBy { it.date }
                // Zero marks a label whose latest cycle is not lone; such labels are left
                // unchanged.
                if (latest.lone) latest.worstJar else 0
            }
        return points.map { point ->
            var p = point
            val n = worstByLabel[p.label] ?: 0
            val rest = if (n > 0 && p.trendJars.isNotEmpty()) {
                p.trendJars
                    .filterKeys { it != n && it != p.leftOut && !p.swappedOut.contains(it) }
                    .values
                    .maxOrNull()
            } else {
                null
            }
            // When every trend jar is excluded, rest is null and the cycle keeps its own trend and
            // leftOut.
            if (rest != null) {
                p = p.copy(leftOut = n, trend = rest)
            }
            p
        }
    }

    /**
     * Leaves out of each cycle the jars swapped on its label after that cycle's date, when no
     * jar is left out yet: the trend becomes the highest of the remaining trend jars.
     */
    fun leaveOutSwaps(points: List<Point>, swaps: List<Swap>): List<Point> =
        points.map { point ->
            var p = point
            val out = swaps
                .filter { it.label == p.label && p.date.isBefore(it.date) && p.trendJars.containsKey(it.jar) }
                .map { it.jar }
                .toSet()
            // A jar already left out blocks this step. trendPoints skips jars in swappedOut, so
            // recording them here keeps them excluded there too.
            if (out.isNotEmpty() && p.leftOut <= 0) {
                val rest = p.trendJars.filterKeys { it !in out }.values.maxOrNull()
                if (rest != null) {
                    // leftOut holds one swapped jar only, so the whole set goes into swappedOut.
                    p = p.copy(leftOut = out.first(), trend = rest, swappedOut = out)
                }
            }
            p
        }

    /** Per-label trends of the held trend points, each carrying the fit of the matching as-read points. */
    fun trends(points: List<Point>, asRead: List<Point>): List<Trend> {
        // As-read fits, keyed by label, fitted on the trend maximum.
        val asReadByLabel = trendPoints(asRead).groupBy { it.label }
        // A label with no as-read fit maps to null, the same as an absent key.
        val asReadFits = LinkedHashMap<String, Trend?>()
        for ((label, ps) in asReadByLabel) {
            // The as-read points are fitted on their trend maximum with the correction zeroed, so
            // their fit compares directly with the held trend.
            val sorted = ps.sortedBy { it.date }.map { it.copy(max = it.trendMax, trend = 0.0) }
            asReadFits[label] = fit(label, sorted, asRead = null)
        }

        val byLabel = holdTrend(trendPoints(points)).groupBy { it.label }
        val result = ArrayList<Trend>()
        for ((label, ps) in byLabel) {
            // Here max is replaced by the held trend value before fitting.
            val sorted = ps.sortedBy { it.date }.map { it.copy(max = it.trendValue) }
            // Labels whose fit is null are dropped from the result.
            fit(label, sorted, asRead = asReadFits[label])?.let { result += it }
        }
        return result.sortedBy { it.label }
    }

    /** Least-squares fits of the pre-sorted [sorted] points for [label], carrying the as-read fit alongside.
     *  null for fewer than two points or when the first and last readings share a date. */
    private fun fit(label: String, sorted: List<Point>, asRead: Trend?): Trend? {
        // Because the points are sorted, equal first and last dates mean every x is equal, which
        // would leave sxx at zero.
        if (sorted.size < 2 || sorted.first().date == sorted.last().date) return null
        val t0 = sorted.first().date
        // For example, 730 days gives 730 / 365.25 ≈ 2.0 years.
        val xs = sorted.map { ChronoUnit.DAYS.between(t0, it.date) / 365.25 }   // years since first reading
        val mx = xs.average()
        val sxx = xs.sumOf { (it - mx) * (it - mx) }
        val (slopeMax, intMax, r2) = fitLine(xs, sxx, mx, sorted.map { it.max })
        val slopeAvg = fitLine(xs, sxx, mx, sorted.map { it.avg }).first
        val a = sorted[sorted.size - 2]
        val b = sorted.last()
        val gap = xs.last() - xs[xs.size - 2]
        // Two readings less than a quarter year apart give no usable last slope.
        val lastSlope = if (gap >= 0.25) (b.max - a.max) / gap else 0.0
        // Log-space fit (growth rate and value at the first reading); needs every reading positive.
        val logFit = if (sorted.all { it.max > 0 })
            // With any reading at or below zero the log fit is all zeros. The exp of the zero
            // intercept is then 1, not the first reading.
            fitLine(xs, sxx, mx, sorted.map { ln(it.max) }) else Triple(0.0, 0.0, 0.0)
        return Trend(label, sorted.first(), sorted.last(), slopeMax, slopeAvg, sorted.size,
            intMax, r2, xs.last(), lastSlope,
            logFit.first.takeIf { it.isFinite() } ?: 0.0,
            logFit.second.takeIf { logFit.first.isFinite() && it.isFinite() }?.let(::exp) ?: sorted.first().max,
            asRead = asRead)
    }

    /** (slope, intercept, R²) of a least-squares line fit. With no variance in x or y, R² is reported as 1. */
    private fun fitLine(xs: List<Double>, sxx: Double, mx: Double, ys: List<Double>): Triple<Double, Double, Double> {
        val my = ys.average()
        val sxy = xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) }
        val syy = ys.sumOf { (it - my) * (it - my) }
        val slope = if (sxx == 0.0) 0.0 else sxy / sxx
        // R² runs from 0 to 1; a flat line or a flat series reports 1.
        val r2 = if (sxx == 0.0 || syy == 0.0) 1.0 else (sxy * sxy) / (sxx * syy)
        return Triple(slope, my - slope * mx, r2)
    }

    /** True when [comment] reads as a problem. A bare "yes" counts as one only when [yesMeansProblem]. */
    fun isFinding(comment: String, yesMeansProblem: Boolean = false): Boolean {
        // Curly apostrophes become straight ones so "don't" stays one word, since WORD_BREAK keeps
        // apostrophes.
        val s = comment.trim().lowercase(Locale.US).replace('\u2019', '\'')
        if (s.isBlank()) return false
        // Comments are judged clause by clause; any clause that reads as a problem makes a finding.
        return s.split(CLAUSE_BREAK).any { clause ->
            val words = clause.split(WORD_BREAK).filter { it.isNotBlank() }
            var joinTail = 0
            // Branch order matters: a negator inside a cleared tail resets it to four words, and a
            // "yes" inside the tail is cleared rather than counted. Any word left that is not
            // clean or zero makes the clause a finding.
            words.withIndex().any { (i, w) ->
                when {
                    w in NEGATORS -> {
                        // Look past the filler: a negated positive is a finding, anything else clears the next words.
                        val next = words.drop(i + 1).dropWhile { it in INTENSIFIERS }.firstOrNull()
                        // "normal" and "nominal" are also negators, so "not normal" is a finding.
                        // On their own they clear the next four words and never reach the
                        // clean-word check.
                        if (next != null && next in POSITIVES) true else { joinTail = 4; false }
                    }
                    joinTail > 0 -> { joinTail--; false }
                    w == "yes" && yesMeansProblem -> true
                    w in CLEAN_WORDS || ZERO.matches(w) -> false
                    else -> true
                }
            }
        }
    }

    /** Findings on the physical battery items of [visit] (flagged, or commented as a problem),
     *  plus the technician's battery section note when it isn't blank. */
    fun physicalFindings(visit: Visit): List<PhysicalFinding> {
        val out = ArrayList<PhysicalFinding>()
        // If an itemId repeats, the last entry wins.
        val byItem = visit.checklist.associateBy { it.itemId }
        for (id in PHYSICAL_ITEMS) {
            val e = byItem[id] ?: continue
            val comment = e.comment.trim()
            val commentSaysFinding = isFinding(comment, yesMeansProblem = id in PROBLEM_ITEMS)
            // A flagged item is reported even with a clean comment; its text is then empty.
            if (!e.flagged && !commentSaysFinding) continue
            // A bare "yes" is an answer, not a description, so it isn't quoted as the finding's text.
            val bareYes = comment.trim { !it.isLetterOrDigit() }.equals("yes", ignoreCase = true)
            out += PhysicalFinding(
                Checklist.byId[id]?.text ?: id,
                if (commentSaysFinding && !bareYes) comment else "",
            )
        }
        visit.sectionIssues["batteries"]?.trim()?.takeIf { it.isNotBlank() }?.let { note ->
            out += PhysicalFinding("Technician's battery note", note)
        }
        return out
    }

    /** Physical findings from the most recently started history visit that has field data. */
    fun latestPhysicalFindings(history: List<Visit>): List<PhysicalFinding> {
        // With no visit holding field data, the result is an empty list.
        val ref = history.filter { VisitFactory.hasFieldData(it) }.maxByOrNull { it.startedAt } ?: return emptyList()
        return physicalFindings(ref)
    }

    private fun jarsWord(n: Int) = if (n == 1) "battery" else "batteries"

    private fun isAre(n: Int) = if (n == 1) "is" else "are"

    private fun displayName(latestByString: Map<String, Point>, l: String): String {
        // Falls back to the label when the string has no point or the point has no name.
        val point = latestByString[l] ?: return l
        return point.name ?: l
    }

    /** Explains a level-plan month count that was taken from a lower band. */
    private fun lowerFact(facts: ArrayList<String>, ratio: Double, lm: LevelTable.LevelMonths?) {
        if (lm != null && lm.fromLower) facts += "Level plan uses %.0f months, the earliest of the bands at or below %.2f x (the band's own: %.0f), so a higher reading never gets a later date".format(Locale.US, lm.months, ratio, lm.step.months ?: 0.0)
    }

    /**
     * True when the test holds the template's sample values, or when it has jar
     * readings identical to the previous test's.
     */

    internal fun repeatsLastTest(t: StringTest, last: List<JarResult>?): Boolean {
        // && binds tighter than ||. A test with no jars can only count as a repeat through the
        // template check, never through equality with an empty previous list.
        return ChartImport.isTemplateSample(t) || t.jars.isNotEmpty() && last == t.jars
    }

    /**
     * Every visit's reading of one jar of one string, in date order, following the
     * string back through its label changes.
     */
    fun jarHistory(history: List<Visit>, label: String, jar: Int): List<JarPoint> {
        // Walk the visits newest first and note the label the string had on each one,
        // following recorded label changes until the string's first label is reached.
        val nameOn = HashMap<String, String>()
        var name: String? = label
        for (v in history.sortedByDescending { it.startedAt }) {
            // A "-" previous label ends the chain, so visits older than the string's first label
            // get no entry and are left out below.
            val n = name ?: break
            nameOn[v.id] = n
            val t = v.stringTests.firstOrNull { it.label == n }
            // Once the string's label is found on a visit, older visits are matched under its
            // history label. A visit that lacks the current label keeps it for the next older
            // visit.
            if (t != null) name =
                if (t.previousLabel == "-") null else t.historyLabel
        }
        val flat = history.flatMap { v ->
            v.stringTests.filter { t -> nameOn[v.id]?.let { t.label == it } == true }
        }
        val replacements = flat.flatMap { it.replacements }
        // The date of the latest replacement of this jar.
        val replacedOn = replacements.filter { it.jar == jar }.maxByOrNull { it.at }
            ?.let { it.at.take(10).let { d -> runCatching { LocalDate.parse(d) }.getOrNull() } }
        var previousReadings: List<JarResult>? = null
        val out = ArrayList<JarPoint>()
        // Oldest first, so previousReadings always holds the test from the visit just before this
        // one.
        for (v in history.sortedBy { it.startedAt }) {
            if (!VisitFactory.hasFieldData(v)) continue
            // Skip a visit carried over from another visit whose string tests are the same.
            if (v.carriedOverFromVisitId.isNotBlank() && history.any {
                    it.id == v.carriedOverFromVisitId && StringTest.same(
                        it.stringTests, v.stringTests
                    )
                }) continue
            // A visit whose start time does not parse as a date-time is dropped from the history.
            val date = runCatching { LocalDateTime.parse(v.startedAt) }.getOrNull()?.toLocalDate()
                ?: continue
            val here = nameOn[v.id] ?: continue
            val t = v.stringTests.firstOrNull { it.label == here }?.let { ChartImport.withoutSample(it) } ?: continue
            if (t.jars.isEmpty()) continue
            // A test that repeats the previous one is not a new measurement (see repeatsLastTest).
            val repeated = repeatsLastTest(t, previousReadings)
            // Updated before the repeat check, so each test is compared with the test just before
            // it in time, even when that earlier test was itself skipped as a repeat.
            previousReadings = t.jars
            if (repeated)
                continue
            t.jars.firstOrNull { it.jar == jar }?.let { j ->
                val span = ReadingSpans.detect(
                    t,
                    ReadingSpans.blockVolts(v.unit.battery),
                    ReadingSpans.lithiumByRecord(v.unit.battery),
                )
                // The last value marks points taken on or after the latest replacement of this jar.
                out += JarPoint(
                    date,
                    j.impedanceMilliOhm,
                    j.voltage,
                    span.reference(t),
                    v.id,
                    replacedOn != null && !date.isBefore(replacedOn)
                )
            }
        }
        return out
    }

    /** This visit, forecast with everything known so far of the unit. */
    fun forVisit(
        visit: Visit,
        history: List<Visit>,
        today: LocalDate = LocalDate.now(),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        chemistry: ChemistryDecision? = null,
    ): Forecast {
        // Only visits before this one, plus the visit itself, so later visits never shape its
        // forecast.
        val all = (history.filter { VisitFactory.isBefore(it, visit) } + visit)
        val chem = chemistry ?: BatteryChemistry.detect(visit, all)
        if (chem.lithium) {
            val lfp = LithiumOutlook.forecast(visit, all, today, profile, chem)
            return if (profile.version > 0) lfp.copy(facts = lfp.facts + "Assessment profile: ${profile.name}, version ${profile.version}") else lfp
        }
        val installs =
            all.filter { JobType.of(it).newBatteries && JobType.installedAtVisit(it) }.mapNotNull {
                runCatching { LocalDateTime.parse(it.startedAt).toLocalDate() }.getOrNull()
            }
        // The latest date new batteries were installed.
        val newSet = installs.maxOrNull()

        val unit = visit.unit
        val f = forecast(
            unit,
            all,
            today,
            profile.serviceLifeYears,
            findings = if (VisitFactory.hasFieldData(visit)) physicalFindings(visit) else null,
            newSetDate = newSet,
            batteryTemperatureC = temperatureC(
                visit,
                "batt_temp",
                "battery_temp",
                "batt_tmp"
            ),
            roomTemperatureC = temperatureC(visit, "inlet_air", "ambient", "room_temp"),
        )
        // A versioned profile is named in the facts; the chemistry decision is always attached.
        return (if (profile.version > 0) f.copy(facts = f.facts + "Assessment profile: ${profile.name}, version ${profile.version}") else f).copy(
            chemistry = chem,
        )
    }

    /**
     * The lead-acid outlook of [unit] from the string tests in [history]: the current set's
     * readings and trends, the level plan, the age clock shortened for heat, and the physical
     * [findings] (the latest visit's when null), worded as one paragraph with the facts behind it.
     */
    fun forecast(
        unit: UpsUnit,
        history: List<Visit>,
        today: LocalDate,
        serviceLifeYears: Double = DEFAULT_LIFE_YEARS,
        findings: List<PhysicalFinding>? = null,
        newSetDate: LocalDate? = null,
        batteryTemperatureC: Double? = null,
        roomTemperatureC: Double? = null,
    ): Forecast {
        val facts = ArrayList<String>()
        val text = ArrayList<String>()
        val dates = installDates(unit, today)
        dates.rejected.forEach { facts += "Battery date ${it.date.format(month)} on file is in the future, too old or before the unit was made: not used" }
        // A new set fitted at a visit outranks an older date on file.
        val installed = listOfNotNull(dates.date, newSetDate).maxOrNull()
        val all = points(history)
        val breaks = setBreaks(all, installed)
        // Readings from before the install date belong to the set it replaced.
        val set = currentStrings(all, currentSet(all, installed)).filter { installed == null || !it.date.isBefore(installed) }
        // A new set the readings show and no date on file explains starts the age clock itself.
        val unexplained = breaks.filter { b -> b.detected && (installed == null || !installFits(b, installed, all, all)) }
        val ageFrom = listOfNotNull(installed, unexplained.maxOfOrNull { it.date }).maxOrNull()
        unexplained.forEach { facts += "String ${it.label}: the readings show a new set from ${it.date.format(month)}" }

        val swaps = (recordedSwaps(history).map { (i, jar, d) -> Swap(('A' + i).toString(), jar, d, true, 0.0) } + likelySwaps(set))
            .distinctBy { Triple(it.label, it.jar, it.date) }
        swaps.filter { !it.recorded }.forEach {
            facts += "String %s battery %d likely replaced %s: it read %.2f mΩ before".format(Locale.US, it.label, it.jar, it.date.format(month), it.was)
        }
        val kept = leaveOutSwaps(set, swaps)
        val shown = holdTrend(trendPoints(kept))
        val trends = trends(kept, set)
        val latest = set.groupBy { it.label }.mapValues { (_, ps) -> ps.maxBy { it.date } }
        trends.forEach {
            facts += "String %s trend: %+.2f mΩ a year over %d tests in %.1f years (R² %.2f), %+.2f mΩ a year over the last interval"
                .format(Locale.US, displayName(latest, it.label), it.slope, it.tests, it.years, it.r2, it.lastSlope)
        }
        shown.count { it.dipped && !it.underForLeftOut }.takeIf { it > 0 }?.let { facts += dipNote(it) }

        // The trend dates only over half a year of tests, and only within the horizon.
        val horizon = today.plusDays((HORIZON_YEARS * 365.25).toLong())
        val dated = trends.filter { it.years >= MIN_SPAN_YEARS }
        val worstTrend = dated.filter { it.replaceAtSteeper?.isBefore(horizon) == true }.minByOrNull { it.replaceAtSteeper!! }
            ?: trends.maxByOrNull { it.slope }
        val trendBy = worstTrend?.replaceAtSteeper?.takeIf { worstTrend in dated && it.isBefore(horizon) }

        val young = ageFrom != null && ChronoUnit.DAYS.between(ageFrom, today) / 365.25 < YOUNG_SET_YEARS
        val level = latest.values.filter { it.reference > 0.0 }.mapNotNull { p ->
            val ratio = p.levelValue / p.reference
            // A young set goes by the level table only once a string reaches the warning line.
            if (young && ratio < LevelTable.WARNING_LINE) return@mapNotNull null
            LevelTable.levelMonths(ratio, LevelTable.TECH_CONNECT_2026_WARNING, LevelTable.TECH_CONNECT_2026)?.let { Triple(p, ratio, it) }
        }.minByOrNull { (p, _, lm) -> p.date.plusDays((lm.months * 30.44).toLong()) }
        val levelBy = level?.let { (p, _, lm) -> p.date.plusDays((lm.months * 30.44).toLong()) }
        if (level != null && levelBy != null) {
            val (p, ratio, lm) = level
            facts += "Level plan: String %s at %.2f x reference on %s; strings at this level reached the replace line in about %.0f months: %s"
                .format(Locale.US, displayName(latest, p.label), ratio, p.date.format(month), lm.months, levelBy.format(month))
            lowerFact(facts, ratio, lm)
        }
        val readingsBy = listOfNotNull(levelBy, trendBy).minOrNull()

        // Heat: every TEMP_DOUBLING_C over TEMP_REFERENCE_C halves the life, down to MIN_HEAT_FACTOR.
        val heat = batteryTemperatureC?.takeIf { it > TEMP_REFERENCE_C }
            ?.let { Math.pow(2.0, -(it - TEMP_REFERENCE_C) / TEMP_DOUBLING_C).coerceAtLeast(MIN_HEAT_FACTOR) } ?: 1.0
        val life = serviceLifeYears * heat
        if (batteryTemperatureC != null && heat < 1.0) {
            facts += "Battery temperature %.1f °C: life halves for every %.1f °C over %.0f °C (%.1f C rule), so the %s life counts as %.1f years"
                .format(Locale.US, batteryTemperatureC, TEMP_DOUBLING_C, TEMP_REFERENCE_C, TEMP_DOUBLING_C, lifeWord(serviceLifeYears), life)
        }
        if (batteryTemperatureC != null && roomTemperatureC != null && batteryTemperatureC - roomTemperatureC >= RUNAWAY_GAP_C) {
            facts += "Thermal runaway precursor: batteries at %.1f °C, %.1f °C above the room".format(Locale.US, batteryTemperatureC, batteryTemperatureC - roomTemperatureC)
        }
        if (batteryTemperatureC != null && roomTemperatureC == null && batteryTemperatureC >= TEMP_REFERENCE_C + RUNAWAY_GAP_C) {
            facts += "Battery temperature %.1f °C with no room temperature read to compare".format(Locale.US, batteryTemperatureC)
        }
        val ageEnd = ageFrom?.plusDays((life * 365.25).toLong())

        val planBy = listOfNotNull(readingsBy, ageEnd).minOrNull()
        val clock = when (planBy) {
            null -> PlanClock.NONE
            levelBy -> PlanClock.LEVEL
            trendBy -> PlanClock.TREND
            else -> PlanClock.AGE
        }

        // The sentences, in the order reportText expects them.
        val worst = latest.values.filter { it.reference > 0.0 }.maxByOrNull { it.worst / it.reference }
        if (worst != null) {
            val total = latest.values.sumOf { it.plausibleJars }
            val over = latest.values.sumOf { it.overReplace }
            val warn = latest.values.sumOf { it.overWarning }
            if (over > 0) text += "$over of $total ${jarsWord(total)} ${isAre(over)} over the replacement line."
            else if (warn > 0) text += "$warn of $total ${jarsWord(total)} ${isAre(warn)} over the warning line."
            text += "The highest battery, String %s battery %d at %.2f mΩ, %s times the reference."
                .format(Locale.US, displayName(latest, worst.label), worst.worstJar, worst.worst, edge(worst.worst / worst.reference))
        }
        val replaceNow = latest.values.filter { it.lone }.map { ReplaceNow(it.label, it.worstJar, it.worst, it.reference, it.date) }
        for (r in replaceNow) {
            val p = latest.getValue(r.label)
            text += "Replace String ${displayName(latest, r.label)} battery ${r.battery} now: it is the one battery over the replacement line."
            text += "Next highest: battery %d at %.2f mΩ, %s times the reference.".format(Locale.US, p.secondJar, p.second, edge(p.second / p.reference))
        }
        if (set.isEmpty()) text += "No string test of the current set with a reference impedance is on file yet."
        if (ageFrom != null && ageEnd != null) {
            val age = ChronoUnit.DAYS.between(ageFrom, today) / 365.25
            text += "Installed ${ageFrom.format(month)}, ${ageWords(age)}: due around ${ageEnd.format(month)} on a ${lifeWord(life)} life" +
                (if (heat < 1.0) ", shortened for heat." else ".")
        }
        val fromLevelNow = clock == PlanClock.LEVEL && level?.third?.months == 0.0
        if (planBy != null && !planBy.isAfter(today)) {
            text += "Replacement is due now: " + when {
                clock == PlanClock.AGE -> "the batteries are past their ${lifeWord(life)} service life."
                clock == PlanClock.TREND -> "the impedance trend has reached the replacement line."
                fromLevelNow -> "the highest battery is over the replacement line."
                else -> "strings at this level have reached the replacement line by now."
            }
        } else if (planBy != null) {
            text += "Plan the replacement by ${OutlookCurve.quarter(planBy)}, " + when (clock) {
                PlanClock.AGE -> "from battery age."
                PlanClock.TREND -> "from the impedance trend."
                else -> "from how soon strings at this level reached the replacement line."
            }
        }
        val found = findings ?: latestPhysicalFindings(history)
        if (found.isNotEmpty()) text += "Findings from the checklist: ${found.joinToString("; ") { it.text }}."
        found.forEach { facts += "Physical finding: ${it.text}" }

        return Forecast(
            text.joinToString(" "), facts, planBy, trends, ageFrom, ageEnd,
            points = shown,
            previousSetPoints = all.filter { it !in set },
            levelPlanBy = levelBy,
            levelBand = level?.third?.step?.bin,
            levelString = level?.first?.label ?: "",
            findings = found,
            replaceNow = replaceNow,
            levelTestDate = level?.first?.date,
            planClock = clock,
            loneRule = replaceNow.isNotEmpty(),
            serviceLifeYears = serviceLifeYears,
            heatFactor = heat,
            worstTrend = worstTrend,
            trendHeldBack = if (readingsBy != null || set.isEmpty()) null else when {
                trends.isEmpty() -> "one test of the set so far"
                dated.isEmpty() -> "the tests span under half a year"
                else -> "the trend does not reach the replace line within ${HORIZON_YEARS.toInt()} years"
            },
            readingsBy = readingsBy,
            readingsString = if (readingsBy == null) "" else if (readingsBy == levelBy) level!!.first.label else worstTrend!!.label,
            setBreaks = breaks,
            swaps = swaps,
            planFromReadings = fromLevelNow,
            today = today,
        )
    }

    fun StringTest.hasReadings(): Boolean = jars.isNotEmpty()

    /**
     * Age in words: months under one year, years and months under three years,
     * then the years word.
     */
    fun ageWords(years: Double): String {
        // Example: 1.5 years is 18 months and gives "1 year 6 months old". 2.99 years rounds to 36
        // months and falls through to yearsWord.
        val mo = (years * 12).roundToInt()
        return when {
            mo < 12 -> "${mo} month${if (mo == 1) "" else "s"} old"
            mo < 36 -> "${mo / 12} year${if (mo / 12 == 1) "" else "s"}${if (mo % 12 != 0) " ${mo % 12} month${if (mo % 12 == 1) "" else "s"}" else ""} old"
            else -> "${yearsWord(years)} old"
        }
    }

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

    /** The temperature for a battery, read from the first non-blank reading whose name contains one
     * of [ids]. A value marked °F, or an unmarked one above 45, is taken as °F and converted; a
     * result outside -30..90 °C is dropped. Null when no usable temperature was read. */
    fun temperatureC(visit: Visit, vararg ids: String): Double? {
        // Entries are checked in the map's own iteration order, and a blank value is passed over,
        // so a later non-blank match is used instead.
        val reading = visit.parameters.entries.firstOrNull { (name, value) ->
            value.isNotBlank() && ids.any { name.contains(it, ignoreCase = true) }
        } ?: return null
        val raw = reading.value.trim()
        // Only the first number in the text is used, with an optional minus and decimal part, so
        // "77.5 °F" gives 77.5.
        val n = Regex("""-?\d+(?:\.\d+)?""").find(raw)?.value?.toDoubleOrNull() ?: return null
        // A value with no °C marker and above 45 counts as Fahrenheit, so "104" becomes 40 °C. "50
        // C" stays 50 °C because the marker blocks that rule.
        val fahrenheit = Regex("""(?i)\d\s*°?\s*f\b""").containsMatchIn(raw) ||
            (!Regex("""(?i)°?\s*c\b""").containsMatchIn(raw) && n > 45)
        // Example: 86 °F gives (86 - 32) × 5 / 9 = 30 °C. The range check that follows excludes
        // both ends, so exactly -30 or 90 °C returns null.
        val celsius = if (fahrenheit) (n - 32) * 5.0 / 9.0 else n
        // Values outside the plausible battery range are discarded.
        return celsius.takeIf { it > -30 && it < 90 }
    }

    enum class ChainSource { BATTERY, APC_UNKNOWN, TREND }

    enum class Step { PREVIOUS_SET, READINGS, SCHEDULE, IMMEDIATE }

    enum class Chem(val living: Int) { VRLA(4), LITHIUM(8), UNKNOWN(4) }

    /**
     * A string's least-squares fit over its readings: [slope] and [slopeAvg] in mΩ a year for the
     * highest and the average battery, [lastSlope] over the last interval, and [growth] a year in
     * log space from [start] at the first reading. [asRead] is the fit of the readings as taken.
     */
    data class Trend(
        val label: String,
        val first: Point,
        val last: Point,
        val slope: Double,
        val slopeAvg: Double,
        val tests: Int,
        val intercept: Double,
        val r2: Double,
        val years: Double,
        val lastSlope: Double,
        val growth: Double,
        val start: Double,
        val asRead: Trend? = null,
    ) {
        /** The steeper of [slope] and [lastSlope] in mΩ a day; null under the smallest slope that counts. */
        val steeperRatePerDay: Double?
            get() = maxOf(slope, lastSlope).takeIf { it > 0.0 && it >= minSlope(last.reference) }?.div(365.25)

        /** When the last reading, rising at the steeper rate, reaches the replace line. */
        val replaceAtSteeper: LocalDate? get() = reaches(1.5)

        /** When the last reading, rising at the steeper rate, reaches the warning line. */
        val warningAtSteeper: LocalDate? get() = reaches(1.25)

        private fun reaches(factor: Double): LocalDate? {
            if (last.reference <= 0.0) return null
            val line = last.reference * factor
            if (last.max >= line) return last.date
            val rate = steeperRatePerDay ?: return null
            return last.date.plusDays(((line - last.max) / rate).toLong())
        }
    }

    data class Forecast(
        val text: String,
        /** What the plan rests on. */
        val facts: List<String>,
        val planBy: LocalDate?,
        val trends: List<Trend>,
        val installed: LocalDate?,
        val ageBasedEnd: LocalDate?,
        val points: List<Point> = emptyList(),
        val previousSetPoints: List<Point> = emptyList(),
        val levelPlanBy: LocalDate? = null,
        val levelBand: LevelTable.Bin? = null,
        val levelString: String = "",
        val findings: List<PhysicalFinding> = emptyList(),
        val replaceNow: List<ReplaceNow> = emptyList(),
        val levelTestDate: LocalDate? = null,
        val planClock: PlanClock = PlanClock.NONE,
        val loneRule: Boolean = false,
        val serviceLifeYears: Double = 5.0,
        val heatFactor: Double = 1.0,
        val notTested: List<String> = emptyList(),
        val worstTrend: Trend? = null,
        val trendHeldBack: String? = null,
        /** The battery chemistry the bank resolved to. */
        val chemistry: ChemistryDecision? = null,
        /** State-of-health readings as label/value pairs. */
        val stateOfHealth: List<Pair<String, Double>> = emptyList(),
        /** Whether a state-of-health reading is due. */
        val sohDue: Boolean = false,
        /** When the next reading is due. */
        val readingsBy: LocalDate? = null,
        val readingsString: String = "",
        val setBreaks: List<SetBreak> = emptyList(),
        val swaps: List<Swap> = emptyList(),
        val planFromReadings: Boolean = false,
        val today: LocalDate? = null,
    ) {
        /** True when the resolved [chemistry] is lithium. */
        val lithium: Boolean get() = chemistry?.lithium == true

        /** The replacement date of [worstTrend] at its steeper rate. */
        val trendReplaceAt: LocalDate? get() = worstTrend?.replaceAtSteeper

        /** The warning date of [worstTrend] at its steeper rate. */
        val trendWarningAt: LocalDate? get() = worstTrend?.warningAtSteeper
    }

    /**
     * One measurement. The defaults let a caller pass only date, label, avg, max and reference.
     * worst then equals max, name equals label, and lone stays false because second is 0.0.
     */
    data class Point(
        val date: LocalDate,
        val label: String,
        val avg: Double,
        val max: Double,
        val reference: Double,
        val min: Double = 0.0,
        val jars: Int = 0,
        /** worst battery's resistance; defaults to [max] */
        val worst: Double = max,
        val worstJar: Int = 0,
        val plausibleJars: Int = 0,
        /** batteries over the warning threshold */
        val overWarning: Int = 0,
        /** batteries over the replace threshold */
        val overReplace: Int = 0,
        val median: Double = 0.0,
        /** second-highest resistance, used in place of [worst] when [lone] */
        val second: Double = 0.0,
        val secondJar: Int = 0,
        val trendJars: Map<Int, Double> = emptyMap(),
        /** positions left out of this measurement */
        val leftOut: Int = 0,
        /** highest avg among the batteries kept in */
        val restMax: Double = 0.0,
        val positions: Set<Int> = emptySet(),
        val perBattery: Int = 1,
        /** display name; defaults to [label] */
        val name: String = label,
        /** trend resistance; <= 0 means none, see [trendValue] */
        val trend: Double = 0.0,
        val swappedOut: Set<Int> = emptySet()
    ) {
        /** exactly one battery over replace while the median stays below 1.25 × reference */
        val lone: Boolean get() = overReplace == 1 && plausibleJars >= 2 && second > 0.0
                && reference > 0.0 && median > 0.0 && median / reference < 1.25
        /** the resistance the label shows */
        val levelValue: Double get() = if (lone) second else worst
        /**
         * Switches together with levelValue, so the shown jar always matches the shown resistance.
         */
        val levelJar: Int get() = if (lone) secondJar else worstJar
        /** the largest resistance left once left-out or lone batteries are set aside */
        val trendMax: Double get() = when {
            // Left-out batteries win over the lone rule. When restMax was never set (0.0), this
            // falls through to the lone or max cases rather than returning zero.
            leftOut > 0 && restMax > 0.0 -> restMax
            // The min keeps the value at or below max even if second is larger. With max 9.0 and
            // second 5.2 this gives 5.2.
            lone -> Math.min(max, second)
            else -> max
        }
        /** some battery is set aside, either left out or lone */
        val failedLeftOut: Boolean get() = leftOut > 0 || lone
        /** the forecast line's anchor: the trend resistance, or [trendMax] */
        val trendValue: Double get() = if (trend > 0.0) trend else trendMax
        /** [trendMax] lies more than 0.5 % below the trend resistance */
        val dipped: Boolean get() = trend > 0.0 && trendMax < trend * 0.995
        /** dipped only because of a set-aside battery, while [max] still reaches the trend */
        val underForLeftOut: Boolean get() = dipped && failedLeftOut && max >= trend * 0.995
    }

    /** how the current fit extends beyond the last measured point */
    enum class Projection { LINE, CURVE, LAST_INTERVAL }
    /** plot break where the battery set changed */
    data class SetBreak(
        val label: String,
        val date: LocalDate,
        val why: SetChange,
        val nearReference: Boolean = true
    ) {
        /**
         * Every SetChange other than DATE counts as detected.
         */
        val detected: Boolean get() = why != SetChange.DATE
    }

    /** battery due for replacement, with its resistance and the reference it is compared to */
    data class ReplaceNow(val label: String, val battery: Int, val milliOhm: Double, val reference: Double, val date: LocalDate) { val ratio: Double get() = if (reference > 0) milliOhm / reference else 0.0 }

    /** A date read from free text; [yearOnly] when only the year was written (kept as 1 January). */
    data class NamedDate(val date: LocalDate, val yearOnly: Boolean) {
        /** The date an age counts from: mid-year for a bare year, else [date]. */
        val ageFrom: LocalDate get() = if (yearOnly) date.withMonth(7) else date
    }

    /** The battery dates read for a unit: the one the age counts from, every date read, those rejected, and the make date. */
    data class InstallDates(val picked: NamedDate?, val read: List<NamedDate>, val rejected: List<NamedDate>, val made: NamedDate?) {
        /** Where the set's age counts from; null when no plausible date was read. */
        val date: LocalDate? get() = picked?.ageFrom
    }

    /** Jar [jar] of string [label] replaced on [date], [recorded] on a visit or inferred from the readings; it read [was] mΩ before. */
    data class Swap(val label: String, val jar: Int, val date: LocalDate, val recorded: Boolean, val was: Double)

    /** A physical battery finding: the checklist [item] and the technician's [comment], empty when only flagged. */
    data class PhysicalFinding(val item: String, val comment: String) {
        val text: String get() = if (comment.isBlank()) item else "$item: $comment"
    }

    /** One visit's reading of a jar, with the string's reference and whether it was taken after the jar's latest replacement. */
    data class JarPoint(
        val date: LocalDate,
        val milliOhm: Double,
        val voltage: Double,
        val reference: Double,
        val visitId: String,
        val afterReplacement: Boolean,
    )
}
