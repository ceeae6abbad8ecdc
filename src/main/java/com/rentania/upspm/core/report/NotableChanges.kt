package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.ComparisonThresholds
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.StringHistory
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * Notable changes for the end of the report: what moved since the last recorded visit, not just
 * what is wrong today.
 *
 * Entries are ranked most material first and capped, so an unremarkable visit reads as a short
 * "nothing moved" note instead of padding. Batteries are named the field way, as a jar index and
 * a string.
 *
 * Pure: no Android types.
 */
object NotableChanges {

    /**
     * The rank orders lines ascending, so lower numbers are more material. The steady and baseline
     * lines use 0.0.
     */
    data class Line(val tone: Tone, val text: String, internal val rank: Double = 0.0)

    /**
     * PLAIN carries an empty css class.
     */
    enum class Tone(val css: String) { BAD("bad"), WARN("warn"), GOOD("ok"), PLAIN("") }

    data class Notes(val heading: String, val lines: List<Line>, val kind: Kind)

    enum class Kind { CHANGES, FIRST, QUIET }

    /**
     * A forecast that throws becomes null. That disables the lithium check, the swap and set-break
     * explanations, the budget date and the age line.
     */
    fun of(
        visit: Visit,
        history: List<Visit>,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        today: LocalDate = LocalDate.now(),
        forecast: BatteryForecast.Forecast? =
            runCatching { BatteryForecast.forVisit(visit, history, today, profile) }.getOrNull(),
    ): Notes {
        // A lithium visit has no impedance data to compare.
        val lithium = forecast?.lithium == true

        val previous = VisitFactory.previousFor(visit, history)
        // A missing previous visit or a null result both count as not carried.
        val carried = previous?.let {
            VisitFactory.stillCarriedOver(visit, it, VisitFactory.lookupIn(history))
        }?.strings == true

        // When the strings are still carried over from an earlier visit there are no new readings
        // to compare.
        val now = if (carried || lithium) emptyList()
        else reads(visit, VisitFactory.carriedStrings(visit, history), lithium)
        // Without a previous visit, the baseline form replaces every comparison.
        if (previous == null) return baseline(visit, now, forecast, lithium, today)

        val prevDay = day(previous.startedAt)
        val since = prevDay?.format(MONTH) ?: "the previous report"

        val lines = ArrayList<Line>()

        // The strongest explanation for any impedance move: a battery set replacement.
        val newSet =
            visit.unit.battery.dateCode.isNotBlank() && previous.unit.battery.dateCode.isNotBlank() &&
                !visit.unit.battery.dateCode.trim().equals(previous.unit.battery.dateCode.trim(), true) ||
                visit.unit.battery.installedOn.isNotBlank() && previous.unit.battery.installedOn.isNotBlank() &&
                !visit.unit.battery.installedOn.trim().equals(previous.unit.battery.installedOn.trim(), true)
        if (newSet) {
            // If neither visit has a date code, the line falls back to this visit's install date.
            val codes = listOfNotNull(
                visit.unit.battery.dateCode.takeIf { it.isNotBlank() }?.let { "date code $it" },
                previous.unit.battery.dateCode.takeIf { it.isNotBlank() }?.let { "was $it" },
            ).joinToString(", ")
            lines.add(
                Line(
                    Tone.GOOD,
                    "Battery set replaced since $since: ${codes.ifBlank { "installed ${visit.unit.battery.installedOn}" }}",
                    1.5,
                ),
            )
        }

        // The comparisons below need readings recorded at both visits; carried-over strings are
        // left out on either side. The previous side is relabeled so a renamed string compares to
        // itself.
        val renamed = StringHistory.labelMap(visit.stringTests, previous.stringTests)
        // After a new set, or for lithium, the previous side is empty, so the whole impedance
        // comparison block below is skipped.
        val before =
            if (newSet || lithium) emptyList()
            else reads(previous, VisitFactory.carriedStrings(previous, history), lithium)
                .map { r -> renamed[r.label]?.let { r.copy(t = r.t.copy(label = it)) } ?: r }
        val nowLabels = now.map(Read::label).toSet()
        val beforeLabels = before.map(Read::label).toSet()
        // Only strings read at both visits and in the same span are compared.
        val same = (nowLabels intersect beforeLabels)
            // Readings taken at different granularities are different measurements: a whole-string
            // value against per-battery values would alarm on the change of instrument, not of state.
            .filter { label -> now.first { it.label == label }.span == before.first { it.label == label }.span }
            .toSet()
        val nowSame = now.filter { it.label in same }
        val beforeSame = before.filter { it.label in same }

        var steadyHigh: Line? = null
        var upLine: Line? = null
        // The lead line: the highest reading and how it moved since the previous report.
        if (nowSame.isNotEmpty() && beforeSame.isNotEmpty()) {
            // nowSame is non-empty here. prevHigh is the maximum of the same string's previous
            // readings, not necessarily the same jar. For example, 3.30 against 3.00 gives a move
            // of 0.10, which reads as "up 10%".
            val high = nowSame.maxBy(Read::imp)
            val prevHigh = beforeSame.filter { it.label == high.label }.maxOfOrNull(Read::imp)
            if (prevHigh != null && prevHigh > 0.0) {
                val move = (high.imp - prevHigh) / prevHigh
                if (move >= HIGH_MOVE) {
                    val bad = level(high, profile)
                    // A rise keeps the reading's own level when it is past a line; otherwise it warns.
                    val tone = if (bad == Tone.PLAIN) Tone.WARN else bad
                    upLine = Line(
                        tone,
                        "Highest battery up %.0f%% since %s: %s at %.2f mΩ, was %.2f"
                            .format(Locale.US, 100 * move, since, name(high), high.imp, prevHigh),
                        2.0,
                    )
                } else if (move <= -HIGH_MOVE) {
                    // A fall is explained, when the forecast shows it, by a new set on the string or
                    // by a swap of the jar that read highest before.
                    val drop = forecast?.setBreaks?.firstOrNull {
                        it.label == high.label && it.why == BatteryForecast.SetChange.DROP &&
                            prevDay != null && it.date.isAfter(prevDay)
                    }
                    // Never empty here: prevHigh was non-null, so this string has previous
                    // readings.
                    val prevHighRead = beforeSame.filter { it.label == high.label }.maxBy(Read::imp)
                    val priorSet = forecast?.swaps?.filter {
                        it.label == high.label && it.jar == prevHighRead.jar &&
                            prevDay != null && it.date.isAfter(prevDay)
                    }?.maxByOrNull { it.date }
                    // A set-break drop on the string takes precedence over a single-jar swap
                    // explanation.
                    if (priorSet != null && drop == null) {
                        // The jar that read highest before was swapped.
                        lines.add(
                            Line(
                                Tone.PLAIN,
                                "%s %s since %s (was %.2f mΩ); highest battery now %s at %.2f mΩ"
                                    .format(
                                        Locale.US,
                                        name(prevHighRead),
                                        if (priorSet.recorded) "replaced" else "likely replaced",
                                        since,
                                        prevHigh,
                                        name(high), high.imp,
                                    ),
                                1.6,
                            ),
                        )
                    } else {
                    lines.add(
                        Line(
                            Tone.PLAIN,
                            if (drop != null) {
                                val whole = if (drop.nearReference) "to near its reference" else "together"
                                "String %s reads as a new set since %s: the whole string fell %s; %s at %.2f mΩ, was %.2f"
                                    .format(Locale.US, high.label, since, whole, name(high), high.imp, prevHigh)
                            } else {
                                "Highest battery down %.0f%% since %s: %s at %.2f mΩ, was %.2f; one reading, the trend holds"
                                    .format(Locale.US, -move * 100, since, name(high), high.imp, prevHigh)
                            },
                            if (drop != null) 1.6 else 6.5,
                        ),
                    )
                    }
                } else {
                    // This is used only in the quiet form, when no other line was produced.
                    steadyHigh = Line(
                        Tone.PLAIN,
                        "Highest battery %s at %.2f mΩ, %.2f in %s"
                            .format(Locale.US, name(high), high.imp, prevHigh, since),
                        0.0,
                    )
                }
            }

            // Battery-by-battery crossings of the two lines: every battery that newly climbed over
            // one, named.
            val beforeByKey = beforeSame.associateBy { it.label to it.jar }
            // Pairs are matched by string label and jar. Both sides need a reference, so the
            // ratios and crossings below never divide by or compare against zero.
            val pairs = nowSame.mapNotNull { r -> beforeByKey[r.label to r.jar]?.let { r to it } }
                .filter { (r, p) -> r.ref > 0 && p.ref > 0 }
            fun over(r: Read, f: Double) = r.imp >= r.ref * f
            // A battery goes in at most one crossing list. Newly over warning excludes anything
            // now over replace, so a jump from warning to replace counts only as a replace
            // crossing.
            val newRepl = pairs.filter { (r, p) -> over(r, profile.replaceFactor) && !over(p, profile.replaceFactor) }
            val newWarn = pairs.filter { (r, p) ->
                over(r, profile.warningFactor) && !over(r, profile.replaceFactor) &&
                    !over(p, profile.warningFactor)
            }

            // The latest swap of a reading's jar between the two visits, if the forecast has one.
            fun swapOf(r: Read) = forecast?.swaps?.filter {
                // Only swaps dated strictly after the previous visit's day count. Without a parsed
                // day there are none.
                it.label == r.label && it.jar == r.jar && prevDay != null && it.date.isAfter(prevDay)
            }?.maxByOrNull { it.date }

            // Batteries back under a line; those explained by a swap are reported as replacements
            // instead.
            val backRepl = pairs.filter { (r, p) -> over(p, profile.replaceFactor) && !over(r, profile.replaceFactor) }
            val backWarn = pairs.filter { (r, p) ->
                over(p, profile.warningFactor) && !over(p, profile.replaceFactor) &&
                    !over(r, profile.warningFactor)
            }
            // Batteries back under a line that a swap explains are left out here and reported by
            // the loop below as replacements instead.
            val underRepl = backRepl.filter { swapOf(it.first) == null }
            val underWarn = backWarn.filter { swapOf(it.first) == null }

            // Swaps between the visits speak as replacement lines, one per string and kind, unless
            // a line already names the battery.
            for ((group, entries) in listOf("replace" to backRepl, "warning" to backWarn)) {
                // A battery whose name already starts a line, such as the swapped former highest
                // jar, gets no second replacement line.
                val detected = entries.map { it.first }.mapNotNull { r ->
                    swapOf(r)?.let { r to it }
                }.filter { (r, _) ->
                    lines.none { it.text.startsWith("${name(r)} ") }
                }
                // Groups are ordered by string label, with recorded swaps before likely ones,
                // since the negated flag puts true first.
                detected.groupBy { (r, s) -> r.label to s.recorded }
                    .toSortedMap(compareBy({ it.first }, { !it.second }))
                    .forEach { (key, rs) ->
                        val jars = rs.map { it.first }.sortedBy { it.jar }
                        // For example, "B3, B5, String A", or "Reading 2, String A" when a reading
                        // spans several batteries.
                        val names = jars.joinToString(", ") { (if (it.span > 1) "Reading " else "B") + it.jar } +
                            ", String ${key.first}"
                        lines.add(
                            Line(
                                Tone.PLAIN,
                                "$names ${if (key.second) "replaced" else "likely replaced"} since $since " +
                                    "(${if (jars.size == 1) "was" else "were"} over the $group line)",
                                if (group == "replace") 1.7 else 3.2,
                            ),
                        )
                    }
            }

            // When the lead line's battery is among those that crossed, the rise is folded into the
            // crossing line instead of standing on its own.
            val merged = upLine != null && (crossed(high, newRepl) || crossed(high, newWarn))
            if (newRepl.isNotEmpty()) lines.add(
                Line(Tone.BAD, "${count(newRepl.size, "replace")}: ${listNames(newRepl)}${rise(merged, high, newRepl)}", 1.0),
            )
            if (newWarn.isNotEmpty()) lines.add(
                Line(Tone.WARN, "${count(newWarn.size, "warning")}: ${listNames(newWarn)}${rise(merged, high, newWarn)}", 3.0),
            )
            if (!merged) upLine?.let(lines::add)

            // Improvements rank below the findings above.
            if (underRepl.isNotEmpty()) lines.add(
                Line(
                    Tone.GOOD,
                    (if (underRepl.size == 1) "Back under the replace line" else "${underRepl.size} batteries back under the replace line") +
                        ": ${listNames(underRepl)}",
                    4.0,
                ),
            )
            if (underWarn.isNotEmpty()) lines.add(
                Line(
                    Tone.GOOD,
                    (if (underWarn.size == 1) "Back under the warning line" else "${underWarn.size} batteries back under the warning line") +
                        ": ${listNames(underWarn)}",
                    6.0,
                ),
            )
        }

        // The budget date, when the report shows the outlook and the set was not replaced.
        val nowPlan = forecast?.planBy
        // The previous budget date is recomputed as of the previous visit's day, so this needs a
        // parseable previous date. A failed forecast just skips the line.
        if (visit.outlookInReport && !newSet && nowPlan != null && prevDay != null) {
            val prevPlan = runCatching { BatteryForecast.forVisit(previous, history, prevDay, profile) }
                .getOrNull()?.planBy
            if (prevPlan != null && quarter(prevPlan) != quarter(nowPlan)) {
                // Due means on or before today.
                val due = !nowPlan.isAfter(today)
                // Only movements from a budget date still in the future are reported. If the
                // previous date had already passed, nothing is said.
                when {
                    due && prevPlan.isAfter(today) ->
                        lines.add(Line(Tone.BAD, "Budget date now due, was ${quarter(prevPlan)}", 2.5))
                    !due && prevPlan.isAfter(today) && nowPlan.isBefore(prevPlan) ->
                        lines.add(Line(Tone.WARN, "Budget date moved earlier: ${quarter(nowPlan)}, was ${quarter(prevPlan)}", 2.5))
                    !due && prevPlan.isAfter(today) && nowPlan.isAfter(prevPlan) ->
                        lines.add(Line(Tone.GOOD, "Budget date moved later: ${quarter(nowPlan)}, was ${quarter(prevPlan)}", 7.0))
                }
            }
        }

        // The previous recommendation, still open or done. When the previous visit recorded none,
        // the one carried on this visit stands in.
        val prevAction = previous.actionRequired.trim().ifBlank { visit.previousActionRequired.trim() }
        val blank = prevAction.isBlank()
        if (
            !blank && !Narrative.saysNothing(prevAction) && !prevAction.equals("None", true) &&
            !prevAction.equals("None.", true)
        ) {
            // The first sentence is taken, its trailing period dropped, and it is shortened to 64
            // characters.
            val first = shorten(prevAction.substringBefore(". ").trim().trimEnd('.'), 64)
            val open = listOf(visit.actionRequired) + visit.findings.filter(Finding::isOpen).map { "${it.title} ${it.detail}" }
            // Done only when the recommendation covers battery work, a replacement shows, and no
            // battery is left over the replace line.
            val batteriesDone = OhmeeReport.coversBatteryWork(prevAction) &&
                (newSet || lines.any {
                    it.text.startsWith("Back under the replace") || it.text.contains("back under the replace") ||
                        it.text.contains("replaced since")
                }) &&
                now.none { it.ref > 0 && it.imp >= it.ref * profile.replaceFactor }
            when {
                // Still open wins over done when both would apply.
                open.any { sharesWork(prevAction, it) } ->
                    lines.add(Line(Tone.WARN, "Still open from $since: $first", 3.5))
                batteriesDone ->
                    lines.add(Line(Tone.GOOD, "Done since $since: $first", 5.0))
            }
        }

        // Checklist items changing state in either direction.
        if (visit.checklist.isNotEmpty() && previous.checklist.isNotEmpty()) {
            val prevById = previous.checklist.associateBy(ChecklistEntry::itemId)
            // The air_filters item is never reported as a checklist change.
            for (e in visit.checklist.filter { it.itemId != "air_filters" }) {
                // Items present on only one visit are skipped.
                val p = prevById[e.itemId] ?: continue
                val item = Checklist.byId[e.itemId]
                val nowBad = isIssue(item, e.flagged, e.comment)
                val wasBad = isIssue(item, p.flagged, p.comment)
                // One line per item, the state change leading and the comment trailing.
                val text = item?.text ?: e.itemId
                when {
                    nowBad && !wasBad -> {
                        val detail = if (e.comment.isNotBlank()) {
                            ", ${shorten(e.comment.trim().trimEnd('.'), 40)}"
                        } else ""
                        lines.add(Line(Tone.WARN, "New on the checklist: $text$detail", 4.5))
                    }
                    wasBad && !nowBad -> lines.add(Line(Tone.GOOD, "Cleared on the checklist: $text", 7.5))
                }
            }
        }

        // The event log: the first notable fact, when the events text changed. The parameters'
        // event field stands in when the service notes have none.
        val events = visit.serviceNotes.events.ifBlank { visit.parameters["event"].orEmpty() }.trim()
        val prevEvents =
            previous.serviceNotes.events.ifBlank { previous.parameters["event"].orEmpty() }.trim()
        // Only a log EventLog marks as not clean gives a line, with its "Log: " or "Checklist: "
        // prefix removed. It is also reported only when the events text differs from the previous
        // visit, ignoring case.
        val notable = EventLog.of(visit, previous, events)
            ?.takeIf { !it.clean }?.facts?.firstOrNull()
            ?.replace(Regex("^(?:Log|Checklist): "), "")
        if (notable != null && !events.equals(prevEvents, true)) {
            lines.add(
                Line(
                    Tone.WARN,
                    "Event log: ${shorten(notable.substringBefore(". ").trim().trimEnd('.'), 60)}",
                    4.8,
                ),
            )
        }

        // Voltage parameters that moved.
        val set = setOf("input_volts", "output_volts", "battery_volts")
        // Only parameter changes among the three voltage fields become lines. A fraction of 0.06
        // reads as "(+6%)".
        for (c in Comparison.compare(previous, visit, ComparisonThresholds(Double.MAX_VALUE, 0.05, set))
            .filterIsInstance<Change.ParameterChange>()) {
            lines.add(
                Line(
                    Tone.WARN,
                    "%s %s, was %s (%+.0f%%)".format(Locale.US, c.label, plain(c.after), plain(c.before), 100 * c.fraction),
                    5.5,
                ),
            )
        }

        // Service load moved by five points or more; runtime by two minutes or a fifth.
        val load = OhmeeReport.loadPct(visit)
        val prevLoad = OhmeeReport.loadPct(previous)
        var steadyLoad: Line? = null
        if (load != null && prevLoad != null) {
            // The threshold is absolute percentage points: 40 to 46 is reported, 40 to 44 is
            // steady.
            if (abs(load - prevLoad) >= LOAD_POINTS) {
                lines.add(Line(Tone.PLAIN, "Load %s, was %s in %s".format(Locale.US, pct(load), pct(prevLoad), since), 8.0))
            } else {
                steadyLoad = Line(Tone.PLAIN, "Load %s, %s in %s".format(Locale.US, pct(load), pct(prevLoad), since), 0.0)
            }
        }
        val rt = minutes(visit.estimatedRuntime)
        val prevRt = minutes(previous.estimatedRuntime)
        // The threshold is the larger of 2 minutes and a fifth of the previous runtime, using
        // integer division. Previous 60 needs a 12-minute move, previous 8 needs 2.
        if (rt != null && prevRt != null && abs(rt - prevRt) >= maxOf(2, prevRt / 5)) {
            lines.add(
                Line(
                    if (rt < prevRt) Tone.WARN else Tone.PLAIN,
                    "Runtime ${runtime(rt)}, was ${runtime(prevRt)}",
                    if (rt < prevRt) 5.2 else 8.5,
                ),
            )
        }

        // The battery set aging toward life.
        age(forecast, today)?.let { (years, life) ->
            if (life - years <= 1.0) lines.add(
                Line(
                    Tone.WARN,
                    "Batteries %s old, %s of a %s life".format(
                        Locale.US,
                        yearsWord(years),
                        if (years >= life) "past the end" else "near the end",
                        lifeWord(life),
                    ),
                    6.8,
                ),
            )
        }

        val sinceDay = prevDay?.format(DAY) ?: "the previous report"
        // The quiet form carries at most the steady highest-battery and load lines.
        if (lines.isEmpty()) {
            return Notes("No notable changes since $sinceDay", listOfNotNull(steadyHigh, steadyLoad).take(2), Kind.QUIET)
        }
        // Lower rank comes first. sortedBy is stable, so equal ranks keep the order they were
        // added in before the cap cuts.
        return Notes("Since the report of $sinceDay", lines.sortedBy(Line::rank).take(CAP), Kind.CHANGES)
    }

