/*
 * Turns an open UPS service visit into a text record for a chat model and settles each reply
 * before it reaches the technician. ask builds one system message from systemPrompt, chartNote and
 * context, adds at most the last eight earlier turns and the new question, and calls the
 * OpenRouter client. It then passes the raw reply to modelTurn. chartTurn can answer a chart-split
 * request from the message alone, before any model call. modelTurn strips the three chart lines
 * the model is told to end with, lets ChartRequest decide whether they set a split or raise a
 * question, and otherwise checks the text for claimed chart changes and for numbers absent from
 * the record. A proposed chart change only comes back as chartSet and chartBefore on the returned
 * Turn; nothing here writes to the visit.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory

import kotlinx.serialization.Serializable

/**
 * Second set of eyes on an open visit, answering from the visit record:
 * the current visit, the previous report on file, and the battery outlook
 * computed by the app, never by the model.
 *
 * It changes nothing on the visit except the battery charts setting
 * (Batteries per chart), and only when the technician asked for it.
 */
object VisitAssistant {

    /** One turn of the conversation. */
    @Serializable
    data class Turn(
        val role: String,
        val text: String,
        val at: String = "",
        /** Numbers in the answer not found on the record. */
        val unverified: List<String> = emptyList(),
        /** When the exchange set the battery-chart count, the value set. */
        val chartSet: Int? = null,
        /** The value it replaced. */
        val chartBefore: Int? = null
    )

    /**
     * A canned question: an id, a short label and the longer prompt text that carries the actual
     * instructions.
     */
    data class Preset(val id: String, val label: String, val prompt: String)

    /**
     * Each prompt leans on sections that context may or may not include. The notes preset expects
     * the current service notes, which context only adds when the inspection or batteries note is
     * filled in. The outlook preset expects the forecast line, which is absent when the forecast
     * could not be computed.
     */
    val PRESETS = listOf(
        Preset(
            "changed",
            "What changed since last time?",
            "Compare today's visit with the previous report: readings, load, " +
                "battery impedance, strings, checklist answers. List what moved " +
                "and by how much, most important first. Say plainly what did not " +
                "change. Keep it to the numbers on the visit."
        ),
        Preset(
            "attention",
            "What needs attention before I generate?",
            "Act as a second pair of eyes before the report is generated. List " +
                "anything still missing or still carried from last time (readings, " +
                "strings, checklist comments, runtime, photos not read), anything " +
                "over a warning or replacement line, and anything in the checklist " +
                "that reads as a finding. One line each, most urgent first. If " +
                "everything is in order, say so in one sentence."
        ),
        Preset(
            "last",
            "What did we tell them last time?",
            "From the previous report only: what was recommended, what was " +
                "under Action Required, and what the batteries section said. Then " +
                "say whether today's visit shows it was acted on, from today's " +
                "numbers. Short."
        ),
        Preset(
            "outlook",
            "Explain the battery outlook",
            "Explain the battery outlook in plain words for a technician: which " +
                "battery sets the level, what the office's own history says about " +
                "strings at that level, what the trend and the age add, and what " +
                "the plan date means and does not mean. Do not restate every " +
                "number; pick the three that matter."
        ),
        Preset(
            "notes",
            "Suggest tighter wording for the notes",
            "Rewrite the Inspection, Measurements and Batteries paragraphs of the " +
                "current service notes the way the office writes them by hand: plain " +
                "English, one to three short sentences each, what was done and what " +
                "was found. Keep every finding and add nothing. Leave out readings " +
                "the report's tables and charts already show (voltages, impedance " +
                "values and ranges, reference values, runtime, sound level); keep " +
                "only the numbers a reader needs, such as the load or the worst " +
                "battery, exactly as they are. Say how many batteries are affected " +
                "rather than listing positions. No battery outlook or forecast in " +
                "the notes; it is on the chart. Give the three paragraphs and " +
                "nothing else. The technician will copy what they like; you cannot " +
                "change the visit."
        )
    )

