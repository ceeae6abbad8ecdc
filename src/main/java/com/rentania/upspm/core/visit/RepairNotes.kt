package com.rentania.upspm.core.visit

/**
 * Names for the repair-document fields [ServiceNotes] carries (`problem` = Problem reported,
 * `diagnosis` = Findings, `work` = Work performed, `departure` = Status on departure).
 */
object RepairNotes {
    /** The four sections, in document order: `(ServiceNotes field key, document heading)`. */
    val SECTIONS: List<Pair<String, String>> = listOf(
        "problem" to "Problem reported",
        "diagnosis" to "Findings",
        "work" to "Work performed",
        "departure" to "Status on departure",
    )

    /** Suggested "Status on departure" wordings: `(short label, full sentence)`. */
    val DEPARTURE: List<Pair<String, String>> = listOf(
        "Normal operation" to "The unit was returned to normal operation.",
        "On bypass" to "The unit was left on bypass.",
        "Awaiting parts" to "The unit is awaiting parts.",
    )

    /** Heading of the parts-replaced block. */
    const val PARTS = "Parts replaced"

    /**
     * Any key outside SECTIONS yields an empty string, which callers like any() read as blank.
     */
    fun text(n: ServiceNotes, key: String): String = when (key) {
        "problem" -> n.problem
        "diagnosis" -> n.diagnosis
        "work" -> n.work
        "departure" -> n.departure
        else -> ""
    }

    /**
     * An unknown key returns the notes unchanged, so a mistyped key silently writes nothing.
     */
    fun with(n: ServiceNotes, key: String, text: String): ServiceNotes = when (key) {
        "problem" -> n.copy(problem = text)
        "diagnosis" -> n.copy(diagnosis = text)
        "work" -> n.copy(work = text)
        "departure" -> n.copy(departure = text)
        else -> n
    }

    /** The parts with a non-blank name; blank rows are skipped. */
    fun parts(n: ServiceNotes): List<RepairPart> = n.parts.filter { it.part.isNotBlank() }

    /** True if any notes field or part has been written. */
    fun any(v: Visit): Boolean =
        SECTIONS.any { (k, _) -> text(v.serviceNotes, k).isNotBlank() } || parts(v.serviceNotes).isNotEmpty()

    /** A copy of [n] with every text field and the whole part list cleared. */
    fun cleared(n: ServiceNotes): ServiceNotes = n.copy(
        problem = "", diagnosis = "", work = "", departure = "",
        parts = emptyList(),
    )

    /** One part as the printed line: `2 x RBC 12V 7Ah (LA-1270)`. */
    fun partLine(p: RepairPart): String {
        // A quantity of zero or less prints as 1. For example, quantity 0, part " RBC ", number ""
        // gives "1 x RBC".
        val qty = p.quantity.coerceAtLeast(1)
        // A blank part number drops the parentheses entirely rather than printing "()".
        val number = p.number.trim().takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        return "$qty x ${p.part.trim()}$number"
    }

    /** The parts as the lines that would be written on the document. */
    fun partsText(n: ServiceNotes): String = parts(n).joinToString("\n") { partLine(it) }

    /**
     * The unit's disposition as one of the fixed wordings, matched loosely from the technician's
     * free text; empty when nothing matches.
     */
    fun status(departure: String): String {
        // Lowercased once so every pattern below matches regardless of how the technician
        // capitalised it.
        val n = departure.lowercase()
        return when {
            n.isBlank() -> ""
            // Still down awaiting something — this wins over anything else mentioned.
            Regex("awaiting|waiting (?:on|for)|on order|parts? (?:are |is )?(?:needed|required|ordered)|not (?:repaired|fixed|operational|running)|out of service|shut ?down|off ?line|offline")
                .containsMatchIn(n) -> "Awaiting parts"
            // "off bypass" / "transferred back" are the unit LEAVING bypass, not entering it.
            Regex("\\bbypass\\b").containsMatchIn(n) &&
                !Regex("(?:off|out of|from) (?:the )?bypass|transferred back|back (?:to|on) (?:the )?(?:inverter|ups|normal)")
                    .containsMatchIn(n) -> "On bypass"
            // Checked last, so text such as "not running" has already matched the awaiting branch
            // above and never reaches this one.
            Regex("normal|online|on line|in service|back in service|operational|running|working|returned to service|on inverter")
                .containsMatchIn(n) -> "Normal operation"
            else -> ""
        }
    }

    /** Headings of the required notes fields that are still blank. */
    fun missing(v: Visit): List<String> = with(v.serviceNotes) {
        // Each entry is null once its field is filled, so an empty list means every required field
        // is present.
        listOfNotNull(
            "Problem reported".takeIf { problem.isBlank() },
            // Either is acceptable.
            "Work performed or Findings".takeIf { work.isBlank() && diagnosis.isBlank() },
            "Status on departure".takeIf { departure.isBlank() },
        )
    }

    /** Whether any electrical reading was actually taken at this visit. */
    fun readingsTaken(v: Visit): Boolean = todaysParameters(v).isNotEmpty()

    /** The non-blank parameter readings whose source is not "carried". */
    fun todaysParameters(v: Visit): Map<String, String> = v.parameters.filter { (id, value) ->
        value.isNotBlank() && v.parameterSources[id] != "carried"
    }
}