    // ---------------------------------------------------------------------------------------

    /** Baseline form: the first report on file has nothing to compare, so it says what it measured. */
    private fun baseline(visit: Visit, now: List<Read>, forecast: BatteryForecast.Forecast?, lithium: Boolean, today: LocalDate): Notes {
        val lines = ArrayList<Line>()
        if (now.isNotEmpty()) {
            // Distinct string labels among the readings, so a string with several jars counts
            // once.
            val strings = now.map(Read::label).distinct().size
            val n = now.size
            val noun = if (now.any { it.span > 1 }) "readings" else "batteries"
            lines.add(Line(Tone.PLAIN, "$n $noun read in $strings string${if (strings == 1) "" else "s"}", 0.0))
            val high = now.maxBy(Read::imp)
            // Judged against the default profile; a reading under both lines shows as good.
            val tone = level(high, AssessmentProfile.DEFAULT).let { if (it == Tone.PLAIN) Tone.GOOD else it }
            lines.add(
                Line(
                    tone,
                    if (high.ref > 0) {
                        "Highest battery %s at %.2f mΩ, %.2f times the %.2f reference".format(Locale.US, name(high), high.imp, high.imp / high.ref, high.ref)
                    } else {
                        "Highest battery %s at %.2f mΩ; no reference on file".format(Locale.US, name(high), high.imp)
                    },
                    0.0,
                ),
            )
        } else if (lithium) {
            lines.add(Line(Tone.PLAIN, "Lithium-ion modules, checked with the maker's tool", 0.0))
        }

        // Load and runtime share one line.
        val load = OhmeeReport.loadPct(visit)
        val rt = minutes(visit.estimatedRuntime)
        listOfNotNull(
            load?.let { "Load ${pct(it)}" },
            rt?.let { "runtime ${runtime(it)}" },
        ).joinToString("; ").takeIf { it.isNotBlank() }?.let { lines.add(Line(Tone.PLAIN, it, 0.0)) }

        age(forecast, today)?.let { (years, life) ->
            lines.add(Line(if (life - years <= 1.0) Tone.WARN else Tone.PLAIN, "Batteries ${yearsWord(years)} old, of a ${lifeWord(life)} life", 0.0))
        }
        return Notes("First report on file for this unit", lines.take(CAP), Kind.FIRST)
    }

