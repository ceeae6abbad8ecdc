package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.LithiumOutlook
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.battery.retestJars
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.battery.summarize
import com.rentania.upspm.core.battery.voltageOnlyJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.report.EventLog
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object Narrative {

    /** Drafts the report sections and the facts sheet for [visit]. */
    fun draft(
        visit: Visit,
        previous: Visit?,
        changes: List<Change>,
        profile: AssessmentProfile,
        outlook: BatteryForecast.Forecast?,
        carriedFrom: Visit?,
        typedAction: String?,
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
            (items(carriedText(visit.previousActionRequired, actionFrom = carrySource, key = "actionRequired")) +
                previous?.let { items(carriedText(it.customerRecommendations, actionFrom = it, key = "recommendations")) }.orEmpty())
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
                val gapJars = reTested.flatMap { t -> retestJars(t, visit).map { t.label to it } }
                val dead = reTested.flatMap { t -> voltageOnlyJars(t).map { t.label to it } }
                val spanLabels = reTested.filter { t -> draftSpan(spans, t).multi }.map { it.label }.toSet()
                val bn = if (spanLabels.isNotEmpty()) "reading" else "battery"
                val perString = reTested.mapNotNull { t ->
                    val ref = draftJudgeRef(spans, t)
                    val th = profile.thresholds(ref)
                    val omit = suspectJars(t).toSet()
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
                val zoneReplace = judged.sumOf { it.second.replaceJars.size }
                val zoneWarn = judged.sumOf { it.second.warningJars.size }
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
                        val nm = named(judged.flatMap { p -> p.second.warningJars.map { p.first.label to it } }, spanLabels)
                        append("${cap(ofCount(zoneWarn, jarCount, bn, nm))} above the warning level.")
                        if (zoneWarn in 2..<jarCount && nm != null) append(" They are $nm.")
                    }
                    JarStatus.REPLACE -> {
                        val replaceAll = judged.flatMap { p -> p.second.replaceJars.map { p.first.label to it } }
                        val single = lone(replaceAll, spanLabels)
                        val nm = named(replaceAll, spanLabels)
                        append("${cap(ofCount(zoneReplace, jarCount, bn, nm))} above the replacement level${if (jobType.positive) "." else "; see Action Required."}")
                        if (zoneReplace in 2..<jarCount) named(judged.flatMap { p -> p.second.replaceJars.map { p.first.label to it } }, spanLabels)?.let { append(" They are $it.") }
                        if (single != null) draftWorstRatio(judged, spans)?.let { (t, _, x) -> append(" " + draftRatioWords(spans, "It reads", t, x)) }
                        if (zoneWarn > 0) {
                            val zn = named(judged.flatMap { p -> p.second.warningJars.map { p.first.label to it } }, spanLabels)
                            append(zn?.let { " $it ${if (zoneWarn == 1) "" else "are"} also above the warning level." }
                                ?: " ${cap(words(zoneWarn))} more ${if (zoneWarn == 1) "" else "are"} above the warning level.")
                        }
                    }
                }
                // With several batteries over the replacement level, name the worst of them.
                if (worst == JarStatus.REPLACE) {
                    val replaceAll = judged.flatMap { p -> p.second.replaceJars.map { p.first.label to it } }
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
                val replacedSet = judged.flatMap { p -> p.second.replaceJars.map { p.first.label to it } }.toSet()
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
            val omit = suspectJars(t).toSet()
            val kept = t.jars.filter { it.jar !in omit }.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
            if (kept.isEmpty()) null else t to summarize(kept, profile.thresholds(draftJudgeRef(spans, t)))
        }
        val multiLabels = remediable.filter { draftSpan(spans, it).multi }.map { it.label }.toSet()
        val replaceJ = sums.flatMap { p -> p.second.replaceJars.map { p.first.label to it } }
        val warnJ = sums.flatMap { p -> p.second.warningJars.map { p.first.label to it } }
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
                val outVoice = BatteryForecast.advice(outlook, setReplaced = replacedAll)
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
                batterySpanNote = batterySpanNote,
                batterySpanWords = batterySpanWords,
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
                batterySpanNote = batterySpanNote,
                batterySpanWords = batterySpanWords,
                resolvedCarried = resolvedCarried,
                withheld = withheld(visit),
                policyComments = listed.map { it.item },
            ),
            visit,
        )
    }

}
