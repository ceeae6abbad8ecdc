package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Reads a UPS event-log text (as typed or read off the display) line by line: what in it is
 * routine, what is worth noting, and what is a concern to act on.
 */
object EventLog {

    /** How much an event line matters, lightest first. */
    enum class Weight { ROUTINE, NOTABLE, CONCERN }

    /** A line that says nothing happened: "No alarms", "None", "Normal", "no significant events". */
    private val ROUTINE = Regex("""^(no\b|none\b|nothing\b|normal\b|ok\b|all clear\b|clear\b)|\bno significant\b""", RegexOption.IGNORE_CASE)

    /** A line naming trouble with the UPS itself. */
    private val CONCERN = Regex(
        """fault|alarm|overload|over[- ]?temp|high temp|shut ?down|low battery|battery low|discharged|replace|\bepo\b|emergency|fail""",
        RegexOption.IGNORE_CASE,
    )

    /** Loss of the input supply: the UPS doing its job, not a fault of its own. */
    private val SUPPLY = Regex("""\b(input|mains|utility|power|ac|line)\s+(fail|failure|failed|loss|lost|outage)""", RegexOption.IGNORE_CASE)

    /** The text's lines and clauses: split at line breaks and semicolons, blanks dropped. */
    private fun lines(text: String): List<String> =
        text.split('\n', ';').map { it.trim().trimEnd('.').trim() }.filter { it.isNotBlank() }

    private fun weighLine(line: String): Weight = when {
        ROUTINE.containsMatchIn(line) -> Weight.ROUTINE
        CONCERN.containsMatchIn(SUPPLY.replace(line, "")) -> Weight.CONCERN
        else -> Weight.NOTABLE
    }

    /** The heaviest line of [text]; ROUTINE for a blank text. */
    fun weigh(text: String): Weight = lines(text).maxOfOrNull { weighLine(it) } ?: Weight.ROUTINE

    /** The lines of [text] that are not routine, joined with "; "; "" when none is. */
    fun notableText(text: String): String =
        lines(text).filter { weighLine(it) != Weight.ROUTINE }.joinToString("; ")

    /** One line of a UPS event log; [date] is null when the line starts with none. */
    class Entry(val date: LocalDate?, val text: String)

    /** What an event is about, with its noun for one and for several. */
    enum class Kind(val one: String, val many: String) {
        BATTERY("battery event", "battery events"),
        BYPASS("bypass event", "bypass events"),
        INPUT("input event", "input events"),
        ALARM("alarm", "alarms"),
        OTHER("other event", "other events"),
    }

    private val BATTERY_RX = Regex("""on[- ]?batt|batt\w*\s*(?:mode|op|discharg)|low batt|batt\w* low""", RegexOption.IGNORE_CASE)
    private val BYPASS_RX = Regex("""bypass|\bbyp\b|transfer|synchron""", RegexOption.IGNORE_CASE)
    private val INPUT_RX = Regex("""input|\bi/p\b|mains|utility|out[- ]of[- ]range|out rng|power fail""", RegexOption.IGNORE_CASE)

    /** The kind of the event in [text]; the first that fits of battery, bypass, input and alarm. */
    fun kindOf(text: String): Kind = when {
        BATTERY_RX.containsMatchIn(text) -> Kind.BATTERY
        BYPASS_RX.containsMatchIn(text) -> Kind.BYPASS
        INPUT_RX.containsMatchIn(text) -> Kind.INPUT
        CONCERN.containsMatchIn(text) -> Kind.ALARM
        else -> Kind.OTHER
    }

    /** A leading "04/30/26", "04/30/2026" or "2026-04-30", then the event text. */
    private val DATED = Regex("""^(\d{1,2}/\d{1,2}/\d{2}(?:\d{2})?|\d{4}-\d{2}-\d{2})(?:\s+\d{1,2}:\d{2}(?::\d{2})?)?\s*(.*)$""")
    private val US_DATE = listOf("M/d/yy", "M/d/yyyy").map { DateTimeFormatter.ofPattern(it, Locale.US) }

    private fun entry(line: String): Entry {
        val m = DATED.find(line) ?: return Entry(null, line)
        val d = m.groupValues[1]
        val date = if ('-' in d) runCatching { LocalDate.parse(d) }.getOrNull()
            else US_DATE.firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(d, f) }.getOrNull() }
        return Entry(date, m.groupValues[2].ifBlank { line })
    }

    /**
     * The event log lines on record for [visit]: the lines of its event reading and those read off
     * the display into its suggestions ("Event log lines:"), each text once.
     */
    fun entries(visit: Visit): List<Entry> {
        val read = visit.suggestions.flatMap { s ->
            s.notes.substringAfter("Event log lines:\n", "").lines()
        }
        return (lines(visit.parameters["event"].orEmpty()) + read.map { it.trim() }.filter { it.isNotBlank() })
            .distinct().map(::entry)
    }

    /** The entries that are not routine. */
    fun notableEntries(entries: List<Entry>): List<Entry> = entries.filter { weighLine(it.text) != Weight.ROUTINE }

    /** A visit's event log as read: its notable [facts]; [clean] when there are none. */
    class Read(val facts: List<String>) {
        val clean: Boolean get() = facts.isEmpty()
    }

    /**
     * The event log of [visit] in [events]: each line that is not routine and was not already in
     * [previous]'s log ("Log: "), then the checklist's event-log comment when it is flagged
     * ("Checklist: "). Null when there is neither a log nor an event-log checklist entry.
     */
    fun of(visit: Visit, previous: Visit?, events: String): Read? {
        val entry = visit.checklist.firstOrNull { it.itemId == "event_logs" }
        if (events.isBlank() && entry == null) return null
        val before = previous?.let { lines(it.serviceNotes.events.ifBlank { it.parameters["event"].orEmpty() }) }
            .orEmpty().map { it.lowercase() }.toSet()
        val log = lines(events).filter { weighLine(it) != Weight.ROUTINE && it.lowercase() !in before }
        val flagged = entry?.takeIf { it.flagged && it.comment.isNotBlank() }?.comment?.trim()
        return Read(log.map { "Log: $it" } + listOfNotNull(flagged?.let { "Checklist: $it" }))
    }
}