    /**
     * A ref of 0.0 means no reference for this reading's span. level() and the crossing filters
     * treat it as not judgeable.
     */
    internal data class Read(val t: StringTest, val jar: Int, val imp: Double, val ref: Double, val span: Int) {
        val label get() = t.label
    }

    /** Usable, attributable readings of a visit — suspects and the carried strings excluded, honoring
     *  the span each string was read in so it compares like with like. */
    private fun reads(v: Visit, carriedLabels: Set<String>, lithium: Boolean): List<Read> {
        val spans = ReadingSpans.forVisit(v, lithium)
        // Strings with no jars or carried over are dropped, as are suspect jars and non-positive
        // impedances. A string missing from spans is read as SINGLE.
        return ChartImport.realStrings(v.stringTests).filter { it.jars.isNotEmpty() && it.label !in carriedLabels }.flatMap { t ->
            val span = spans[t.label] ?: ReadingSpan.SINGLE
            val open = t.suspectJars().toSet()
            t.jars.filter { it.jar !in open && it.impedanceMilliOhm > 0.0 }.map { j ->
                // The reference follows the value's span; without one, a group comparison is not
                // defined and the crossing logic must not fire.
                Read(t, j.jar, j.impedanceMilliOhm, if (t.referenceImpedanceMilliOhm > 0) span.reference(t) else 0.0, span.batteries)
            }
        }
    }

