package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.LithiumOutlook
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.battery.StringSummary
import com.rentania.upspm.core.battery.retestJars
import com.rentania.upspm.core.battery.summarize
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.battery.voltageOnlyJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.report.EventLog
import com.rentania.upspm.core.report.ReportTokens
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.RegexOption

object Narrative {

    /**
     * Only the first five fields are required; the others default to empty text or lists, and
     * jobType to PM.
     */
    data class Draft(
        val inspection: String,
        val measurements: String,
        val batteries: String,
        val checklist: String,
        val facts: List<String>,
        val outlook: String = "",
        val recommendations: String = "",
        val actionRequired: String = "",
        val events: String = "",
        val jobType: JobType = JobType.PM,
        val spanNote: String = "",
        val spanWords: String = "",
        val resolvedBatteryItems: List<String> = emptyList(),
        val withheld: List<String> = emptyList(),
        val checklistItems: List<String> = emptyList(),
    )

    /** Names the Generex system as the source of the battery data. */
    const val GENEREX_SOURCE = "The battery data was gathered from the Generex system."

    /** Batteries are flagged over the replacement line while Action Required says nothing is needed. */
    const val OVER_LINE_NO_ACTION = "Batteries are over the replacement line, but Action Required says there is none. " +
        "Check Action Required."