    /**
     * The visit record handed to the model: the facts from the narrative
     * draft, followed by the raw current values, strings, checklist,
     * photos and notes.
     */
    fun context(
        visit: Visit,
        previous: Visit?,
        history: List<Visit>,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT
    ): String {
        // Sections are appended in a fixed order: unit, today's visit, previous report, narrative
        // facts, readings, flagged changes, strings, outlook, checklist, photos, notes, previous
        // notes, technician instructions and layout. Each later section opens with a blank line
        // and a header.
        val sb = StringBuilder()
        val u = visit.unit
        // A null kVA prints nothing before "kVA", and a blank date code or install date becomes
        // "unknown".
        sb.append(
            "Customer: ${visit.site.customerName}. Unit: ${u.nickname}, " +
                "${u.make} ${u.series} ${u.model}, ${u.kva ?: ""} kVA, " +
                "serial ${u.serialNumber}. Batteries: ${u.battery.model}, " +
                "${u.battery.totalQuantity} total, date code " +
                "${u.battery.dateCode.ifBlank { "unknown" }}, installed " +
                "${u.battery.installedOn.ifBlank { "unknown" }}.\n"
        )
        // Engineers are joined with commas, so an empty list leaves "engineers ." in the record.
        sb.append(
            "Today's visit started ${ReportTokens.formatDate(visit.startedAt)}, " +
                "job ${visit.jobNumber}, engineers ${visit.engineers.joinToString(", ")}.\n"
        )
        // Only the date and job number of the previous report go here; its readings and notes
        // appear in later sections.
        if (previous != null) {
            sb.append(
                "Previous report on file: ${ReportTokens.formatDate(previous.startedAt)}, " +
                    "job ${previous.jobNumber}.\n"
            )
        } else {
            // The model is told plainly that no earlier report exists, so it cannot describe one.
            sb.append("No previous report is on this phone for the unit.\n")
        }
        // Any exception from the forecast is swallowed and gives null. With a null forecast there
        // is no outlook line, and the strings are treated as lead-acid because lithium reads
        // false.
        val forecast = runCatching {
            BatteryForecast.forVisit(visit, history, profile = profile)
        }.getOrNull()
        // Matches only a history visit whose id equals carriedOverFromVisitId, is not blank and is
        // not today's own id. Otherwise the value is null.
        val carriedFrom = history.firstOrNull {
            it.id == visit.carriedOverFromVisitId && it.id.isNotBlank() && it.id != visit.id
        }
        // The draft gets the same forecast and carried-from visit, but only its facts list is used
        // below.
        val draft = Narrative.draft(
            visit,
            previous,
            profile = profile,
            outlook = forecast,
            carriedFrom = carriedFrom
        )
        // Each fact becomes one "- " line. The header names these as the number source the system
        // prompt refers to.
        sb.append("\nFacts established on today's visit (the only source of numbers):\n")
        draft.facts.forEach { sb.append("- ").append(it).append('\n') }

        val layout = u.parameterLayout
        // Blank readings are dropped, so the count in the header covers only the filled ones.
        val filled = visit.parameters.filterValues { it.isNotBlank() }
        if (filled.isNotEmpty()) {
            sb.append("\nToday's readings (${filled.size}):\n")
            // Each reading is compared as text with the previous visit's value for the same id.
            // For example, "230" against a previous "228" prints "(last time 228)", and a missing
            // previous value prints no suffix.
            filled.forEach { (id, value) ->
                val label = ParameterLayouts.label(layout, id, visit.parameterLabels)
                val before = previous?.parameters?.get(id)
                sb.append("- $label: $value")
                    .append(
                        when {
                            before == null -> ""
                            before != value -> " (last time $before)"
                            else -> " (same as last time)"
                        }
                    )
                    .append('\n')
            }
        }

        // What Comparison flags as changed between the two reports.
        if (previous != null) {
            // Only the message text of each flagged change is kept.
            val changes = Comparison.compare(previous, visit)
            if (changes.isNotEmpty()) {
                sb.append("\nChanges the app flagged since the previous report:\n")
                changes.forEach { sb.append("- ").append(it.message).append('\n') }
            }
            // Lists how much of the previous report still sits unchanged on today's visit, and is
            // skipped entirely when carried.any is false.
            val carried = VisitFactory.stillCarriedOver(visit, previous)
            if (carried.any) {
                sb.append(
                    "\nStill carried over from the previous report, not yet " +
                        "updated today: ${carried.parameters} readings, " +
                        "${carried.checklistComments} checklist comments" +
                        (if (carried.strings) ", the battery strings" else "") +
                        (if (carried.serviceNotes) ", the service notes" else "") +
                        ".\n"
                )
            }
        }

        // Lithium units carry modules, not jars: no lead-acid line, trend,
        // or life stage applies.
        val lithium = forecast?.lithium == true
        // In the lithium branch, modules get a voltage range only. No reference, thresholds or
        // replacement lists are computed.
        if (lithium) {
            sb.append(
                "\nBattery chemistry: ${forecast?.chemistry?.label} " +
                    "(${forecast?.chemistry?.reason}). Lithium-ion modules are " +
                    "checked with the manufacturer's tool; no lead-acid " +
                    "impedance line, trend or VRLA life applies.\n"
            )
            visit.stringTests.forEach { t ->
                val v = t.jars.map { it.voltage }.filter { it >= 1.0 }
                sb.append(
                    "- String ${t.label}: ${t.jars.size} modules, voltages " +
                        (if (v.isEmpty()) "not read" else "${v.min()} to ${v.max()} V") + "\n"
                )
            }
        } else if (visit.stringTests.isNotEmpty()) {
            sb.append("\nBattery strings today:\n")
            // Bridged battery rows are judged against the factor reference
            // and described as readings across several batteries.
            val spans = ReadingSpans.forVisit(visit, lithium = false)
            // A string with no entry in spans is treated as ReadingSpan.SINGLE.
            visit.stringTests.forEach { t ->
                val sp = spans[t.label] ?: ReadingSpan.SINGLE
                // The reference comes from the span, so a row bridged across several batteries
                // gets a scaled reference rather than the plain one.
                val ref = sp.reference(t)
                // Suspect readings are left out of the warning and
                // replacement lists.
                val open = suspectJars(
                    t.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
                ).toSet()
                // Thresholds are built for this string's reference, so every string is classed
                // against its own lines.
                val th = profile.thresholds(ref)
                // A jar is listed only when it is not suspect and the reference is positive. With
                // no reference, both lists print "none" whatever the impedance.
                val over = t.jars.filter {
                    it.jar !in open && ref > 0 &&
                        th.classify(it.impedanceMilliOhm) == JarStatus.REPLACE
                }.map { it.jar }
                // Since classify returns one status per jar, a jar over the replacement line does
                // not also appear here.
                val warn = t.jars.filter {
                    it.jar !in open && ref > 0 &&
                        th.classify(it.impedanceMilliOhm) == JarStatus.WARNING
                }.map { it.jar }
                // For a multi span, the line describes each reading as spanning sp.batteries
                // batteries and names the reference factor. Otherwise it simply counts batteries.
                val shape = if (sp.multi)
                    "${t.jars.size} readings, each across ${sp.batteries} batteries " +
                        "in series (judged against ${sp.referenceFactor} x the reference)"
                else "${t.jars.size} batteries"
                // A blank testedAt prints "(carried)", and an empty jar list prints "none".
                sb.append(
                    "- String ${t.label}: $shape, " +
                        (if (ref > 0) "reference $ref mOhm" else "no reference on file (not judged against the lines)") +
                        ", tested ${t.testedAt.ifBlank { "(carried)" }}, " +
                        "over the replacement line: ${over.ifEmpty { listOf("none") }.joinToString()}, " +
                        "over the warning line: ${warn.ifEmpty { listOf("none") }.joinToString()}\n"
                )
            }
        }
        // The outlook text is whatever BatteryForecast produced; the model only receives it.
        forecast?.let { sb.append("\nBattery outlook (computed, never by the AI): ${it.text}\n") }

        // Checklist: only the items with a comment or a flag on them.
        sb.append("\nChecklist today (item: answer; * = flagged by the technician):\n")
        // An item id not found in Checklist.byId is printed as the raw id.
        visit.checklist.forEach { e ->
            val item = Checklist.byId[e.itemId]
            val text = item?.text ?: e.itemId
            // A comment wins over the flag. A flagged item with no comment gets a placeholder, and
            // an item with neither is skipped by return@forEach, which moves on to the next entry.
            val answer = when {
                e.comment.isNotBlank() -> e.comment
                e.flagged -> "(flagged, no comment)"
                else -> return@forEach
            }
            // The star marks a flagged item even when it has a comment, matching the header's
            // legend.
            val mark = if (e.flagged) "* " else ""
            sb.append("- $mark$text: $answer\n")
        }
        // Section findings are keyed by whatever key sectionIssues uses, and blank ones are
        // skipped.
        visit.sectionIssues.forEach { (k, v) ->
            if (v.isNotBlank()) sb.append("Technician's finding for $k: $v\n")
        }

        // Photos: counts and kinds only.
        val photos = visit.photos
        // Only counts reach the model, not image content.
        if (photos.isNotEmpty()) {
            // A photo counts as read when its aiReadAt is not blank.
            val read = photos.count { it.aiReadAt.isNotBlank() }
            // Kinds are grouped by lowercased enum name, with counts listed in first-seen order.
            sb.append(
                "\nPhotos: ${photos.size} on the visit, $read read by the AI; kinds: " +
                    photos.groupBy { it.kind.name.lowercase() }
                        .map { "${it.value.size} ${it.key}" }.joinToString(", ") + ".\n"
            )
        }

        val n = visit.serviceNotes
        // The block appears only when inspection or batteries is filled in. Measurements or
        // checklist notes alone do not trigger it, and recommendations and action required appear
        // only inside it.
        if (n.inspection.isNotBlank() || n.batteries.isNotBlank()) {
            sb.append(
                "\nCurrent service notes:\n" +
                    "Inspection: ${n.inspection}\n" +
                    "Measurements and adjustments: ${n.measurements}\n" +
                    "Batteries: ${n.batteries}\n" +
                    "Checklist: ${n.checklist}\n"
            )
            sb.append(
                "Recommendations: ${visit.customerRecommendations}\n" +
                    "Action required: ${visit.actionRequired}\n"
            )
        }
        // Unlike today's notes, the previous notes are added whenever a previous visit exists,
        // even if every field is blank.
        if (previous != null) {
            val p = previous.serviceNotes
            sb.append(
                "\nThe previous report's notes:\n" +
                    "Inspection: ${p.inspection}\n" +
                    "Measurements and adjustments: ${p.measurements}\n" +
                    "Batteries: ${p.batteries}\n" +
                    "Recommendations: ${previous.customerRecommendations}\n" +
                    "Action required: ${previous.actionRequired}\n"
            )
        }
        if (visit.aiInstructions.isNotBlank()) {
            sb.append("\nThe technician's notes for the AI on this visit: ${visit.aiInstructions}\n")
        }
        // ChartRequest.facts describes the current chart layout, so the model can talk about the
        // chart setting.
        sb.append("\nReport layout: ${ChartRequest.facts(visit, previous)}\n")
        return sb.toString()
    }

