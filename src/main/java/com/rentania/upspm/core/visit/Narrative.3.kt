package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.StringSummary
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.report.ReportTokens
import java.util.Locale

// Wording checks for a visit's narrative: battery work items, set changes and
// carried-forward findings.
object Narrative {
    private val BATTERY_WORD = Regex("\\bbatter(?:y|ies)\\b|\\bjars?\\b", RegexOption.IGNORE_CASE)
    /**
     * Items about storing, removing or disposing of the old set are not work on the set itself.
     */
    private val OLD_SET_ON_SITE = Regex(
        "\\b(?:stored|store|remov\\w*|dispos\\w*|recycl\\w*|haul\\w*|on site|on-site|in the room|pick(?:ed)? up)\\b",
        RegexOption.IGNORE_CASE
    )
    private val UNIT_WORD = Regex(
        "\\b(?:unit|ups|system|module|capacitors?|fans?|filters?|breakers?|battery monitor|generex|bms)\\b",
        RegexOption.IGNORE_CASE
    )

    // A named-jars phrase: group 1 the string label, group 2 its jar list.
    private val NAMED: Regex

    /**
     * A missing entry or a null comment both give "".
     */
    private fun commentOf(byId: Map<String, ChecklistEntry>, id: String) =
        byId[id]?.comment?.trim().orEmpty()

    // Deterministic variety: the same visit always reads the same way.
    private fun pick(visit: Visit, options: List<String>, salt: Int) =
        options[
            Math.floorMod(visit.id.hashCode() + salt * 7919, options.size)
        ]

    // Whether the reading behind id is fresh on this visit.
    private fun readToday(
        visit: Visit,
        previous: Visit?,
        carriedFrom: Visit?,
        id: String,
    ) = NarrativeReadings.fresh(visit, previous, id, carriedFrom)

    /**
     * A string without its own span is judged as a single battery.
     */
    private fun span(spans: Map<String, ReadingSpan>, t: StringTest) =
        spans[t.label] ?: ReadingSpan.SINGLE

    private fun judgeRef(spans: Map<String, ReadingSpan>, t: StringTest) =
        span(spans, t).reference(t)

    // Names Generex as the data source when any string came from a tester bank of 100 or above.
    private fun generexLine(
        facts: ArrayList<String>,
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
    private fun worstRatio(
        judged: List<Pair<StringTest, StringSummary>>,
        spans: Map<String, ReadingSpan>,
    ) = judged.flatMap { (t, _) ->
        t.jars.filter { it.jar !in suspectJars(t).toSet() }
            .map { Triple(t, it.jar, it.impedanceMilliOhm / judgeRef(spans, t)) }
    }.maxByOrNull { it.third }

    // "12.2 times its reference." The multiplier alone is meaningless
    // without the number it multiplies.
    private fun ratioWords(
        spans: Map<String, ReadingSpan>,
        lead: String,
        t: StringTest,
        x: Double,
    ): String {
        val sp = span(spans, t)
        // A multi span with a factor of 1 still reads "its reference".
        return if (!sp.multi) String.format(Locale.US, "%s %.1f times its reference.", lead, x)
        else String.format(
            Locale.US, "%s %.1f times %s.", lead, x,
            if (sp.referenceFactor > 1) "the reference for ${ReadingSpans.word(sp.referenceFactor)} batteries"
            else "its reference"
        )
    }

    // Impedance-to-reference ratio of the given string and jar, or 0.0 when it has no reading.
    private fun ratioOf(
        summaries: List<Pair<StringTest, StringSummary>>,
        spans: Map<String, ReadingSpan>,
        p: Pair<String, Int>,
    ): Double {
        // A missing string label or jar also gives 0.0.
        return summaries.firstOrNull { it.first.label == p.first }?.let { (t, _) ->
            t.jars.firstOrNull { it.jar == p.second }?.let { it.impedanceMilliOhm / judgeRef(spans, t) }
        } ?: 0.0
    }

    // "since" marks only a finding carried from an earlier visit, with the day
    // (not the time) it was opened.
    private fun since(f: Finding) =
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
    private fun stillOpen(
        visit: Visit,
        previous: Visit?,
        job: JobType,
        zonesToday: CarriedCounts.Today,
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
    private fun oneDecimal(r: Double) = String.format(Locale.US, "%.1f", r)

    // A ratio rounded half up to two places, in reference format.
    private fun lineX(f: Double) = fmtRef(Math.round(100 * f) / 100.0)

    // Whether an item names a concrete part or an alarm.
    private fun namesWork(alarmWord: Regex, s: String) =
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

}
