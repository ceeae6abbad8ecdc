package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.StringSummary
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.battery.summarize
import com.rentania.upspm.core.ibex.JarReading

object Narrative {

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
                    judged.associate { (t, s) -> t.label to s.warningJars },
                    judged.associate { (t, s) -> t.label to s.replaceJars },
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
            val openJars = suspectJars(t).toSet()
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
}
