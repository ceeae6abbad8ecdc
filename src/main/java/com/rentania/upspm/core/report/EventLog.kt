package com.rentania.upspm.core.report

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
}