    /**
     * Replace is tested first, so a reading over both factors is BAD.
     */
    private fun level(r: Read, p: AssessmentProfile): Tone = when {
        r.ref <= 0 -> Tone.PLAIN
        r.imp >= r.ref * p.replaceFactor -> Tone.BAD
        r.imp >= r.ref * p.warningFactor -> Tone.WARN
        else -> Tone.PLAIN
    }

    // ---- wording -------------------------------------------------------------------------

    /** "B3, String A" for a single battery, "Reading 3, String A" for a reading spanning several. */
    private fun name(r: Read): String = (if (r.span > 1) "Reading " else "B") + r.jar + ", String ${r.label}"

    /** Worst first: a single battery with both readings, otherwise two named and the count of the rest. */
    private fun listNames(list: List<Pair<Read, Read>>): String {
        // This divides by ref, which is safe because callers pass only pairs with ref > 0. With
        // three or more, the two worst are named and the rest counted as "and N more".
        val byWorst = list.sortedByDescending { it.first.imp / it.first.ref }
        return if (byWorst.size == 1) {
            "%s, %.2f mΩ, was %.2f".format(Locale.US, name(byWorst[0].first), byWorst[0].first.imp, byWorst[0].second.imp)
        } else {
            byWorst.take(2).joinToString("; ") { name(it.first) } +
                if (byWorst.size > 2) " and ${byWorst.size - 2} more" else ""
        }
    }