    /** "exceeded limits", "over the safe range", "above the tolerance", "failed the impedance". */
    private val OVER_LIMITS = Regex(
        """\b(?:exceed\w*|over|above|beyond|outside|out of)\b[^.;]{0,40}?\b(?:limits?|levels?|lines?|values?|specs?|specifications?|thresholds?|tolerances?|resistance|impedance|range)\b|\bfail\w* (?:the )?(?:impedance|resistance)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** A mention of a battery or a jar. */
    private val BATTERY_WORD = Regex("""\bbatter(?:y|ies)\b|\bjars?\b""", RegexOption.IGNORE_CASE)

    /** Words about battery work or the batteries' condition. */
    private val BATTERY_WORK = Regex(
        """\b(?:replac\w*|plan\w*|budget\w*|monitor\w*|watch\w*|check\w*|re-?test\w*|impedance|resistance|end of (?:its |their )?(?:service |expected )?life|exceed\w*|aging|ageing|old|age|warranty|creep\w*)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Words about a set being stored, removed, disposed of or picked up on site. */
    private val OLD_SET_ON_SITE = Regex(
        """\b(?:stored|store|remov\w*|dispos\w*|recycl\w*|haul\w*|on site|on-site|in the room|pick(?:ed)? up)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Words naming the unit or its parts rather than the batteries. */
    private val UNIT_WORD = Regex(
        """\b(?:unit|ups|system|module|capacitors?|fans?|filters?|breakers?|battery monitor|generex|bms)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Ages written out as words, indexed by their number of years. */
    private val AGE_WORDS = listOf(
        "zero", "one", "two", "three", "four", "five", "", "seven", "eight", "nine", "",
        "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
        "nineteen", "twenty", "twenty-one", "twenty-two", "twenty-three", "twenty-four", "twenty-five",
    )
    /** A "Label: acceptable" style status line. */
    private val STATUS_LINE = Regex(
        """^(?:[A-Za-z0-9 ._/-]+:\s*)+[A-Za-z0-9 ._/-]*\b(?:acceptable|normal|ok|okay|good|none|clear|cleared)\b[A-Za-z0-9 ._/-]*$""",
        RegexOption.IGNORE_CASE,
    )
    /** Words that make a status line report a problem. */
    private val STATUS_BAD = Regex(
        """\b(?:alarms?|faults?|fail\w*|errors?|warnings?|abnormal|out of|low|high|over\w*|under\w*|shutdown|off|trip\w*|lost|loss)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Entries that say there is nothing to do. */
    private val NOTHING = setOf(
        "", "none", "", "", "no recommendations", "no recommendation",
        "no action required", "no action", "no action required at this time", "nothing",
    )

    /** Recommendation sentences the app writes itself. */
    private val GENERATED: List<Regex> = run {
        val run = ""
        val runs = run + "(?:(?:, | and )" + run + ")*"
        val group = "String [A-Za-z0-9]+ (?:battery|batteries|reading|readings) " + runs
        val pos = group + "(?:(?:, | and )" + group + ")*"
        val isAre = "(?:it is|they are)"
        listOf(
            "Replace (?:the batteries in )?" + pos + "(?:; " + isAre + " above the replacement level)?\\.",
            "Check " + pos + " again at the next visit(?:; " + isAre + " above the warning level)?\\.",
            pos + " reads \\d+\\.\\d times its reference, over the (?:replacement|warning) line at [\\d.]+ times" +
                "(?:; check it again at the next visit)?\\.",
            pos + " are over the (?:replacement|warning) line at [\\d.]+ times the reference," +
                " the (?:worst|highest) at \\d+\\.\\d times(?:; check them again at the next visit)?\\.",
            "Re-test " + pos + "; no reading was taken this visit\\.",
            "Schedule the work (?:listed )?under Action Required as soon as possible\\.",
            "The batteries did not support the load test; replace them before the system is relied on for backup\\.",
            "Investigate the events in the event log\\.",
            "Resolved this visit: .+",
            "Investigate the condition reported by the UPS: .+",
        ).map { Regex(it, RegexOption.IGNORE_CASE) } + listOf(
            Regex("""Replace .+ (?:is|are) over the replacement line\."""),
            Regex(".+ battery (?:time )?in positions \\d+.* no reading\\."),
            Regex("(?:.+ aligned in positions|No reading for) .* (?:positions \\d|battery charge measurement)\\..*"),
        )
    }

    /** The app's list sentences; one that the emptied tail of `list` leaves invalid is left out. */
    private val GENERATED_LISTS: List<Regex> = run {
        val item = "String [A-Za-z0-9]+ (?:jars?|battery|batteries) "
        val list = item + "\\d+(?:(?:,? and |, )(?:" + item + ""
        listOf(
            "Replace the batteries above the replacement level \\(\\d+% of reference\\): " + list + "\\.",
            "Monitor the batteries above the warning level \\(\\d+% of reference\\) at the next visit: " + list + "\\.",
            "Re-test " + list + ", for which no reading was captured this visit\\.",
        ).mapNotNull { runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull() }
    }
    private fun generated(t: String) = GENERATED.any { it.matches(t) } || GENERATED_LISTS.any { it.matches(t) }

    /** A battery named the way the app names it: "String D1 battery 5", "String S1 readings 9 to 14". */
    private val NAMED = Regex(
        "String ([A-Za-z0-9]+) (?:jars?|batter(?:y|ies)|readings?) (\\d+(?: to \\d+)?(?:(?:,? and |, )\\d+(?: to \\d+)?)*)",
        RegexOption.IGNORE_CASE,
    )

    /** An app-written line about batteries for which no reading was captured. */
    private val APP_NO_READING = Regex(
        "^\\s*(?:[-*\u2022]\\s*)?(?:No reading was captured for |Re-test .*, for which no reading was captured this visit)",
        RegexOption.IGNORE_CASE,
    )
    /** "<Kind> batteries gave no reading (String … ) and should be re-tested at the next visit." */
    private val APP_GAVE_NO_READING = Regex(
        "^[A-Z][a-z]+ (?:batter(?:y|ies)|readings?) gave no reading \\(String [A-Za-z0-9]+ (?:batter(?:y|ies)|readings?)" +
        " [^()]*\\) and should be re-tested at the next visit\\.?$",
    )

    /** Battery advice the app writes itself, matched case-sensitively. */
    private val APP_WRITTEN: List<Regex> = run {
        val deg = ""
        listOf(
            "Replace the (one failed battery|\\d+ failed batteries) now(; the rest of the set is not at end of life on today's readings)?\\.",
            "Have the float current and the charger voltage checked before the next visit; the batteries are running warmer than the room on float, which is the first sign of thermal runaway\\.",
            "Check the battery room temperature and the float current; the batteries are hot for a VRLA set on float\\.",
            "Bring the battery room temperature down toward 25" + deg +
                " if it runs as warm as this visit's reading; every \\d+(\\.\\d+)?" + deg +
                " above it halves the batteries' remaining life\\.",
            "Bring the battery room temperature down toward 25" + deg + "; every 8" + deg +
                " above it halves the batteries' service life\\.",
        ).map { Regex(it) }
    }

    /** The plain replace/check directives that name battery positions. */
    private val BARE_DIRECTIVE: List<Regex> = run {
        val run = ""
        val runs = run + "(?:(?:, | and )" + run + ")*"
        val group = "String [A-Za-z0-9]+ (?:battery|batteries|reading|readings) " + runs
        val pos = group + "(?:(?:, | and )" + group + ")*"
        listOf(
            "Replace (?:the batteries in )?" + pos + "\\.",
            "Check " + pos + " again at the next visit\\.",
        ).map { Regex(it, RegexOption.IGNORE_CASE) }
    }
    /** A sentence that opens by leaning on the one before it. */
    private val LEANS_BACK = Regex(
        "^(?:in addition|additionally|also|furthermore|moreover|besides|as well|plus|" +
        "and|but|however|likewise|similarly|further(?:more)?)\\b|^(?:their|they|these|those|its|it)\\b",
        RegexOption.IGNORE_CASE,
    )
    /** The connective word opening such a sentence, with its comma and the spaces after it. */
    private val CONNECTIVE = Regex(
        "^(?:in addition|additionally|also|furthermore|moreover|besides|as well|plus|and|but|however|likewise|similarly|further(?:more)?)\\b,?\\s*",
        RegexOption.IGNORE_CASE,
    )
    /** "Nothing at this time" is as much an answer to "is an action required" as "None" is. */
    private val FILLER = setOf("", "at this time", "at the moment", "currently", "thank you", "thanks")
    /** What a recommendation asks for. */
    private val WORK_VERB = Regex(
        "\\b(replac|check|monitor|clean|torqu|repair|install|order|quot|schedul|test|inspect|investigat)\\w*"
    )

    /** "and" followed by more content, unless it only goes on to say there is nothing further. */
    private val AND_MORE = Regex("""\band (?!(no|none|nothing|n/?a|further|actions?|recommendations?|issues?|problems?|concerns?)\b)\S""")

    /** Words allowed in an event-log note that reports nothing abnormal. */
    private val QUIET_NONE = "abnormal abnormall concerning significant irregular unusual unexpected new active critical major serious other further recent battery battery-related alarm fault event events alarms faults error errors warning warnings issue issues problem problems alert alerts activity entries or and no present recorded logged noted found seen shown reported listed occurred on in the log logs concern concerns"
        .split(*charArrayOf()).toSet()
    /** Words allowed in an event-log note that calls the activity normal. */
    private val QUIET_NORMAL = "normal routine all event events activity entry entries only light busy low minimal typical regular but period otherwise logged recorded noted shown shows showed looks appears was were is are operation operations the log history behavior behaviour very just fairly everything moderate and reviewed found reflect reflects reveal reveals show they of in last year logs quiet clear"
        .split(*charArrayOf()).toSet()
    /** Qualifiers that describe the event activity as quiet. */
    private val QUIET_QUALIFIER = setOf(
        "normal", "routine", "light", "minimal", "typical", "regular", "", "moderate", "quiet", "clear",
    )
    private val EVENT_NOUN = setOf("event", "events", "entry", "entries", "activity")
    /** Qualifiers that describe the event activity as busy. */
    private val BUSY = setOf("heavy", "high", "significant")
    /** Words that can follow "since": dates, months and references to a visit, service or startup. */
    private val SINCE = Regex(
        "\\d{1,4}([/-]\\d{1,4})*|jan\\w*|feb\\w*|mar\\w*|apr\\w*|may|jun\\w*|jul\\w*|aug\\w*|sep\\w*|oct\\w*|nov\\w*|dec\\w*|the|our|last|previous|prior|visit|pm|service|inspection|system|start|started|startup|start-up|up|install\\w*|commission\\w*"
    )
    /** A leading "DC:" or "Date code:" label. */
    private val CODE_PREFIX = Regex("^(?:dc|date\\s*code)\\s*:?\\s*", RegexOption.IGNORE_CASE)
    private val FULL_DATE = Regex("")
    private val MIXED_PART = Regex("")

    /** Drafts the report sections and the facts sheet for [visit]. */
    fun draft(
        visit: Visit,
        previous: Visit?,
        changes: List<Change> = previous?.let { Comparison.compare(it, visit) }.orEmpty(),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        outlook: BatteryForecast.Forecast? = null,
        carriedFrom: Visit? = null,
        typedAction: String? = null,
    ): Draft {
        // PDU visits have a narrative of their own.
        if (visit.isPdu) return PduNarrative.draft(visit, previous, typedAction)
        val facts = mutableListOf<String>()
        val jobType = JobType.forDraft(visit)
        val byId = visit.checklist.associateBy { it.itemId }

        // ----- Defects / anything needing action -----
        val open = mutableListOf<String>()
        val found = visit.sectionIssues.mapValues { it.value.trim() }
        visit.sectionIssues["inspection"]?.trim()?.takeIf { it.isNotBlank() }?.let { open += it.trimEnd(*charArrayOf()) }
        val sentHand = NarrativeChecks.handListed(visit, previous)
        val auto = NarrativeChecks.inspection(visit, previous)
        open.forEach { facts += "Inspection issue: $it" }
        visit.sectionIssues["measurements"]?.trim()?.takeIf { it.isNotBlank() }
            ?.let { facts += "Measurements issue reported by the technician: $it" }
        visit.sectionIssues["batteries"]?.trim()?.takeIf { it.isNotBlank() }
            ?.let { facts += "Battery issue reported by the technician: $it" }
        visit.sectionIssues["checklist"]?.trim()?.takeIf { it.isNotBlank() }
            ?.let { facts += "Checklist issue reported by the technician: $it" }

        // ----- Measurements -----
        val readings = NarrativeReadings.measured(visit, previous, carriedFrom)
        val carried = NarrativeReadings.carriedCount(visit, previous, carriedFrom)
        // Nothing was read on site but values were carried from the last visit:
        // a carried runtime must not pass for one measured today.
        val couldnt = !readings.anyToday && carried > 0
        val noRuntime = couldnt && runtimeCarried(visit, previous, carriedFrom)
        val estimate = RuntimeEstimator.tilde(visit.estimatedRuntime.trim()).takeIf { it.isNotBlank() && !noRuntime }
        estimate?.let { facts += "Estimated battery runtime at the present load: $it" }

        // System changes, split so the output load is stated on its own.
        val outputLoadKey = listOf("output_load_percent", "")
            .firstOrNull { visit.parameters[it] != null && draftReadToday(visit, previous, carriedFrom, it) }
        val load = outputLoadKey?.let { visit.parameters[it] }
        val paramChanges = changes.filterIsInstance<Change.ParameterChange>()
        val getting = paramChanges.firstOrNull { it.parameterId == "output_load_percent" }.takeIf { load != null }
        val fewer = paramChanges.filterNot { it === getting }
        // An event-log concern feeds the recommendations below.
        val detail = visit.parameters["event"]?.takeIf { draftReadToday(visit, previous, carriedFrom, "event") }?.trim().orEmpty()
        val concerns = detail.takeIf { it.isNotBlank() && EventLog.weigh(it) == EventLog.Weight.CONCERN }

        facts += readings.facts
        // A change that restates the measured figures belongs in the measured account, or it reads as said twice.
        val folded = fewer.filter { readings.anyToday && NarrativeReadings.kind(visit.unit.parameterLayout, it.parameterId)?.second in setOf(NarrativeReadings.Q.LOAD, NarrativeReadings.Q.KW) }
        val fewest = fewer - folded.toSet()
        val measurements = buildString {
            val finding = found["measurements"]?.takeIf { it.isNotBlank() }
            if (finding != null) {
                append(finding.trimEnd(*charArrayOf()) + ".")
            } else if (readings.anyToday) {
                val lead = if (readings.sides.isEmpty()) "The system readings were"
                    else "The ${and(readings.sides)} readings were"
                append("$lead checked.")
            } else if (carried > 0) {
                append("The system parameters were not re-read on this visit; the table shows the last visit's values.")
            } else {
                append(
                    if (fewest.isEmpty()) draftPick(visit, listOf(
                        "All system parameters are normal.",
                        "All readings are normal.",
                        "System parameters were recorded and are normal.",
                    ), 2)
                    else "System parameters were recorded."
                )
            }
            // A hand-noted load percent is stated only when the machine did not read the load.
            val pct = load?.let { Regex("").matchEntire(it.trim())?.groupValues?.get(1)?.toDoubleOrNull() }
                .takeIf { !readings.loadRead }
            val machinesSaid = "The load is about "
            readings.sentences.filterNot { pct != null && it.startsWith(machinesSaid) }.forEach { sentence -> append(" $sentence") }
            if (pct != null) {
                append(" ${machinesSaid}${Math.round(pct)} percent of the unit's rating.")
                facts += "Load today: about ${Math.round(pct)} percent of the unit's rating"
            }
            if (fewest.size == 1) append(" The ${lower(fewest[0].label)} reading changed noticeably since the last visit.")
            else if (fewest.size > 1) append(" ${cap(words(fewest.size))} readings changed noticeably since the last visit: ${and(fewest.map { lower(it.label) })}.")
            if (!noRuntime) runtimeSentence(visit, readings)?.let { append(" $it") }
            visit.roomTemperatureC?.let { append(" The room temperature was ${fmt(it)}") }
            // Only when no work item was listed.
            if (sentHand.none { it.itemId in NarrativeChecks.WORK_ITEMS }) append(" No adjustments were needed.")
        }.trim()

        paramChanges.forEach { facts += it.message }
        visit.roomTemperatureC?.let { facts += "Room temperature: ${fmt(it)}" }

        // Strings that weren't tested this visit: be explicit so nothing is inferred.
        val carriedLabels = VisitFactory.carriedStrings(visit, carriedFrom ?: previous)
        val carriedStrings = visit.stringTests.isNotEmpty() && visit.stringTests.all { it.label in carriedLabels }
        if (!carriedStrings && carriedLabels.isNotEmpty())
            facts += "Not re-tested this visit (still the previous test, not described): " + carriedLabels.sorted().joinToString { "String $it" }

        // ----- Batteries -----
        val declared = outlook?.chemistry ?: BatteryChemistry.detect(visit, listOfNotNull(previous))
        val outlookChem = declared.lithium
        // What each reading spans decides how counts are worded and which reference a reading is judged by.
        val spans = ReadingSpans.forVisit(visit, outlookChem)
        var batterySpanNote = ""
        var batterySpanWords = ""
        if (outlookChem) {
            facts += "Battery chemistry: ${declared.label} (${declared.reason}). " +
                "Lithium-ion modules are checked with the manufacturer's tool; the lead-acid impedance limits, " +
                "the 5 to 6-year VRLA life, float and thermal-runaway advice do not apply"
            val horizon = outlook?.ageBasedEnd?.takeIf { visit.outlookInReport }
                ?.let { ", runs out ${it.format(DateTimeFormatter.ofPattern("", Locale.US))}" } ?: ""
            facts += "Lithium-ion design life: ${fmt(profile.lithiumDesignLifeYears)} years$horizon"
            LithiumOutlook.stateOfHealth(visit).takeIf { it.isNotEmpty() }?.let { facts += "State of health (manufacturer's tool): ${LithiumOutlook.sohWords(it)}" }
        }
        val bt = visit.batteryTest
        // Nothing measured on battery today (strings carried over from the last visit):
        // only a typed note stands.
        val judging = carriedStrings && bt.method !in setOf("load", "runtime", "monitor") &&
            bt.loadPercent == null && bt.durationMinutes == null && bt.startVolts == null && bt.endVolts == null && bt.result.isBlank()
        val loadTestPara = when {
            !bt.isPresent -> ""
            judging -> bt.notes.trim().takeIf { it.isNotBlank() }?.let { n ->
                facts += "Battery note (no new battery test): $n"; if (n.endsWith(".")) "$n " else "$n. "
            } ?: ""
            else -> buildString {
                append(
                    when (bt.method) {
                        "load" -> "A load test was done with the load on battery"
                        "runtime" -> "A timed runtime test was done on battery"
                        "monitor" -> "Battery readings were taken from ${BatteryMonitor.described(visit.headerFlags)}"
                        else -> "A battery test was done"
                    }
                )
                bt.durationMinutes?.let { append(String.format(Locale.US, " for %s minutes", fmt(it))) }
                append(". ")
                when (bt.result.lowercase()) {
                    "pass" -> append("The batteries supported the load without issue. ")
                    "fail" -> append("The batteries did not support the load as expected; see Action Required. ")
                }
                if (bt.notes.isNotBlank()) append(bt.notes.trim().let { if (it.endsWith(".")) "$it " else "$it. " })
                facts += "Battery test (${bt.method}): " + listOf(
                    bt.loadPercent?.let { "${fmt(it)}" }, bt.durationMinutes?.let { "${fmt(it)} min" },
                    bt.startVolts?.let { "start ${fmt(it)}" }, bt.endVolts?.let { "end ${fmt(it)}" },
                    bt.result.takeIf { r -> r.isNotBlank() },
                ).filterNotNull().joinToString(", ")
            }
        }
        // The report the carried items came from, when it is at hand.
        val carrySource = listOfNotNull(carriedFrom, previous).firstOrNull { it.id.isNotBlank() && it.id == visit.carriedOverFromVisitId } ?: previous
        // Carried items about batteries over their limits; positive jobs carry none.
        val carriedBatteryActs = if (jobType.positive) emptyList() else {
            (items(carriedText(visit.previousActionRequired, from = carrySource, key = "actionRequired")) +
                previous?.let { items(carriedText(it.customerRecommendations, from = it, key = "recommendations")) }.orEmpty())
                .filter { overLimitsItem(it) }.distinctBy { same(it) }
        }
        var resolvedCarried = emptyList<String>()
        val battery = buildString {
            found["batteries"]?.takeIf { it.isNotBlank() }?.let { append(it.trimEnd(*charArrayOf()) + ". ") }
            if (jobType.newBatteries) {
                append(newSetSentence(visit, jobType))
                facts += newSetFact(visit, jobType)
            }
            val reTested = if (carriedStrings) emptyList() else visit.stringTests.filter { it.label !in carriedLabels }
            if (loadTestPara.isNotBlank()) append(loadTestPara)
            if (reTested.isEmpty()) {
                if (jobType.newBatteries && loadTestPara.isBlank()) {
                    append("The new batteries were checked for placement and secure connections, and the unit was returned to normal operation on the new set.")
                    facts += "No impedance test of the new set today"
                } else if (loadTestPara.isBlank()) append("The batteries were checked for placement and condition. ")
                if (carriedStrings) {
                    // Without the older test's date a carried reading reads as today's.
                    val date = testDate(visit.carriedOverFromDate.ifBlank { (carriedFrom ?: previous)?.startedAt.orEmpty() })
                    val shown = date.ifBlank { "last" }
                    append(" The readings shown are from the $shown test.")
                    facts += "No new battery test on this visit yet; the report still shows the $shown test"
                }
            } else if (!outlookChem) {
                val gapJars = reTested.flatMap { t -> t.retestJars(visit).map { t.label to it } }
                val dead = reTested.flatMap { t -> t.voltageOnlyJars().map { t.label to it } }
                val spanLabels = reTested.filter { t -> draftSpan(spans, t).multi }.map { it.label }.toSet()
                val bn = if (spanLabels.isNotEmpty()) "reading" else "battery"
                val perString = reTested.mapNotNull { t ->
                    val ref = draftJudgeRef(spans, t)
                    val th = profile.thresholds(ref)
                    val omit = t.suspectJars().toSet()
                    val kept = t.jars.filter { it.jar !in omit }.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
                    if (kept.isEmpty()) null else t to summarize(kept, th)
                }
                val judged = perString.filter { it.first.referenceImpedanceMilliOhm > 0.0 }
                val worst = judged.map { it.second.worstStatus }.maxOrNull() ?: JarStatus.OK
                val unref = perString.filter { !(it.first.referenceImpedanceMilliOhm > 0.0) }.map { it.first.label }
                val noRef = when {
                    unref.isEmpty() -> ""
                    unref.size == perString.size -> "No reference impedance is on file, so the batteries were not judged against the limits."
                    else -> "No reference impedance is on file for ${and(unref.map { "String $it" })}${if (unref.size == 1) "its" else "their"} batteries were not judged against the limits."
                }
                val jarCount = reTested.sumOf { it.jars.size }
                val allJarCount = visit.unit.battery.totalQuantity
                val multi = reTested.filter { draftSpan(spans, it).multi }
                val uniformSpan = multi.size == reTested.size &&
                    multi.map { draftSpan(spans, it).batteries }.distinct().size == 1
                val unitBatteries = reTested.sumOf { it.jars.size * draftSpan(spans, it).batteries }
                val tested = when {
                    jobType.newBatteries -> "The new batteries were tested."
                    allJarCount > unitBatteries && unitBatteries in 1..10 ->
                        cap(words(unitBatteries)) + " " + (if (unitBatteries == 1) "battery was" else "batteries were") + " spot-tested."
                    allJarCount > unitBatteries && unitBatteries > 10 -> "A spot test was done on $unitBatteries batteries."
                    unitBatteries > 1 -> "All $unitBatteries batteries were tested."
                    else -> "The batteries were tested."
                }
                append("$tested ")
                if (multi.isNotEmpty() && !jobType.newBatteries) {
                    val scaled = multi.filter { t -> draftSpan(spans, t).referenceFactor > 1 && t.referenceImpedanceMilliOhm > 0.0 }
                    val sameScale = scaled.map { t -> draftSpan(spans, t).referenceFactor to t.referenceImpedanceMilliOhm }.distinct().size == 1
                    val span = ReadingSpans.word(draftSpan(spans, multi.first()).batteries)
                    val line = if (uniformSpan) "Each reading spans $span batteries."
                        else multi.joinToString(" ") { t -> "Each reading of String ${t.label} spans ${ReadingSpans.word(draftSpan(spans, t).batteries)} batteries." }
                    batterySpanWords = ReadingSpans.word(draftSpan(spans, multi.first()).batteries) + " batteries"
                    append("$line ")
                    multi.forEach { t ->
                        val s = draftSpan(spans, t)
                        val median = t.jars.map { it.voltage }.filter { it >= 1.0 }.sorted()
                            .let { if (it.isEmpty()) 0.0 else it[it.size / 2] }
                        facts += String.format(
                            Locale.US,
                            "String %s: each of its %d readings spans %d batteries in series (about %.1f V a reading on %s V batteries); ",
                            t.label, t.jars.size, s.batteries, median, fmt(s.blockVolts),
                        ) + if (s.referenceFactor > 1 && t.referenceImpedanceMilliOhm > 0.0)
                            String.format(
                                Locale.US,
                                "each reading was judged against %d x the %s mOhm reference (%s mOhm). Say this once in the notes and count readings, not batteries",
                                s.referenceFactor, fmtRef(t.referenceImpedanceMilliOhm), fmtRef(draftJudgeRef(spans, t)),
                            )
                        else "the reference on file already fits a reading of ${ReadingSpans.word(s.batteries)} batteries. Count readings, not batteries"
                    }
                    batterySpanNote = line
                }
                if (!jobType.newBatteries && allJarCount > unitBatteries && jarCount > 0)
                    facts += if (multi.isEmpty())
                        "Batteries tested this visit: $jarCount of the unit's $allJarCount; the other ${allJarCount - jarCount} were not tested"
                    else "Batteries tested this visit: $unitBatteries of the unit's ${allJarCount}$jarCount readings; the other ${allJarCount - unitBatteries} were not tested"
                append(draftGenerexLine(facts, bt, reTested))
                val zoneReplace = judged.sumOf { it.second.replaceIndices.size }
                val zoneWarn = judged.sumOf { it.second.warningIndices.size }
                val freshFlag = if (jobType.newBatteries) " Today's readings are the new set's baseline for future visits." else ""
                // A full test with every battery within limits clears the carried over-limits items.
                val fullPass = worst == JarStatus.OK && !jobType.newBatteries && perString.isNotEmpty() && unref.isEmpty() &&
                    gapJars.isEmpty() && dead.isEmpty() && allJarCount <= unitBatteries
                if (fullPass && carriedBatteryActs.isNotEmpty()) {
                    facts += "The last report's item about batteries over their limits (\"${carriedBatteryActs.joinToString(" ")}\") " +
                        "is still carried; today's full test has every battery within limits"
                    resolvedCarried = carriedBatteryActs
                }
                val closingReading = worst == JarStatus.OK && !jobType.newBatteries && !jobType.typedNotesOnly
                // How close the highest reading comes to its reference, on a clean result.
                val margin = (if (closingReading && judged.isNotEmpty()) draftWorstRatio(judged, spans)
                    ?.takeIf { it.third > 0.0 }
                    ?.let { (t, jar, x) ->
                        val s = draftSpan(spans, t)
                        val pct = Math.round(100 * x)
                        val name = positions(listOf(t.label to jar), spanLabels)
                        facts += String.format(
                            Locale.US,
                            "Highest %s against its reference: %s is %d%% of the reference",
                            if (s.multi) "reading" else "impedance", name, pct,
                        )
                        if (!s.multi) "; the highest impedance, $name$pct% of the reference"
                        else "; the highest reading, $name$pct% of the reference" +
                            (if (s.referenceFactor > 1) " for ${ReadingSpans.word(s.referenceFactor)} batteries" else "")
                    }.orEmpty()
                else "")
                val repaired = if (resolvedCarried.isNotEmpty()) " Today's readings are within limits after the last visit's finding of batteries over their limits." else ""
                when (worst) {
                    JarStatus.OK ->
                        if (perString.isEmpty()) append(freshFlag)
                        else if (unref.isEmpty()) append("All are within acceptable limits$margin.$repaired$freshFlag")
                        else if (judged.isEmpty()) append(noRef + freshFlag)
                        else append("All ${plural(bn)}${and(judged.map { "String ${it.first.label}" })} are within acceptable limits$margin.$freshFlag $noRef")
                    JarStatus.WARNING -> {
                        val nm = named(judged.flatMap { p -> p.second.warningIndices.map { p.first.label to it } }, spanLabels)
                        append("${cap(ofCount(zoneWarn, jarCount, bn, nm))} above the warning level.")
                        if (zoneWarn in 2..<jarCount && nm != null) append(" They are $nm.")
                    }
                    JarStatus.REPLACE -> {
                        val replaceAll = judged.flatMap { p -> p.second.replaceIndices.map { p.first.label to it } }
                        val single = lone(replaceAll, spanLabels)
                        val nm = named(replaceAll, spanLabels)
                        append("${cap(ofCount(zoneReplace, jarCount, bn, nm))} above the replacement level${if (jobType.positive) "." else "; see Action Required."}")
                        if (zoneReplace in 2..<jarCount) named(judged.flatMap { p -> p.second.replaceIndices.map { p.first.label to it } }, spanLabels)?.let { append(" They are $it.") }
                        if (single != null) draftWorstRatio(judged, spans)?.let { (t, _, x) -> append(" " + draftRatioWords(spans, "It reads", t, x)) }
                        if (zoneWarn > 0) {
                            val zn = named(judged.flatMap { p -> p.second.warningIndices.map { p.first.label to it } }, spanLabels)
                            append(zn?.let { " $it ${if (zoneWarn == 1) "" else "are"} also above the warning level." }
                                ?: " ${cap(words(zoneWarn))} more ${if (zoneWarn == 1) "" else "are"} above the warning level.")
                        }
                    }
                }
                // With several batteries over the replacement level, name the worst of them.
                if (worst == JarStatus.REPLACE) {
                    val replaceAll = judged.flatMap { p -> p.second.replaceIndices.map { p.first.label to it } }
                    val single = lone(replaceAll, spanLabels)
                    if (single == null) draftWorstRatio(judged, spans)?.let { (t, jar, x) -> append(" " + draftRatioWords(spans, "The worst, String ${t.label}${if (draftSpan(spans, t).multi) " reading " else " battery "}$jar, reads", t, x)) }
                }
                if (worst != JarStatus.OK && noRef.isNotEmpty()) append(" $noRef")
                if (gapJars.isNotEmpty()) { append(" ${cap(words(gapJars.size))} ${if (gapJars.size == 1) bn else plural(bn)} gave no reading (${positions(gapJars, spanLabels)}) and should be re-tested at the next visit.") }
                if (dead.isNotEmpty()) {
                    append(" ${cap(words(dead.size))} ${if (dead.size == 1) bn else plural(bn)} ${if (dead.size == 1) "was" else "were"} read for voltage only (${positions(dead, spanLabels)}), with no impedance reading, so " +
                        "${if (dead.size == 1) "it was" else "they were"} not judged against the limits.")
                    facts += "Voltage only, no impedance reading (not judged): " + dead.joinToString { "String ${it.first} battery ${it.second}" }
                }
                // Batteries replaced today: their readings are the new baseline, so say so
                // beside any over-limits finding above.
                val fixed = reTested.flatMap { t ->
                    t.replacements.filter { it.at.take(10) == visit.startedAt.take(10) }
                        .map { "String ${t.label} battery ${it.jar}" + (if (it.reason.isNotBlank()) ", " + it.reason.trim().trimEnd(*charArrayOf()) else "") }
                }
                if (fixed.isNotEmpty()) {
                    append(" Replaced this visit: ${fixed.joinToString("; ")}. Each new battery's reading today is its baseline.")
                    facts += "Batteries replaced this visit: " + fixed.joinToString("; ")
                }
                val gapSet = gapJars.toSet()
                val replacedSet = judged.flatMap { p -> p.second.replaceIndices.map { p.first.label to it } }.toSet()
                // A fresh set has no prior impedance to compare against; open and over-limit slots are told above.
                val realRises = if (jobType.newBatteries) emptyList() else changes.filterIsInstance<Change.JarImpedanceRise>()
                    .filter { (it.string to it.jar) !in gapSet && (it.string to it.jar) !in replacedSet }
                if (realRises.isNotEmpty()) {
                    val where = if (realRises.size <= 2) positions(realRises.map { it.string to it.jar }, spanLabels) else "${words(realRises.size)} ${plural(bn)}"
                    append(" Impedance rose noticeably since the last visit on $where.")
                }
                perString.forEach { (t, s) ->
                    facts += String.format(
                        Locale.US,
                        "String %s: %d " + (if (draftSpan(spans, t).multi) "readings" else "batteries") +
                            ", impedance %.3f to %.3f mOhm, voltage %.2f to %.2f V, status %s",
                        t.label, t.jars.size, s.minImpedance, s.maxImpedance, s.minVoltage, s.maxVoltage,
                        if (t.referenceImpedanceMilliOhm > 0.0) s.worstStatus else "not judged (no reference on file)",
                    )
                }
                if (gapJars.isNotEmpty()) facts += "No reading captured (open probe, re-test): " + gapJars.joinToString { "String ${it.first} battery ${it.second}" }
                realRises.forEach { facts += it.message }
            } else {
                val liBanks = reTested.sumOf { it.jars.size }
                val li = "All $liBanks lithium-ion modules in ${reTested.size} string${if (reTested.size > 1) "" else ""} were read"
                if (LithiumOutlook.impedanceRead(reTested)) {
                    val ibex = reTested.filter { it.testerBank < 100 && it.jars.any { j -> j.impedanceMilliOhm > 0.0 } }.all { t -> t.testerBank >= 1 }
                    append(if (ibex) "$li with the IBEX tester." else "$li.")
                    append(draftGenerexLine(facts, bt, reTested).let { if (it.isNotBlank()) " ${it.trim()}" else "" })
                } else {
                    append("$li. ")
                    append(draftGenerexLine(facts, bt, reTested))
                    append("Lithium-ion modules are checked with the manufacturer's tool; no impedance trend is kept.")
                }
                reTested.forEach { t ->
                    val v = t.jars.map { it.voltage }.filter { it >= 1.0 }
                    if (v.isNotEmpty()) facts += String.format(Locale.US, "String %s: %d lithium-ion modules, voltage %.2f to %.2f V", t.label, t.jars.size, v.min(), v.max())
                }
            }
        }.replace(Regex(""), " ").trim()
        val notTested = visit.notTested.trim().trimEnd(*charArrayOf())
        if (notTested.isNotBlank()) facts += "Not tested this visit: $notTested"

        // Lead-acid strings tested today, judged again for the action and recommendation sections.
        val remediable = if (!carriedStrings && !outlookChem) visit.stringTests.filter { it.label !in carriedLabels } else emptyList()
        val sums = remediable.mapNotNull { t ->
            val omit = t.suspectJars().toSet()
            val kept = t.jars.filter { it.jar !in omit }.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
            if (kept.isEmpty()) null else t to summarize(kept, profile.thresholds(draftJudgeRef(spans, t)))
        }
        val multiLabels = remediable.filter { draftSpan(spans, it).multi }.map { it.label }.toSet()
        val replaceJ = sums.flatMap { p -> p.second.replaceIndices.map { p.first.label to it } }
        val warnJ = sums.flatMap { p -> p.second.warningIndices.map { p.first.label to it } }
        // Halfway between the warning and replacement lines.
        val warnNear = (profile.warningFactor + profile.replaceFactor) / 2
        val planSoon = !jobType.repair && visit.outlookInReport && outlook?.planBy?.let { !it.isAfter(LocalDate.now().plusMonths(12)) } == true
        val weak = !jobType.positive && !outlookChem && (
            replaceJ.isNotEmpty()
                || warnJ.any { draftRatioOf(sums, spans, it) >= warnNear }
                || planSoon
                || (bt.isPresent && bt.result.equals("fail", ignoreCase = true))
            )

        // ----- Action required -----
        val live = visit.findings.filter { it.isOpen && it.title.isNotBlank() }
        val immediate = live.filter { it.priority == Priority.IMMEDIATE }
        val nextTime = live.filter { it.priority == Priority.NEXT_VISIT }
        val resolvedToday = visit.findings.filter { !it.isOpen && it.title.isNotBlank() && it.updates.any { u -> u.status == it.status && u.at.take(10) == visit.startedAt.take(10) } }
        val todayActs = buildList {
            if (replaceJ.isNotEmpty() && !jobType.positive)
                add((if (replaceJ.any { it.first in multiLabels }) "Replace the batteries in " else "Replace ") + positions(replaceJ, multiLabels) + ".")
            if (bt.isPresent && bt.result.equals("fail", ignoreCase = true))
                add("The batteries did not support the load test; replace them before the system is relied on for backup.")
            immediate.filterNot { replaceJ.isNotEmpty() && !jobType.positive && sameReplace(it, replaceJ) }.forEach { f ->
                add(f.title.trim().trimEnd(*charArrayOf()) + (if (f.detail.isNotBlank()) ": " + f.detail.trim().trimEnd(*charArrayOf()) else "") + draftSince(f) + ".")
            }
        }
        val superseded = remediable.isNotEmpty() || outlook != null
        val todayZones = zonesToday(sums, multiLabels)
        val s10 = if (jobType.positive) "" else {
            val prevAction = carriedText(visit.previousActionRequired, todayActs, carrySource, "actionRequired", !superseded)
            draftStillOpen(visit, previous, jobType, todayZones, replaceJ, weak, warnJ, prevAction)
        }
        val actionRequired = (listOfNotNull(s10.takeIf { it.isNotBlank() }) + todayActs).joinToString(" ")

        // ----- Recommendations (drafted) -----
        val recommendationsToday = buildList {
            // A typed action that says nothing leaves today's actions to the recommendations.
            if (actionRequired.isNotBlank() && !typedAction.isNullOrBlank() && saysNothing(typedAction))
                addAll(listOfNotNull(s10.takeIf { it.isNotBlank() }) + todayActs)
            if (weak) {
                if (replaceJ.isNotEmpty()) {
                    val worst = replaceJ.maxOf { draftRatioOf(sums, spans, it) }
                    add(
                        if (replaceJ.size == 1) "${positions(replaceJ, multiLabels)} reads ${draftX(worst)} times its reference, over the replacement line at ${draftLineX(profile.replaceFactor)} times."
                        else "${positions(replaceJ, multiLabels)} are over the replacement line at ${draftLineX(profile.replaceFactor)} times the reference, the worst at ${draftX(worst)} times."
                    )
                }
                if (warnJ.isNotEmpty()) {
                    val high = warnJ.maxOf { draftRatioOf(sums, spans, it) }
                    add(
                        if (warnJ.size == 1) "${positions(warnJ, multiLabels)} reads ${draftX(high)} times its reference, over the warning line at ${draftLineX(profile.warningFactor)} times; check it again at the next visit."
                        else "${positions(warnJ, multiLabels)} are over the warning line at ${draftLineX(profile.warningFactor)} times the reference, the highest at ${draftX(high)} times; check them again at the next visit."
                    )
                }
            }
            if (outlook != null && !jobType.positive && !jobType.repair) {
                // Every tested battery is over the replacement line.
                val replacedAll = replaceJ.isNotEmpty() && remediable.sumOf { it.jars.size } <= replaceJ.size
                val outVoice = BatteryForecast.advice(outlook, LocalDate.now(), alreadyReplacing = replacedAll)
                addAll(outVoice.filterNot { it.startsWith("Replace the ") && (replaceJ.isNotEmpty() || !weak) }
                    .filterNot { it.startsWith("Budget for") || it.startsWith("Plan the battery replacement") })
            }
            nextTime.forEach { f -> add(f.title.trim().trimEnd(*charArrayOf()) + (if (f.detail.isNotBlank()) ": " + f.detail.trim().trimEnd(*charArrayOf()) else "") + draftSince(f) + ".") }
            if (resolvedToday.isNotEmpty()) add("Resolved this visit: " + resolvedToday.joinToString("; ") { it.title.trim().trimEnd(*charArrayOf()) } + ".")
        }

        // Carried over-limits items the measurements cleared.
        val resolvedKeys = resolvedCarried.map { same(it) }.toSet()
        val carriedLeft = if (previous == null) "" else {
            val prevRec = carriedText(previous.customerRecommendations, recommendationsToday + todayActs, previous, "recommendations", !superseded && !jobType.positive)
            items(draftStillOpen(visit, previous, jobType, todayZones, replaceJ, weak, warnJ, prevRec))
                .filterNot { same(it) in resolvedKeys }.joinToString(" ")
        }
        // An event-log concern points the reader at the log unless the carried text already does.
        val investigate = if (concerns != null && !jobType.positive && !jobType.repair && !mentionsEvents(carriedLeft))
            "Investigate the events in the event log." else null
        val recommendations = withoutDanglingLead(
            (listOfNotNull(carriedLeft.takeIf { it.isNotBlank() }) + recommendationsToday + listOfNotNull(investigate)).joinToString(" ")
        )

        // ----- Widen the facts sheet so the report can be re-drafted from it alone -----
        if (s10.isNotBlank()) facts += "Still outstanding from the previous report (action required): $s10"
        if (carriedLeft.isNotBlank()) facts += "Still outstanding from the previous report (recommendations): $carriedLeft"
        immediate.forEach { facts += "Immediate finding: ${it.title}${draftSince(it)}" }
        nextTime.forEach { facts += "Next-visit finding: ${it.title}${draftSince(it)}" }
        live.filter { it.originVisitId.isNotBlank() }.forEach { facts += "Still open from an earlier visit: ${it.title}, status ${it.status}" }
        resolvedToday.forEach { f -> facts += "Resolved this visit: ${f.title}${f.updates.lastOrNull()?.note?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""}" }

        // ----- Event log -----
        // A comment carried over from the last visit must not pass for one typed this visit.
        val elLive = visit.parameters["event"] != null && draftReadToday(visit, previous, carriedFrom, "event")
        val elStale = if (previous != null && visit.carriedOverFromVisitId.isNotBlank() && draftComment(byId, "event_logs").isNotBlank()) {
            if (previous.checklist.firstOrNull { it.itemId == "event_logs" }?.comment?.trim() != draftComment(byId, "event_logs"))
                previous.checklist.none { it.comment.isNotBlank() } && !elLive
            else true
        } else false
        val statedHand = byId["event_logs"]?.let { NarrativeChecks.byHand(it, previous) } ?: false
        val checkIt = if (!elStale && statedHand) draftComment(byId, "event_logs").trim() else ""
        val notable = EventLog.notableText(detail)
        val notableNote = EventLog.notableText(checkIt)
        val routine = "no significant events"
        val recap = eventCounts(visit, previous, carriedFrom)
        val none = if (previous != null) "The event log was reviewed and showed no significant events since the last visit."
            else "The event log was reviewed and showed no significant events."
        val logFound = when {
            notable.isNotBlank() -> "The event log was reviewed and showed the following: " + notable.trimEnd(*charArrayOf()) + "."
            notableNote.isNotBlank() -> "The event log was reviewed: " + notableNote.trimEnd(*charArrayOf()) + "."
            else -> null
        }
        val summary = when {
            logFound != null -> (listOf(logFound) + recap).joinToString(" ")
            recap.isNotEmpty() -> (listOf("The event log was reviewed.") + recap).joinToString(" ")
            else -> none
        }
        // What the narrative found in the log, for the facts sheet.
        facts += "Event log: " + (notable.ifBlank { notableNote }.ifBlank { recap.joinToString(" ") }.ifBlank { routine })

        // On an all-normal checklist only flagged items are told; once the event log has
        // its own account, its checklist entry is told only when flagged.
        val listed = when {
            visit.checklistAllNormal -> sentHand.filter { byId[it.itemId]?.flagged == true }
            logFound == null && recap.isEmpty() -> sentHand
            else -> sentHand.filter { it.itemId != "event_logs" || byId["event_logs"]?.flagged == true }
        }
        val checklistParagraph = NarrativeChecks.paragraph(found["checklist"], listed, notTested)

        // ----- Inspection opening -----
        val alarmWord = Regex("\\balarms?\\b", RegexOption.IGNORE_CASE)
        val working = NarrativeChecks.answeredGood(visit, previous)
            .filter { id -> byId[id]?.let { NarrativeChecks.byHand(it, previous) } == true }.toSet()
        // Findings raised on this visit, as opposed to ones carried from an earlier one.
        val fresh = live.filter { it.originVisitId.isBlank() || it.originVisitId == visit.id }
        val todayNamed = fresh.joinToString(" ") { it.title + " " + it.detail }
        val todayParts = NarrativeChecks.namedParts(todayNamed, working)
        val todayAlarm = alarmWord.containsMatchIn(todayNamed)
        val older = live - fresh.toSet()
        val olderAct = (listOf(s10) + older.filter { it.priority == Priority.IMMEDIATE }.map { it.title + " " + it.detail }).joinToString(" ")
        val olderRec = (listOf(carriedLeft) + older.filter { it.priority != Priority.IMMEDIATE }.map { it.title + " " + it.detail }).joinToString(" ")
        val staleWhere = when {
            draftNamesWork(alarmWord, olderAct) -> "Action Required"
            draftNamesWork(alarmWord, olderRec) -> "the recommendations"
            else -> null
        }
        val staleLine = staleWhere?.let { " The last report's item remains under $it." }.orEmpty()
        val onLoad = listed.none { it.itemId == "system_status" }
        val looked = "A visual inspection of the UPS and its surrounding area was carried out" + if (onLoad) " with the unit online" else ""
        val opening = when {
            open.isNotEmpty() -> "Visual inspection found: ${open.joinToString("; ")}.$staleLine"
            todayParts.isEmpty() && !todayAlarm ->
                if (actionRequired.isBlank() && (typedAction.isNullOrBlank() || saysNothing(typedAction)) && live.isEmpty() &&
                    listed.none { it.problem } && staleWhere == null) "$looked, and no problems were found."
                else "$looked.$staleLine"
            else -> {
                val what = listOfNotNull(
                    todayParts.takeIf { it.isNotEmpty() }?.let { "a problem with ${and(it)}" },
                    if (todayAlarm) "the unit in alarm" else null,
                )
                val actToday = immediate.filter { it in fresh }.joinToString(" ") { it.title + " " + it.detail }
                // The reader is sent to Action Required only when today's immediate findings name a part or an alarm.
                val where = if (NarrativeChecks.namedParts(actToday, working).isEmpty() && !alarmWord.containsMatchIn(actToday)) "the recommendations"
                    else "Action Required"
                "Visual inspection found ${what.joinToString(", and ")}; see $where.$staleLine"
            }
        }
        val inspection = (listOf(opening) + auto).joinToString(" ")

        if (jobType.typedNotesOnly) return Draft(
            "", "", "", "", facts,
            recommendations = recommendations,
            actionRequired = actionRequired,
            events = "",
            jobType = jobType,
            withheld = withheld(visit),
        )
        if (jobType.repair) return Draft(
            "", "", "", "", facts,
            recommendations = recommendations,
            actionRequired = actionRequired,
            events = "",
            jobType = jobType,
            withheld = withheld(visit),
        )
        if (jobType.positive) {
            val start = Draft(
                inspection = "",
                measurements = "",
                batteries = battery,
                checklist = "",
                facts = facts,
                recommendations = recommendations,
                actionRequired = actionRequired,
                events = "",
                jobType = jobType,
                spanNote = batterySpanNote,
                spanWords = batterySpanWords,
                withheld = withheld(visit),
            )
            return TechStated.into(start, visit)
        }
        return TechStated.into(
            Draft(
                inspection = inspection,
                measurements = measurements,
                batteries = battery,
                checklist = checklistParagraph,
                facts = facts,
                recommendations = recommendations,
                actionRequired = actionRequired,
                events = summary,
                jobType = jobType,
                spanNote = batterySpanNote,
                spanWords = batterySpanWords,
                resolvedBatteryItems = resolvedCarried,
                withheld = withheld(visit),
                checklistItems = listed.map { it.item },
            ),
            visit,
        )
    }

    // Wording checks for a visit's narrative: battery work items, set changes and
    // carried-forward findings.

    /**
     * A missing entry or a null comment both give "".
     */
    private fun draftComment(byId: Map<String, ChecklistEntry>, id: String) =
        byId[id]?.comment?.trim().orEmpty()

    // Deterministic variety: the same visit always reads the same way.
    private fun draftPick(visit: Visit, options: List<String>, salt: Int) =
        options[
            Math.floorMod(visit.id.hashCode() + salt * 7919, options.size)
        ]

    // Whether the reading behind id is fresh on this visit.
    private fun draftReadToday(
        visit: Visit,
        previous: Visit?,
        carriedFrom: Visit?,
        id: String,
    ) = NarrativeReadings.fresh(visit, previous, id, carriedFrom)

    /**
     * A string without its own span is judged as a single battery.
     */
    private fun draftSpan(spans: Map<String, ReadingSpan>, t: StringTest) =
        spans[t.label] ?: ReadingSpan.SINGLE

    private fun draftJudgeRef(spans: Map<String, ReadingSpan>, t: StringTest) =
        draftSpan(spans, t).reference(t)

    // Names Generex as the data source when any string came from a tester bank of 100 or above.
    private fun draftGenerexLine(
        facts: MutableList<String>,
        bt: BatteryTestRecord,
        strings: List<StringTest>,
    ): String {
        // Only a tester bank of 100 or above marks Generex data.
        if (strings.none { it.testerBank >= 100 }) return ""
        facts += "Battery data source: The battery data was gathered from the Generex system."
        // The fact is always recorded; the inline sentence is left out when the record already
        // names the monitor method.
        return if (bt.isPresent && bt.method == "monitor") ""
        else "The battery data was gathered from the Generex system. "
    }

    // The single worst reading at hand, across every string (suspect jars left
    // out): who, which jar, and how far past its reference.
    private fun draftWorstRatio(
        judged: List<Pair<StringTest, StringSummary>>,
        spans: Map<String, ReadingSpan>,
    ) = judged.flatMap { (t, _) ->
        t.jars.filter { it.jar !in t.suspectJars().toSet() }
            .map { Triple(t, it.jar, it.impedanceMilliOhm / draftJudgeRef(spans, t)) }
    }.maxByOrNull { it.third }

    // "12.2 times its reference." The multiplier alone is meaningless
    // without the number it multiplies.
    private fun draftRatioWords(
        spans: Map<String, ReadingSpan>,
        lead: String,
        t: StringTest,
        x: Double,
    ): String {
        val sp = draftSpan(spans, t)
        // A multi span with a factor of 1 still reads "its reference".
        return if (!sp.multi) String.format(Locale.US, "%s %.1f times its reference.", lead, x)
        else String.format(
            Locale.US, "%s %.1f times %s.", lead, x,
            if (sp.referenceFactor > 1) "the reference for ${ReadingSpans.word(sp.referenceFactor)} batteries"
            else "its reference"
        )
    }

    // Impedance-to-reference ratio of the given string and jar, or 0.0 when it has no reading.
    private fun draftRatioOf(
        summaries: List<Pair<StringTest, StringSummary>>,
        spans: Map<String, ReadingSpan>,
        p: Pair<String, Int>,
    ): Double {
        // A missing string label or jar also gives 0.0.
        return summaries.firstOrNull { it.first.label == p.first }?.let { (t, _) ->
            t.jars.firstOrNull { it.jar == p.second }?.let { it.impedanceMilliOhm / draftJudgeRef(spans, t) }
        } ?: 0.0
    }

    // "since" marks only a finding carried from an earlier visit, with the day
    // (not the time) it was opened.
    private fun draftSince(f: Finding) =
        if (f.originVisitId.isBlank() || f.openedAt.isBlank()) ""
        else " (open since ${ReportTokens.formatDate(f.openedAt).substringBefore(' ')})"

    // Whether today's findings speak to a carried zone.
    private fun zoneSaid(
        replaceJars: List<Pair<String, Int>>,
        job: JobType,
        badBatteries: Boolean,
        warnJars: List<Pair<String, Int>>,
        k: CarriedCounts.Kind,
    ) = when (k) {
        // A replacement zone counts as addressed only when the job itself is not positive.
        CarriedCounts.Kind.REPLACE -> replaceJars.isNotEmpty() && !job.positive
        CarriedCounts.Kind.WARN -> badBatteries && warnJars.isNotEmpty()
        // A near zone is never addressed by today's findings.
        CarriedCounts.Kind.NEAR -> false
    }

    // Carried items not resolved since the last visit, refreshed and with
    // their zone counts updated for today.
    private fun draftStillOpen(
        visit: Visit,
        previous: Visit?,
        job: JobType,
        zonesToday: CarriedCounts.Today?,
        replaceJars: List<Pair<String, Int>>,
        badBatteries: Boolean,
        warnJars: List<Pair<String, Int>>,
        text: String,
    ) = items(text)
        .filter { !resolvedSince(it, visit, previous) }
        .filterNot { job.newBatteries && oldSetItem(it) }
        .map { CarriedCounts.update(refreshed(it, visit, previous), zonesToday) {
            zoneSaid(replaceJars, job, badBatteries, warnJars, it)
        } }
        .filter { it.isNotBlank() }
        .joinToString(" ")

    // A ratio to one decimal place.
    private fun draftX(r: Double) = String.format(Locale.US, "%.1f", r)

    // A ratio rounded half up to two places, in reference format.
    private fun draftLineX(f: Double) = fmtRef(Math.round(100 * f) / 100.0)

    // Whether an item names a concrete part or an alarm.
    private fun draftNamesWork(alarmWord: Regex, s: String) =
        NarrativeChecks.namedParts(s).isNotEmpty() || alarmWord.containsMatchIn(s)

    // A battery word together with an over-limits word.
    fun overLimitsItem(s: String) =
        BATTERY_WORD.containsMatchIn(s) && OVER_LIMITS.containsMatchIn(s)

    // A new set arrived since the previous visit when its date code or install
    // date differs from the one recorded then. A set whose own date fields hold
    // more than one year is never judged new this way.
    fun newSetSince(visit: Visit, previous: Visit?): Boolean {
        // With no previous visit there is nothing to differ from.
        previous ?: return false
        val b = visit.unit.battery
        val p = previous.unit.battery
        // A field holding two or more 19xx/20xx years, such as a range, cannot be compared to one
        // date, so no new set is inferred from it.
        val self = listOf(b.dateCode, b.installedOn).any {
            Regex("(?:19|20)\\d{2}").findAll(it).count() > 1
        }
        return !self && (
            differs(b.dateCode, p.dateCode) || differs(b.installedOn, p.installedOn)
        )
    }

    // Two real dates that differ (case aside) prove a new set arrived; a blank
    // on either side is ignorance, not evidence.
    private fun differs(a: String, c: String) =
        known(a).isNotBlank() && known(c).isNotBlank() && !known(a).equals(known(c), ignoreCase = true)

    // An old-set item counts as done once a new set has arrived.
    fun doneByNewSet(item: String, visit: Visit, previous: Visit?) =
        oldSetItem(item) && newSetSince(visit, previous)

    // Battery work on the old set itself, not about storing or removing it and
    // not about the unit.
    fun oldSetItem(item: String) =
        BATTERY_WORD.containsMatchIn(item) && BATTERY_WORK.containsMatchIn(item) &&
            !OLD_SET_ON_SITE.containsMatchIn(item) &&
            !UNIT_WORD.containsMatchIn(item)

    // A replacement item is resolved once every jar it names ("C1 jars 3 to 5
    // and 8") was replaced after the previous visit.
    fun resolvedSince(item: String, visit: Visit, previous: Visit?): Boolean {
        // A new set closes old-set work whatever jars the item names.
        if (doneByNewSet(item, visit, previous)) return true
        // Apart from a new set, only an item mentioning replacement can be resolved, and only
        // against a previous visit.
        if (previous == null || !"\\breplac".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(item)) return false
        val named = NAMED.findAll(item).flatMap { m ->
            m.groupValues[2].split(",? and |, ".toRegex()).flatMap { r ->
                val ends = r.split(" to ").mapNotNull { it.trim().toIntOrNull() }
                // A piece "3 to 5" expands to jars 3, 4 and 5, a lone "8" to jar 8, and a piece
                // with no number adds nothing.
                if (ends.isEmpty()) emptyList() else (ends.first()..ends.last()).toList()
            }.map { m.groupValues[1].uppercase() to it }
        }.toSet()
        // Without this, containsAll of an empty set would mark any replacement item resolved.
        if (named.isEmpty()) return false
        // Only the first ten characters are compared, as text, and strictly after, so a
        // replacement dated the same day the previous visit started does not count.
        val after = previous.startedAt.take(10)
        val replaced = visit.stringTests.flatMap { t ->
            t.replacements.filter { it.at.take(10) > after }.map { t.label.uppercase() to it.jar }
        }.toSet()
        // Every named jar must show a later replacement; extra replaced jars do not matter, and
        // labels match case aside.
        return replaced.containsAll(named)
    }

    // An age such as "six-year-old" or "12 years old"; refreshed() moves it on
    // by the whole years between the previous visit and this one.
    private val AGE = Regex(
        "\\b(\\d{1,2}|${AGE_WORDS.joinToString("|")})([- ])(years?)([- ])old\\b",
        RegexOption.IGNORE_CASE,
    )

    fun refreshed(item: String, visit: Visit, previous: Visit?): String {
        val last = previous?.startedAt ?: return item
        // Only the leading yyyy-MM-dd part is read; a stamp that does not parse leaves the text as
        // it was.
        val was = runCatching { LocalDate.parse(last.take(10)) }.getOrNull() ?: return item
        val now = runCatching { LocalDate.parse(visit.startedAt.take(10)) }.getOrNull()
            ?: return item
        // A gap shorter than a full year gives 0, so the text is returned unchanged.
        val years = Period.between(was, now).years
        if (years <= 0) return item
        return AGE.replace(item) { m ->
            val n = m.groupValues[1]
            val word = AGE_WORDS.indexOf(n.lowercase())
            val age = (n.toIntOrNull() ?: word) + years
            // Digit ages stay digits, and a word age past the end of AGE_WORDS falls back to
            // digits.
            val out = if (n.toIntOrNull() != null || age >= AGE_WORDS.size) {
                age.toString()
            } else {
                AGE_WORDS[age].let { w -> if (n.first().isUpperCase()) w.replaceFirstChar { it.uppercaseChar() } else w }
            }
            "$out${m.groupValues[2]}${m.groupValues[3].let { if (age != 1 && m.groupValues[2] != "-") "years" else "year" }}${m.groupValues[4]}old"
        }
    }

    // An ISO stamp as MM/dd/yyyy, or "" when it does not parse.
    private fun testDate(iso: String): String = runCatching {
        LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US))
    }.getOrDefault("")

    internal fun statusLine(s: String): Boolean =
        s.trim().trimEnd('.').let { STATUS_LINE.matches(it) && !STATUS_BAD.containsMatchIn(it) }

    // Whether today's runtime estimate came from elsewhere rather than being
    // measured: it has a source, is marked as an estimate, or repeats the
    // runtime of the previous or carried-from visit.
    private fun runtimeCarried(visit: Visit, previous: Visit?, carriedFrom: Visit?): Boolean {
        val rt = visit.estimatedRuntime.trim()
        if (rt.isBlank()) return false
        if (visit.runtimeSource.isNotBlank()) return true
        // This matches "(est.", "(rough est." or "(from", in any case.
        if (Regex("\\((?:rough )?(?:est\\.|from)", RegexOption.IGNORE_CASE).containsMatchIn(rt)) return true
        return listOfNotNull(previous, carriedFrom).any { it.estimatedRuntime.trim() == rt }
    }

    // The items of carried-forward text that are worth keeping, each closed
    // with punctuation and joined by spaces. Blank items, items that mean
    // nothing, items already said today and app-written items are dropped.
    fun carriedText(
        text: String,
        today: List<String> = emptyList(),
        from: Visit? = null,
        key: String? = null,
        keepApp: Boolean = false,
    ): String {
        // Today's sentences are compared in same() form, so carried items that repeat them are
        // dropped.
        val said = today.flatMap { sentences(it) }.map { same(it) }.toSet()
        // The earlier visit has a record for this key when notes were written
        // or typed under it.
        val record = from != null && key != null &&
            (from.notesWritten.containsKey(key) || key in from.notesTyped)
        // Without a record this set stays empty and the unrecorded check decides instead.
        val wrote = when {
            !record -> emptySet()
            else -> sentences(from!!.notesWritten[key] ?: "")
                .map { same(it) }.toSet()
        }
        // Blank items are dropped before the punctuation step, which reads the last character.
        return items(text.trim())
            .filter { s -> s.isNotBlank() && !carriedTextApp(keepApp, record, wrote, s) && !meansNothing(s) && same(s) !in said }
            .map { if (it.last() in ".!?") it else "$it." }
            .joinToString(" ")
    }

    // Whether a carried sentence is app-written and should be dropped. With a
    // record, only sentences that were also written there count; without one,
    // the unrecorded check decides.
    private fun carriedTextApp(keepApp: Boolean, record: Boolean, wrote: Set<String>, s: String): Boolean =
        if (keepApp) false else if (record) same(s) in wrote && appWritten(s) else appWrittenUnrecorded(s)

    // Whether a line, bullet stripped, is the app's own "no reading" wording
    // for battery positions.
    fun appNamesPositions(s: String): Boolean {
        val t = s.trim().replace(Regex("^[-*•]\\s*"), "")
        if (t.isEmpty()) return false
        if (APP_NO_READING.containsMatchIn(t) || APP_GAVE_NO_READING.matches(t)) return true
        // A closing period is added because the GENERATED patterns require one.
        val end = if (t.last() in ".!?") t else "$t."
        return generated(end)
    }

    // The batteries that sentences saying "no reading" name although the
    // visit holds a reading for them, as "String <label> battery <n>".
    fun falseNoReading(text: String, visit: Visit): List<String> {
        val spans = ReadingSpans.forVisit(visit)
        return sentences(text).filter { it.contains("no reading", ignoreCase = true) }.flatMap { s ->
            val app = APP_NO_READING.containsMatchIn(s)
            NAMED.findAll(s).flatMap { m ->
                val t = visit.stringTests.firstOrNull { it.label.equals(m.groupValues[1], true) }
                    ?: return@flatMap emptySequence()
                val open = t.retestJars(visit).toSet()
                // Batteries per jar for this string, at least one.
                val span = (spans[t.label]?.batteries ?: 1).coerceAtLeast(1)
                // Only app wording or an explicit "reading" lets a number be taken as a jar
                // number.
                val readings = app || m.value.contains(" reading", true)
                val nums = Regex(",? and |, ").split(m.groupValues[2])
                    .flatMap { r ->
                        val ends = r.split(" to ").mapNotNull { it.trim().toIntOrNull() }
                        // A "3 to 5" range expands to 3, 4 and 5, and a lone number to itself; a
                        // range written high to low gives no numbers.
                        if (ends.isEmpty()) emptyList() else (ends.first()..ends.last()).toList()
                    }
                    .filter { n ->
                        if (readings) {
                            // A number that is itself a jar is checked as one;
                            // otherwise it is a battery mapped to its jar.
                            if (t.jars.any { j -> j.jar == n }) t.readJar(open, n)
                            else t.readJar(open, (n - 1) / span + 1)
                        } else t.readJar(open, (n - 1) / span + 1)
                    }
                // The distinct step below drops batteries named in more than one sentence.
                nums.map { n -> "String ${t.label} battery $n" }.asSequence()
            }.toList()
        }.distinct()
    }

    // A jar has a reading when it was measured and is not up for a retest.
    private fun StringTest.readJar(open: Set<Int>, jar: Int): Boolean =
        jars.any { it.jar == jar } && jar !in open

    /**
     * True when a sentence of [visit]'s battery notes or customer recommendations matches
     * APP_NO_READING and falseNoReading finds something in it.
     */
    fun staleNoReading(visit: Visit): Boolean =
        listOf(visit.serviceNotes.batteries, visit.customerRecommendations).any { text ->
            sentences(text).any { APP_NO_READING.containsMatchIn(it) && falseNoReading(it, visit).isNotEmpty() }
        }

    /**
     * The shown report for [visit]: its notes as they are printed. The stored visit is untouched.
     * [history] lets carried-over strings show today's counts (CarriedCounts). Returns [visit]
     * itself when nothing changes.
     */
    fun printable(
        visit: Visit,
        history: List<Visit> = emptyList(),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT
    ): Visit {
        val quiet = NotesTopics.printable(visit)
        // Carried strings say today's counts on paper too.
        val counted = carriedCountsShown(visit, history, profile)
        // Identity, not equality: when the notes come back as the same object, the visit itself is
        // kept, so the `presented !== visit` test below stays false.
        val base = when {
            quiet === visit.serviceNotes -> visit
            else -> visit.copy(serviceNotes = quiet)
        }
        val presented = when {
            counted != null -> base.copy(
                customerRecommendations = counted.second,
                actionRequired = counted.first
            )
            else -> base
        }
        // Figures are refreshed from the current visit at print, not just kept as stored.
        val figures = NotesFigures.refresh(presented.serviceNotes.measurements, presented)
        val checklist = checklistShown(presented)
        // A new copy is made only when figures, checklist or presented text differ from what is
        // stored; otherwise the caller gets [visit] back unchanged.
        val changed = figures != visit.serviceNotes.measurements ||
            checklist != visit.serviceNotes.checklist ||
            presented !== visit
        return if (changed) {
            presented.copy(
                serviceNotes = presented.serviceNotes.copy(
                    measurements = figures,
                    checklist = checklist
                )
            )
        } else {
            visit
        }
    }

    /**
     * Today's warn and replace jars per string label, from the summaries of strings that have a
     * reference impedance; null when there are none.
     */
    private fun zonesToday(
        summaries: List<Pair<StringTest, StringSummary>>,
        readingLabels: Set<String>
    ): CarriedCounts.Today? =
        summaries.filter { it.first.referenceImpedanceMilliOhm > 0.0 }
            .takeIf { it.isNotEmpty() }
            ?.let { judged ->
                CarriedCounts.Today(
                    judged.associate { (t, s) -> t.label to s.warningIndices },
                    judged.associate { (t, s) -> t.label to s.replaceIndices },
                    readingLabels
                )
            }

    /**
     * The shown action/customer strings with carried-string counts swapped in, or null to leave
     * the visit untouched.
     */
    internal fun carriedCountsShown(
        visit: Visit,
        history: List<Visit>,
        profile: AssessmentProfile
    ): Pair<String, String>? {
        if (visit.isPdu || history.isEmpty()) return null
        val source = visit.carriedOverFromVisitId.trim()
        // A visit naming itself as its source is ignored here and falls back to previousFor below.
        val from = history.firstOrNull { it.id == source && it.id != visit.id }
        // A named source visit that is not in the history: leave the visit as it is.
        if (source.isNotBlank() && source != visit.id && from == null) return null
        // Without a named source, the previous visit is picked from history.
        val previous = from ?: VisitFactory.previousFor(visit, history)
        val carriedJars = VisitFactory.carriedStrings(visit, history)
        val strings = visit.stringTests.filter {
            it.label !in carriedJars && it.jars.isNotEmpty()
        }
        if (strings.isEmpty()) return null
        val lithium = BatteryChemistry.detect(visit, listOfNotNull(previous)).lithium
        // Lithium visits never get counts swapped in.
        if (lithium) return null
        val spans = ReadingSpans.forVisit(visit, lithium)
        val summaries = strings.mapNotNull { t ->
            val openJars = t.suspectJars().toSet()
            val readings = t.jars.filter { it.jar !in openJars }
                .map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
            if (readings.isEmpty()) {
                null
            } else {
                // A string with no span entry is judged as a single reading.
                t to summarize(readings, profile.thresholds((spans[t.label] ?: ReadingSpan.SINGLE).reference(t)))
            }
        }
        val readingLabels = strings.filter { (spans[it.label] ?: ReadingSpan.SINGLE).multi }
            .map { it.label }.toSet()
        val today = zonesToday(summaries, readingLabels) ?: return null
        // Carried items are this visit's previous actions plus the previous visit's
        // recommendations, compared after `same`.
        val carried = (items(visit.previousActionRequired) + items(previous?.customerRecommendations ?: ""))
            .filter { CarriedCounts.statesCounts(it) }
            .map(::same)
            .toSet()
        if (carried.isEmpty()) return null
        // Jars named only in carried items do not count as already said.
        val namedNow = namedJars(
            (items(visit.actionRequired) + items(visit.customerRecommendations))
                .filterNot { isCarriedStale(carried, it) }
                .joinToString(" ")
        )
        val action = shownText(carried, today, namedNow, visit.actionRequired, "No Action Required")
        val rec = shownText(carried, today, namedNow, visit.customerRecommendations, "No Recommendations")
        return if (action != visit.actionRequired || rec != visit.customerRecommendations) action to rec else null
    }

    private fun isCarriedStale(carried: Set<String>, item: String) = same(item) in carried

    /**
     * True when today's class of [k] is already said: today's list for it is not empty and every
     * jar in it is named in [named]. The near class is never said.
     */
    private fun countsSaid(today: CarriedCounts.Today, named: Set<Pair<String, Int>>, k: CarriedCounts.Kind): Boolean {
        val list = when (k) {
            CarriedCounts.Kind.REPLACE -> today.replace
            CarriedCounts.Kind.WARN -> today.warn
            CarriedCounts.Kind.NEAR -> return false
        }
        // Labels are uppercased, so [named] must hold uppercase labels; e.g. replace {"a": [3, 7]}
        // needs ("A", 3) and ("A", 7).
        val needed = list.flatMap { (label, jars) -> jars.map { label.uppercase() to it } }
        // An empty class is never treated as said.
        return needed.isNotEmpty() && named.containsAll(needed)
    }

    private fun shownText(
        carried: Set<String>,
        today: CarriedCounts.Today,
        named: Set<Pair<String, Int>>,
        text: String,
        none: String
    ): String {
        val kept = items(text).filterNot { isCarriedStale(carried, it) }
        // With no carried item present, the text is returned verbatim and keeps its spacing;
        // otherwise items are rejoined with single spaces.
        if (kept.size == items(text).size) return text
        val fresh = items(text).map {
            if (isCarriedStale(carried, it)) CarriedCounts.update(it, today) { k -> countsSaid(today, named, k) }
            else it
        }.filter { it.isNotBlank() }
        return fresh.joinToString(" ").ifBlank { none }
    }

    /** Each jar named in [text], as its upper-cased name and its number; ranges are expanded. */
    private fun namedJars(text: String): Set<Pair<String, Int>> =
        NAMED.findAll(text).flatMap { m ->
            m.groupValues[2].split(Regex(",? and |, ")).flatMap { r ->
                val ends = r.split("").mapNotNull { it.trim().toIntOrNull() }
                if (ends.isEmpty()) emptyList() else (ends.first()..ends.last()).toList()
            }.map { m.groupValues[1].uppercase() to it }.asSequence()
        }.toSet()

    /** The checklist text to show; a blank checklist on a negative job reads as no items. */
    fun checklistShown(visit: Visit): String {
        val c = visit.serviceNotes.checklist
        if (c.isNotBlank()) return c
        val job = if (visit.isPdu) JobType.PM else JobType.forReport(visit)
        return if (job.positive) c else "There were no items requiring attention."
    }

    /** The recommendations point to Action Required, but Action Required says nothing is needed. */
    fun actionMissing(visit: Visit): Boolean =
        visit.customerRecommendations.contains("under Action Required", true) && saysNothing(visit.actionRequired)

    /**
     * A warning when Action Required says nothing is needed while the drafted
     * action text still holds work; null when there is nothing to warn about.
     */
    fun actionOmitted(
        visit: Visit,
        previous: Visit?,
        carriedFrom: Visit? = null,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT
    ): String? {
        if (visit.actionRequired.isBlank() || !saysNothing(visit.actionRequired)) return null
        val due = draft(visit, previous, profile = profile, carriedFrom = carriedFrom).actionRequired
        if (due.isBlank()) return null
        val battery = sentences(due).any {
            it.startsWith("Replace ") && GENERATED.first().matches(if (it.last() in ".!?") it else "$it.")
        }
        return if (battery)
            "Batteries are over the replacement line, but Action Required says there is none. Check Action Required."
        else
            "Work is still open (\"${sentences(due).first().trimEnd(*charArrayOf())}\"), but Action Required says there is none. Check Action Required."
    }

    /**
     * The items in [text], one per element. Splits at sentence ends, but packs
     * a fragment that leans on the sentence before it back into that item.
     */
    fun items(text: String): List<String> =
        sentences(text).fold(ArrayList<String>()) { out, s ->
            if (out.isNotEmpty() && LEANS_BACK.containsMatchIn(s)) out[out.size - 1] = "${out.last()} $s"
            else out.add(s)
            out
        }

    /**
     * Splits [text] into sentences: at whitespace after end punctuation outside
     * parentheses, unless the text around the break says otherwise, and at
     * every newline.
     */
    private fun sentences(text: String): List<String> {
        val out = mutableListOf<String>();
        val cur = StringBuilder();
        var depth = 0;
        val nextPattern = Regex("");
        val previousPattern = Regex("");
        text.forEachIndexed { i, ch ->
            when (ch) {
                '(' -> depth++;
                ')' -> depth = maxOf(0, depth - 1)
            };
            val boundary = ch == '\n' ||
                (ch.isWhitespace() && depth == 0 && i > 0 && text[i - 1] in ".!?" &&
                    (nextPattern.matchAt(text, i) == null || !previousPattern.containsMatchIn(text.substring(maxOf(0, i - 40), i))))
            if (boundary) {
                if (cur.isNotBlank()) out.add(cur.toString().trim());
                cur.clear()
            } else cur.append(ch)
        };
        if (cur.isNotBlank()) out.add(cur.toString().trim());
        return out
    }

    /** True when every sentence of [text] says that nothing is needed. */
    fun saysNothing(text: String): Boolean = sentences(text.trim()).all { meansNothing(it) }

    private fun appWritten(s: String): Boolean {
        val t = if (s.last() in ".!?") s else "$s.";
        return APP_WRITTEN.any { it.matches(t) } || generated(t)
    }

    /** A sentence the app wrote that is not one of its bare directives. */
    private fun appWrittenUnrecorded(s: String): Boolean =
        appWritten(s) &&
            BARE_DIRECTIVE.none { it.matches(if (s.last() in ".!?") s else "$s.") }

    /** Lower-cased, trimmed form of [s] for comparing texts. */
    private fun same(s: String): String = s.lowercase().replace(Regex(""), " ").trim()

    /** Strips a dangling connective lead-in from [text] and capitalizes what is left. */
    fun withoutDanglingLead(text: String): String {
        val b = text.trim();
        val m = CONNECTIVE.find(b) ?: return text
        val rest = b.substring(m.range.last + 1).trim()
        return if (rest.isBlank()) "" else rest.replaceFirstChar { it.uppercaseChar() }
    }

    /** True when the single sentence [text] says that nothing is needed. */
    fun meansNothing(text: String): Boolean {
        val b = text.trim().trimEnd(*charArrayOf()).lowercase().replace(Regex(""), " ");
        if (b in NOTHING) return true;
        // a reason clause that names work means there is work; any other
        // reason clause is dropped before the rest is read
        val causal = Regex(""",? \b(because|since|due to)\b[^,;:()/]*""");
        val work = Regex("""\b(needs?|needed|replace|replacing|repair|repairing|order\w*|recommend\w*|schedul\w*|return\w*|monitor\w*|check\w*|install\w*|fail\w*|\d+)\b""");
        if (causal.findAll(b).any { work.containsMatchIn(it.value) }) return false;
        val t = b.replace(causal, "").trim();
        // an exception clause names the work it spares — never a bare negation
        val carved = Regex("""\b(except|but|however|although|though|unless|until|besides|other than|apart from|aside from|beyond|only)\b""");
        if (carved.containsMatchIn(t)) return false;
        if (t.split(*charArrayOf()).size > 8) return false                 // a real sentence, not a phrase
        if (WORK_VERB.containsMatchIn(t)) return false                     // names work
        if (AND_MORE.containsMatchIn(t)) return false
        val clauses = t.split(Regex(""))
            .map { it.trim() }.filter { it.isNotEmpty() }
        return clauses.isNotEmpty() && clauses.none { c ->
            c !in NOTHING && c !in FILLER &&
                !(c.contains(Regex("""^(no|none|nothing|n/?a)\b""")) &&
                    c.contains(Regex("""\b(actions?|recommendations?|recommended|needed|required|necessary|issues?|problems?|concerns?|report|at this time|further|work)\b""")))
        } && clauses.first().contains(Regex("""^(no|none|nothing|n/?a)\b"""))
    }

    /**
     * True when [s] describes a routine event: empty, a routine word, or made
     * only of quiet clauses.
     */
    internal fun routineEvent(s: String): Boolean {
        val b = s.trim().trimEnd(*charArrayOf()).lowercase().replace(Regex(""), " ");
        if (b.isEmpty() || routineWord(b)) return true;
        // "with no …" / "and no …" starts a clause of its own
        val clauses = b
            .replace(Regex(""" (with|and) (?=(no|0|zero|nothing)\b)"""), "; ")
            .split(Regex("")).map { it.trim() }.filter { it.isNotEmpty() };
        return clauses.isNotEmpty() && clauses.all(::quietClause)
    }

    private fun quietClause(clause: String): Boolean {
        if (routineWord(clause)) return true
        if (Regex(
                "^(nothing|none|non) out of (the )?ordinary$" +
                    "|^nothing (abnormal|unusual|significant|of note|to report|noted|found)$",
            ).matches(clause)
        ) return true
        // Collapse spans such as "last six months" into one phrase before
        // splitting the clause into words.
        val words = clause.replace(
            Regex("\\b(last|past) (\\d+|two|three|four|five|six|twelve)" +
                " (days|weeks|months|years)\\b"), "last period",
        ).split(*charArrayOf())
        // Drop "since" and the baseline words that directly follow it.
        var cut = words.indexOf("since")
        if (cut < 0) cut = words.size
        val head = words.take(cut) + words.drop(cut + 1).dropWhile { SINCE.matches(it) }
        return when {
            head.isEmpty() -> false
            // A leading negation is quiet when only QUIET_NONE words follow.
            head.first() in setOf("", "0", "zero", "nothing", "none", "without") ->
                head.drop(1).all { it in QUIET_NONE }
            // Normal wording is quiet when it is qualified or names no event.
            head.all {
                it in QUIET_NORMAL ||
                    (it in BUSY && "normal" in head)
            } ->
                head.any { it in QUIET_QUALIFIER } ||
                    head.none { it in EVENT_NOUN }
            else -> false
        }
    }

    private fun routineWord(word: String) =
        word.trim().trimEnd(*charArrayOf()).lowercase() in setOf(
            "", "okay", "good", "normal", "fine", "clean",
            "none", "")

    /**
     * Renders string/position pairs per string, e.g. "String A batteries
     * 1, 5 and 7". Runs of three or more consecutive positions collapse
     * into a single range; shorter runs are listed one by one.
     */
    fun positions(
        jars: List<Pair<String, Int>>,
        readingStrings: Set<String> = emptySet(),
    ): String {
        val groups = jars.groupBy({ it.first }, { it.second })
            .map { (s, idxs) ->
                val nums = idxs.distinct().sorted()
                val parts = mutableListOf<String>()
                var i = 0
                while (i < nums.size) {
                    var j = i
                    while (j + 1 < nums.size && nums[j + 1] == nums[j] + 1) j++
                    if (j - i >= 2) {
                        parts += "${nums[i]}${nums[j]}"
                        i = j + 1
                    } else {
                        parts += "${nums[i]}"
                        i++
                    }
                }
                val what = if (s in readingStrings)
                    (if (nums.size == 1) "reading " else "readings ")
                else
                    (if (nums.size == 1) "battery " else "batteries ")
                "String $s $what${and(parts)}"
            }
        return and(groups)
    }

    // True when the finding says "replace" and every battery it names is
    // among [over].
    internal fun sameReplace(
        finding: Finding, over: List<Pair<String, Int>>,
    ): Boolean {
        val said = "${finding.title} ${finding.detail}"
        if (!said.contains("replace", ignoreCase = true)) return false
        val named = NAMED.findAll(said).flatMap { m ->
            val s = m.groupValues[1].uppercase()
            m.groupValues[2].split(Regex(",? and |, ")).flatMap { r ->
                val nums = r.split("").mapNotNull { it.trim().toIntOrNull() }
                if (nums.isEmpty()) emptyList()
                else (nums.first()..nums.last()).map { s to it }
            }
        }.toSet()
        val have = over.map { it.first.uppercase() to it.second }.toSet()
        return named.isNotEmpty() && have.containsAll(named)
    }

    private fun and(items: List<String>): String = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
    }

    /** Spells small counts as words, falling back to digits. */
    private fun words(n: Int): String =
        listOf("", "one", "two", "three", "four", "five", "", "seven",
            "eight", "nine", "")
            .getOrNull(n) ?: "$n"

    /** Phrases a count of [n] out of [of] tested items, optionally naming
     *  the single one. */
    private fun ofCount(
        n: Int, of: Int, noun: String = "battery", name: String? = null,
    ): String =
        when {
            n == of && n == 1 ->
                "the $noun tested${if (name != null) ", $name," else ""}"
            n == of -> "all ${words(n)} ${plural(noun)} are"
            n == 1 && name != null ->
                "one of the ${words(of)} ${plural(noun)}, $name"
            else -> "${words(n)} of the ${words(of)} ${plural(noun)}" +
                " ${if (n == 1) "" else "are"}"
        }

    private fun lone(jars: List<Pair<String, Int>>, rs: Set<String>): String? =
        jars.distinct().singleOrNull()?.let { positions(listOf(it), rs) }

    private fun named(jars: List<Pair<String, Int>>, rs: Set<String>): String? =
        jars.distinct().takeIf { it.size in 1..5 }?.let { positions(it, rs) }

    // Plural form of a counted noun.
    private fun plural(word: String): String =
        if (word.endsWith("")) word.dropLast(1) + "" else word + ""

    private fun fmtRef(d: Double): String {
        return if (d == kotlin.math.floor(d)) d.toLong().toString()
        else String.format(java.util.Locale.US, "", d)
            .trimEnd('0').trimEnd(*charArrayOf())
    }

    /** "technicians"/"the site technician" ->
     *  "Technicians"/"The site technician" for a leading clause. */
    private fun cap(s: String): String =
        if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

    /** Whole-word check for an event/alarm statement ("alarms" counts,
     *  "harmless" does not). */
    internal fun mentionsEvents(s: String): Boolean =
        Regex("\\b(event|events|alarm|alarms)\\b|condition reported by the UPS",
            RegexOption.IGNORE_CASE).containsMatchIn(s)

    /** Lower-cases the first letter unless the text starts like an
     *  acronym (second letter upper-case). */
    private fun lower(s: String) =
        if (s.length > 1 && s[1].isUpperCase() || s.isEmpty()) s
        else s[0].lowercase() + s.substring(1)
    /** "20.0" -> "20": whole numbers drop their decimals. */
    private fun plain(d: Double): String =
        if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e9)
            d.toLong().toString()
        else String.format(java.util.Locale.US, "", d)
            .trimEnd('0').trimEnd(*charArrayOf())

    /** Cuts budget and battery-replacement advice at its first ";". */
    internal fun shortAdvice(s: String): String =
        if (!s.startsWith("Budget for") && !s.startsWith("Plan the battery replacement")) s
        else s.substringBefore(";").trimEnd(*charArrayOf()) + "."

    /** Battery make and model of the visited unit, blanks skipped. */
    private fun batteryModel(visit: Visit): String =
        listOf(visit.unit.battery.make, visit.unit.battery.model)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /** Trimmed battery make and model that are at least three characters
     *  long. */
    private fun withheld(visit: Visit): List<String> =
        listOf(visit.unit.battery.make, visit.unit.battery.model)
            .map { it.trim() }
            .filter { it.length >= 3 }

    /** Sentence and fact builders. */
    fun newSetSentence(visit: Visit, job: JobType): String {
        val b = visit.unit.battery
        return if (job.newUnit) {
            val unit = listOf(visit.unit.make, visit.unit.series, visit.unit.model)
                .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "unit" }
            val count = if (b.totalQuantity > 0) "${b.totalQuantity} " else ""
            "The new $unit was installed and started up with ${count}new batteries. "
        } else {
            val set = if (b.totalQuantity > 0) "All ${b.totalQuantity} batteries" else "The batteries"
            "$set were replaced with new batteries. "
        }
    }

    /** The job line naming the new set: count, model, date code and install date. */
    fun newSetFact(visit: Visit, job: JobType): String {
        val b = visit.unit.battery
        val bits = listOf(
            b.totalQuantity.takeIf { it > 0 }?.let { "$it new" } ?: "new",
            batteryModel(visit).takeIf { it.isNotBlank() } ?: "batteries",
            known(b.dateCode).takeIf { it.isNotBlank() }?.let { "date code $it" },
            known(b.installedOn).takeIf { it.isNotBlank() }?.let { "installed $it" },
        ).filterNotNull().joinToString(", ")
        return if (job.newUnit) {
            val unit = listOf(visit.unit.make, visit.unit.series, visit.unit.model)
                .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "unit" }
            val sc = buildString {
                if (visit.unit.serialNumber.isNotBlank())
                    append(", serial ").append(visit.unit.serialNumber)
                known(visit.unit.installedOn).takeIf { it.isNotBlank() }
                    ?.let { append(", installed ").append(it) }
            }
            "Job: start-up of the new $unit$sc; $bits"
        } else {
            "Job: battery replacement; $bits"
        }
    }

    private fun fmt(d: Double) = if (d == Math.floor(d)) d.toLong().toString()
    else "".format(java.util.Locale.US, d)

    private fun voltRange(v: List<Double>): String =
        if (fmtV(v.min()) == fmtV(v.max())) "voltage " + fmtV(v.min()) + " V on every one"
        else "voltage from " + fmtV(v.min()) + "" + fmtV(v.max()) + ""

    private fun fmtV(d: Double): String = "".format(Locale.US, d).trimEnd('0').trimEnd(*charArrayOf())

    /** The value with placeholders such as "n/a", "unknown" or "tbd" read as empty. */
    internal fun known(s: String): String =
        s.trim().trimEnd(*charArrayOf()).trim()
            .takeUnless { Regex("^(n/?a|none|unknown|unk|tbd|not known|-+|\\?+)$", RegexOption.IGNORE_CASE).matches(it) }
            .orEmpty()

    /** A full month/day/year settles to month/year; anything else passes through unchanged. */
    private fun monthYear(raw: String): String = FULL_DATE.matchEntire(raw)?.let {
        "${it.groupValues[1].padStart(2, '0')}/${it.groupValues[2]}"
    } ?: raw

    private val INSTALLED_PREFIX = Regex("^installed\\s+", RegexOption.IGNORE_CASE)

    /**
     * The set's installed date and its date code, labels stripped. A date code that
     * is really an install date fills in the installed date when that is blank.
     */
    internal fun setDates(visit: Visit): Pair<String, String> {
        val b = visit.unit.battery
        var installed = monthYear(INSTALLED_PREFIX.replace(known(b.installedOn), ""))
        var code = known(b.dateCode)
        if (INSTALLED_PREFIX.containsMatchIn(code) && Regex("^inst", RegexOption.IGNORE_CASE).containsMatchIn(code)) {
            installed = installed.ifBlank { monthYear(INSTALLED_PREFIX.replace(code, "")) }
            code = ""
        }
        code = monthYear(CODE_PREFIX.replace(code, ""))
        return Regex("").replace(installed, "$1 and $2") to code
    }

    /**
     * Several dated parts in one code, phrased together; null unless the code holds
     * at least two parts and nothing but separators between them.
     */
    internal fun mixedCodes(code: String): String? {
        val parts = MIXED_PART.findAll(code).toList()
        if (parts.size < 2 || MIXED_PART.replace(code, "").replace(Regex("[\\s,;&]|and"), "").isNotEmpty()) return null
        return "batteries " + and(parts.map { it.groupValues[1] + "" + it.groupValues[2] + " dated " + it.groupValues[3] })
    }

    private fun runtimeSentence(visit: Visit, shown: NarrativeReadings.Measured): String? {
        val calc = NotesFigures.runtime(visit)
        val fromDisplay = shown.facts.firstOrNull { it.startsWith("Runtime shown by the UPS today: ") }
            ?.substringAfter(": ")?.let { NotesFigures.minutes(it) }
        if (calc.isBlank())
            return fromDisplay?.let { "The UPS shows a battery runtime of $it." }
        val differs = fromDisplay?.takeIf { runtimeSentenceNum(it) != runtimeSentenceNum(calc) }
        return when (visit.runtimeSource) {
            "display" -> "The UPS shows a battery runtime of $calc at this load.${differs?.let { " The runtime reading taken from the display today is $it." } ?: ""}"
            "estimate", "rating" -> "The estimated battery runtime at this load is ${NotesFigures.about(calc)}.${differs?.let { " The UPS shows a battery runtime of $it." } ?: ""}"
            else -> fromDisplay?.let {
                "The UPS shows a battery runtime of $it${if (differs != null) "; the estimated runtime is $calc." else "."}"
            } ?: "The estimated battery runtime is $calc."
        }
    }

    /** The first number in a runtime text. */
    private fun runtimeSentenceNum(s: String): Double? = Regex("").find(s)?.value?.toDoubleOrNull()

    /** Notable log entries by kind and date span, then counters that rose since the last visit. */
    private fun eventCounts(visit: Visit, previous: Visit?, carriedFrom: Visit?): List<String> {
        val out = ArrayList<String>()
        val log = EventLog
        val entries = log.notableEntries(log.entries(visit))
        if (entries.isNotEmpty()) {
            val dates = entries.mapNotNull { it.date }
            val fmtD = DateTimeFormatter.ofPattern("", Locale.US)
            val kinds = entries.groupBy { log.kindOf(it.text) }
                .filterKeys { it != EventLog.Kind.OTHER }
                .map { (k, l) -> "${l.size} ${if (l.size == 1) k.one else k.many}" }
            val span = when {
                dates.size > 1 && dates.min() != dates.max() ->
                    " from " + dates.min().format(fmtD) + "" + dates.max().format(fmtD)
                dates.isEmpty() -> ""
                else -> "" + dates.min().format(fmtD)
            }
            out.add("The log lists ${entries.size} notable ${if (entries.size == 1) "entry" else "entries"}$span" +
                (if (kinds.isNotEmpty()) ": " + and(kinds) else "") + ".")
        }
        eventCountRepeated(visit, previous, carriedFrom, "batt_op_times", "battery operations", "The UPS counter")
            ?.let { out.add(it) }
        eventCountRepeated(visit, previous, carriedFrom, "cycles_b", "battery cycles", "The battery cycle monitor")
            ?.let { out.add(it) }
        return out
    }

    /** This visit's reading of the counter, if present and fresh. */
    private fun eventCountToday(previous: Visit?, carriedFrom: Visit?, v: Visit, id: String): String? {
        val read = v.parameters[id]?.trim().orEmpty()
        return read.takeIf { read.isNotBlank() && NarrativeReadings.fresh(v, previous, id, carriedFrom) }
    }

    private fun eventCountCount(s: String?): Int? = s?.let { Regex("").find(it)?.groupValues?.getOrNull(1)?.toIntOrNull() }

    private fun eventCountRepeated(
        visit: Visit, previous: Visit?, carriedFrom: Visit?, id: String, noun: String, label: String
    ): String? {
        val now = eventCountCount(eventCountToday(previous, carriedFrom, visit, id) ?: return null) ?: return null
        val before = eventCountCount(previous?.parameters?.get(id)) ?: return null
        val since = now - before
        return if (since < 3) null else "$label shows $since $noun since the last visit, $now in all."
    }
}