    /**
     * The company name is interpolated and the indent is trimmed. ask also scans this text for
     * allowed numbers, so any digits in the company name count as on the record.
     */
    fun systemPrompt(company: String): String = """
        You are the second technician on a UPS preventive maintenance visit for $company. You answer questions about the open visit from the visit record below and nothing else.
        Rules: plain text only, shown on a phone as typed: no markdown, no asterisks, no headings, no bold. Short answers. Number a list only when it has more than three items. Say the most important thing first. Every number you state must appear in the visit record; if the technician asks for a number that is not there, say it is not on the visit and where it would be entered. Never invent a reading, a date or a recommendation. You cannot change the visit; when you suggest wording, say the technician can copy it. You cannot change fonts, page order or photos: when asked, say so plainly in one sentence and never pretend it is done. The battery charts are the app's own setting, Batteries per chart on the UPS card of the Overview tab; the app sets it from the three lines below, never from your words. If a battery, a connection or a finding is dangerous, say so first.
    """.trimIndent()

    /**
     * The chart rule plus the three lines the model must end every reply
     * with; the app reads and removes them.
     */
    fun chartNote(visit: Visit, previous: Visit?): String =
        ChartRequest.rule(visit, previous) + "\n" + """
            End every answer with these three lines, the app reads and removes them:
            chartSplit: a number, ask, or null
            chartQuestion: the one-line question, or empty
            chartAsk: the technician's exact words, or empty
            When chartSplit is a number or ask, write nothing above the three lines: the app answers the technician itself.
        """.trimIndent()