    private fun count(n: Int, what: String) =
        if (n == 1) "Newly over the $what line" else "$n batteries newly over the $what line"

    private fun crossed(high: Read, list: List<Pair<Read, Read>>) =
        list.any { (r, _) -> r.label == high.label && r.jar == high.jar }

    /** The rise of the lead battery, when it alone crossed the line and the lead line is folded in. */
    private fun rise(merged: Boolean, high: Read, list: List<Pair<Read, Read>>): String {
        // Empty unless the lead line was folded in and the lead battery is the only crossing. For
        // example, 3.00 to 3.60 adds ", up 20%".
        if (!merged || list.size != 1 || !crossed(high, list)) return ""
        val (r, p) = list[0]
        if (p.imp <= 0) return ""
        return ", up %.0f%%".format(Locale.US, (r.imp - p.imp) / p.imp * 100)
    }

    // ---- parsing -------------------------------------------------------------------------

    /** A checklist flag counts as an issue unless the item is one the report treats as routine for
     *  that comment. */
    private fun isIssue(item: ChecklistItem?, flagged: Boolean, comment: String): Boolean =
        flagged && (item == null || !OhmeeReport.routine(item, comment))

    /** Shared-work test for "still open" and "done" notices: two distinctive words in common, so
     *  words recurring across unrelated recommendations and the work's own name never create a
     *  link by themselves. */
    internal fun sharesWork(a: String, b: String): Boolean {
        val skip = setOf(
            "replace", "replaced", "replacement", "battery", "batteries", "string",
            "should", "recommend", "recommended", "please", "there", "which", "their", "about",
            "during", "visit", "required", "action", "check", "checked",
        )
        fun words(s: String) =
            Regex("[a-z]+").findAll(s.lowercase(Locale.ROOT)).map(MatchResult::value)
                .filter { it.length >= 5 || it in setOf("fan", "fans", "cap", "caps") }
                .filter { it !in skip }.toSet()
        // Two distinct shared words are needed. "Replace fans and clean filters" against "fans
        // noisy, filters dusty" share fans and filters, which is a match. "replace" is skipped,
        // and short words other than fan/cap forms are ignored.
        return (words(a) intersect words(b)).size >= 2
    }

