package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate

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

    /** One line of the log, with the date it opens with ("04/30/26 21:08  ASYNCHRONOUS"), if any. */
    data class Entry(val date: LocalDate?, val text: String)

    /** What a log line is about, worded for one such line and for several. */
    enum class Kind(val one: String, val many: String) {
        TRANSFER("transfer", "transfers"),
        SUPPLY("input supply event", "input supply events"),
        BATTERY("battery event", "battery events"),
        FAULT("alarm or fault", "alarms or faults"),
        OTHER("other entry", "other entries"),
    }

    private val TRANSFER = Regex("""transfer|asynchron|\b(on|to) bypass\b""", RegexOption.IGNORE_CASE)
    private val INPUT = Regex("""\b(input|mains|utility|bypass)\b""", RegexOption.IGNORE_CASE)
    private val BATTERY = Regex("""\bbatter(y|ies)\b|discharg""", RegexOption.IGNORE_CASE)

    /** A leading month/day/year date. */
    private val DATE = Regex("""^(\d{1,2})/(\d{1,2})/(\d{4}|\d{2})\b""")

    /** The lines of the visit's event log (its "event" reading), each with its date. */
    fun entries(visit: Visit): List<Entry> = lines(visit.parameters["event"].orEmpty()).map { line ->
        val date = DATE.find(line)?.let { m ->
            val year = m.groupValues[3].toInt().let { if (it < 100) 2000 + it else it }
            runCatching { LocalDate.of(year, m.groupValues[1].toInt(), m.groupValues[2].toInt()) }.getOrNull()
        }
        Entry(date, line)
    }

    /** The entries that are not routine. */
    fun notableEntries(entries: List<Entry>): List<Entry> = entries.filter { weighLine(it.text) != Weight.ROUTINE }

    /** What [text] is about; OTHER when it names none of the kinds. */
    fun kindOf(text: String): Kind = when {
        TRANSFER.containsMatchIn(text) -> Kind.TRANSFER
        INPUT.containsMatchIn(text) || SUPPLY.containsMatchIn(text) -> Kind.SUPPLY
        BATTERY.containsMatchIn(text) -> Kind.BATTERY
        CONCERN.containsMatchIn(text) -> Kind.FAULT
        else -> Kind.OTHER
    }

    /**
     * What a visit's event log says: [clean] when nothing in it is worth noting, and [facts] what
     * is, "Log: " for the log text and "Checklist: " for the event-log checklist comment.
     */
    class Review(val clean: Boolean, val facts: List<String>)

    /**
     * The event log of [visit]: [text] and its event-log checklist comment, unless that comment is
     * the one [previous] already had. Null when neither says anything.
     */
    fun of(visit: Visit, previous: Visit?, text: String): Review? {
        fun comment(v: Visit?) = v?.checklist?.firstOrNull { it.itemId == "event_logs" }?.comment?.trim().orEmpty()
        val said = comment(visit).takeIf { it != comment(previous) }.orEmpty()
        if (text.isBlank() && said.isBlank()) return null
        val facts = listOfNotNull(
            notableText(text).takeIf { it.isNotBlank() }?.let { "Log: $it" },
            notableText(said).takeIf { it.isNotBlank() }?.let { "Checklist: $it" },
        )
        return Review(facts.isEmpty(), facts)
    }
}