    /**
     * A chart split read from the message by the app alone, without the
     * model. Null means the message is not a chart split and the model
     * writes the whole turn.
     */
    fun chartTurn(visit: Visit, question: String, previous: Visit? = null): Turn? =
        when (val o = ChartRequest.read(question, visit, previous)) {
            is ChartRequest.Split -> {
                // If the requested value equals the current batteriesPerChart, already returns a
                // Turn with no chartSet. Otherwise the Turn carries both values. For example,
                // current 0 and a request for 6 gives chartSet 6 and chartBefore 0.
                val before = visit.unit.batteriesPerChart
                if (o.perChart == before) already(o.perChart)
                else Turn(
                    "assistant",
                    ChartRequest.confirmation(o.perChart, visit.stringTests.map { it.jars.size }),
                    chartSet = o.perChart,
                    chartBefore = before
                )
            }
            else -> null
        }

    /** The field already holds it: say so, say where, set nothing. */
    private fun already(want: Int) = Turn(
        "assistant",
        "Batteries per chart is already " +
            (if (want > 0) "set to $want" else "blank (one chart per string)") +
            " for this unit; nothing changed. It is on the UPS card of the Overview tab."
    )

    /** Run one turn. */
    fun ask(
        client: OpenRouter,
        model: String,
        visit: Visit,
        previous: Visit?,
        history: List<Visit>,
        question: String,
        earlier: List<Turn>,
        company: String = "Tech Connect",
        profile: AssessmentProfile = AssessmentProfile.DEFAULT
    ): Turn {
        // The context is built once and serves both the system message and the allowed-number scan
        // below.
        val ctx = context(visit, previous, history, profile)
        // The prompt, the chart rule and the record travel as one system message ahead of the
        // conversation.
        val messages = mutableListOf(
            OpenRouter.Message(
                "system",
                systemPrompt(company) + "\n\n" + chartNote(visit, previous) +
                    "\n\nVISIT RECORD\n" + ctx
            )
        )
        // Only the last eight turns are sent. Any role other than "user" goes as "assistant", and
        // the unverified and chart fields are not sent.
        earlier.takeLast(8).forEach {
            messages.add(OpenRouter.Message(if (it.role == "user") "user" else "assistant", it.text))
        }
        // The new question always comes last, after the earlier turns.
        messages.add(OpenRouter.Message("user", question))
        // The reply is capped at 900 tokens at temperature 0.3. Surrounding whitespace is trimmed
        // before parsing.
        val raw = client.chat(model, messages, maxTokens = 900, temperature = 0.3).trim()
        // Numbers the answer may use: the record, the question, or the
        // prompt itself.
        val allowed = Regex("""\d+(?:\.\d+)?""").findAll(ctx + " " + question + " " + systemPrompt(company))
            .map { it.value }.toSet()
        // Allowed numbers are every digit run, with an optional decimal part, found in the record,
        // the question and the system prompt; the chart note is not scanned. Signs are not part of
        // a match, so "-3" yields "3".
        return modelTurn(raw, visit, previous, question, allowed)
    }

