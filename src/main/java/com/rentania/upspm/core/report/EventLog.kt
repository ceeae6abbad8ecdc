package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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

    /** One line of a visit's event log, with the date it starts with when it has one. */
    data class Entry(val text: String, val date: LocalDate?)

    /** What kind of event a line tells of, with the words for one and for several. */
    enum class Kind(val one: String, val many: String, private val match: Regex?) {
        ON_BATTERY("transfer to battery", "transfers to battery", Regex("""on battery|to battery|battery mode|discharg""", RegexOption.IGNORE_CASE)),
        INPUT("input power failure", "input power failures", SUPPLY),
        BYPASS("transfer to bypass", "transfers to bypass", Regex("""bypass""", RegexOption.IGNORE_CASE)),
        OVERLOAD("overload", "overloads", Regex("""overload""", RegexOption.IGNORE_CASE)),
        TEMPERATURE("temperature alarm", "temperature alarms", Regex("""over[- ]?temp|high temp|temperature""", RegexOption.IGNORE_CASE)),
        FAULT("fault", "faults", Regex("""fault|fail""", RegexOption.IGNORE_CASE)),
        ALARM("alarm", "alarms", Regex("""alarm|warning""", RegexOption.IGNORE_CASE)),
        OTHER("event", "events", null);

        internal fun matches(line: String) = match?.containsMatchIn(line) == true
    }

    /** Dates a log line may start with: 2024-03-05, 03/05/2024 or 3/5/24. */
    private val DATE = Regex("""^\s*(\d{4}-\d{1,2}-\d{1,2}|\d{1,2}/\d{1,2}/\d{2,4})""")
    private val DATE_FORMATS = listOf("yyyy-M-d", "M/d/yyyy", "M/d/yy").map { DateTimeFormatter.ofPattern(it) }

    private fun dateOf(line: String): LocalDate? {
        val raw = DATE.find(line)?.groupValues?.get(1) ?: return null
        return DATE_FORMATS.firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(raw, f) }.getOrNull() }
    }

    /** The visit's event log (its service notes' events, else the event reading), line by line. */
    fun entries(visit: Visit): List<Entry> =
        lines(visit.serviceNotes.events.ifBlank { visit.parameters["event"].orEmpty() })
            .map { Entry(it, dateOf(it)) }

    /** The entries that are not routine. */
    fun notableEntries(entries: List<Entry>): List<Entry> = entries.filter { weighLine(it.text) != Weight.ROUTINE }

    /** The first kind whose words the line uses; the more specific kinds are tried first. */
    fun kindOf(text: String): Kind = Kind.entries.firstOrNull { it.matches(text) } ?: Kind.OTHER

    /**
     * What the visit's log and its event-log checklist answer say: [clean] when neither has a line
     * that is not routine; [facts] are those lines, prefixed "Log: " or "Checklist: ". Lines the
     * previous visit's log already held are not new facts. Null when neither says anything.
     */
    data class Reading(val clean: Boolean, val facts: List<String>)

    fun of(visit: Visit, previous: Visit?, events: String): Reading? {
        val before = previous?.let { p -> entries(p).map { it.text.lowercase() }.toSet() }.orEmpty()
        val checklist = visit.checklist.firstOrNull { it.itemId == "event_logs" }?.comment.orEmpty()
        if (events.isBlank() && checklist.isBlank()) return null
        val facts = lines(events).filter { weighLine(it) != Weight.ROUTINE && it.lowercase() !in before }
            .map { "Log: $it" } +
            lines(checklist).filter { weighLine(it) != Weight.ROUTINE }.map { "Checklist: $it" }
        return Reading(weigh(events) == Weight.ROUTINE && weigh(checklist) == Weight.ROUTINE, facts)
    }
}