    private fun quiet(events: String) = Regex(
        """\b(no (alarms?|events?|faults?)|normal activity|normal operation|none)\b""", RegexOption.IGNORE_CASE,
    ).containsMatchIn(events)

    /** Runtime minutes from the stored "7 h 34 m (cutoff)" / "107 min" / "2 h" shapes. The
     *  parenthesized qualifier is dropped first: its digits are not runtime and must not win the
     *  comparison. */
    internal fun minutes(runtime: String): Int? {
        // The parenthesized qualifier is stripped first, then the patterns run from most to least
        // specific. Checked the other way round, "7 h 34 m" would match the hours pattern as 420
        // or the minutes pattern as 34 instead of 454. "107 min" gives 107, "2 h" gives 120, and
        // anything else gives null.
        val t = runtime.replace(Regex("""\s*\(.*\)\s*$"""), "")
        Regex("""(\d+)\s*h\s*(\d+)\s*m""", RegexOption.IGNORE_CASE).find(t)
            ?.let { return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
        Regex("""(\d+)\s*(h|hr|hrs|hours?)\b""", RegexOption.IGNORE_CASE).find(t)
            ?.let { return it.groupValues[1].toInt() * 60 }
        Regex("""(\d+)\s*(min|m)\b""", RegexOption.IGNORE_CASE).find(t)
            ?.let { return it.groupValues[1].toInt() }
        return null
    }

    /**
     * From two hours up, this rounds to the nearest hour: 149 gives "2 h", 150 gives "3 h". Below
     * 120 it shows minutes.
     */
    private fun runtime(m: Int) = if (m >= 120) "${(m + 30) / 60} h" else "$m min"
    /**
     * Anything from 99.5 up, including loads over 100, shows as "100%".
     */
    private fun pct(p: Double) = if (p >= 99.5) "100%" else "%.0f%%".format(Locale.US, p)
    /**
     * Whole values drop the decimal: 230.0 gives "230", 229.75 gives "229.8".
     */
    private fun plain(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else "%.1f".format(Locale.US, d)
    /**
     * The result is at most n characters including the ellipsis, cut back to the last space and
     * stripped of a trailing comma, semicolon or colon. With no space to cut at, n - 1 characters
     * are kept.
     */
    private fun shorten(s: String, n: Int) =
        if (s.length <= n) s else s.take(n - 1).substringBeforeLast(' ').trimEnd(',', ';', ':') + "…"

    private fun quarter(d: LocalDate): String = OhmeeReport.quarterOf(d)

    /**
     * A full ISO date-time is tried first, then the first ten characters as a date. Null makes
     * callers say "the previous report".
     */
    private fun day(iso: String): LocalDate? = runCatching { LocalDateTime.parse(iso).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()

    /** Years since installation and the forecast's service life. */
    private fun age(f: BatteryForecast.Forecast?, today: LocalDate): Pair<Double, Double>? {
        val installed = f?.installed ?: return null
        // 365.25 days per year. An install date after today gives null, so no age line.
        val years = ChronoUnit.DAYS.between(installed, today) / 365.25
        return if (years < 0) null else years to f.serviceLifeYears
    }

    /**
     * Whole years are truncated: 2.9 gives "2 years".
     */
    private fun yearsWord(y: Double) = if (y < 1.0) "under a year" else "${y.toInt()} year${if (y.toInt() == 1) "" else "s"}"
    /** Worded the way the forecast words a typical life. */
    private fun lifeWord(l: Double) = BatteryForecast.lifeWord(l)

    const val CAP = 6
    const val HIGH_MOVE = 0.05
    const val VOLT_MOVE = 0.05
    const val LOAD_POINTS = 5.0

    /**
     * Locale.US keeps month abbreviations in English whatever the device locale.
     */
    private val DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)
}