    /**
     * The regex is case-insensitive and works per line. It tolerates leading spaces, "*", "_",
     * "`", ">" or "-" and trailing markup before the colon, so "- **chartSplit:** 6" still matches
     * with value "** 6".
     */
    private val chartLine = Regex(
        """(?im)^[\s*_`>-]*chart(Split|Ask|Question)[*_`]*\s*:[ \t]*(.*)$"""
    )

    /** The chart lines a reply ends with, out of the text, plus the text. */
    internal fun chartLines(raw: String): Pair<Map<String, String>, String> {
        // Keys become "split", "ask" or "question"; a later duplicate line overwrites an earlier
        // one. Values are trimmed of spaces and markup, so "** 6" becomes "6". The words null,
        // empty and none, in any case, become an empty string.
        val fields = chartLine.findAll(raw).associate {
            it.groupValues[1].lowercase() to it.groupValues[2].trim().trim('*', '_', '`').trim()
                .let { v ->
                    if (v.equals("null", true) || v.equals("empty", true) || v.equals("none", true)) ""
                    else v
                }
        }
        // Matched lines are blanked out, not joined, and trim removes the line breaks they leave
        // at the end.
        val text = chartLine.replace(raw, "").trim()
        return fields to text
    }

    /**
     * Settle one model reply against the question and the chart setting:
     * a split or a question from the chart lines is answered by the app,
     * a split equal to the current setting is reported as already set,
     * and a reply claiming a chart change the app did not make is
     * replaced by the app's own words.
     */
    fun modelTurn(
        raw: String,
        visit: Visit,
        previous: Visit?,
        question: String,
        allowed: Set<String> = emptySet()
    ): Turn {
        // Jar counts per string feed the confirmation text for a split.
        val sizes = visit.stringTests.map { it.jars.size }
        val (lines, text) = chartLines(raw)
        // layout.current is the setting before any change and becomes chartBefore on a split.
        val layout = ChartRequest.layout(visit, previous)
        // Missing chart lines arrive as null, so decide also sees replies that ignored the
        // three-line rule.
        when (val o = ChartRequest.decide(question, lines["split"], lines["ask"], lines["question"], layout)) {
            is ChartRequest.Split -> return Turn(
                "assistant",
                ChartRequest.confirmation(o.perChart, sizes),
                chartSet = o.perChart,
                chartBefore = layout.current
            )
            is ChartRequest.Question -> return Turn("assistant", o.text)
            else -> {
                // A split equal to the current setting, grounded in the
                // question: the setting already holds it.
                val split = lines["split"]
                val ask = lines["ask"]
                // Only a numeric split can match the current setting; "ask" or an empty value
                // never does.
                val sameAsCurrent = split != null && split.toIntOrNull() == layout.current
                // The answer counts as already set only when the question or the technician's
                // quoted words support it, as judged by grounded.
                if (sameAsCurrent && ChartRequest.grounded(question, ask ?: "")) return already(layout.current)
            }
        }
        // A reply that claims a chart change the app did not make, or an
        // empty reply, is replaced.
        if (text.isNotBlank()) {
            // The chart topic counts as raised when either the question or the reply mentions
            // charts.
            val chartsInScope = ChartRequest.mentionsCharts(question) || ChartRequest.mentionsCharts(text)
            if (chartsInScope && ChartRequest.claimsDone.containsMatchIn(text))
                // A claimed chart change is replaced by a plain denial followed by the app's own
                // chart question.
                return Turn("assistant", "The app did not change the battery charts. ${ChartRequest.question(visit, previous).text}")
            // Numbers are compared as text, so "12.0" is flagged even when "12" is on the record.
            // With an empty allowed set, the default, nothing is flagged. For example, "load 42
            // percent" with no 42 in the record gives ["42"].
            val unverified = Regex("""\d+(?:\.\d+)?""").findAll(text)
                .map { it.value }
                .filter { allowed.isNotEmpty() && it !in allowed }
                .distinct().toList()
            return Turn("assistant", text, unverified = unverified)
        }
        // This is reached when nothing is left once the chart lines are removed and decide
        // returned neither a split nor a question.
        return Turn("assistant", "The app did not change the battery charts. ${ChartRequest.question(visit, previous).text}")
    }
}
