package com.rentania.upspm.core.visit

/**
 * Who owns each notes field: text the app wrote is recorded in [Visit.notesWritten] and may be
 * rewritten; text the technician typed is theirs and is left alone.
 */
object NotesOwner {
    /** The notes fields, keyed as in notesWritten and notesTyped. */
    val FIELDS = listOf(
        "inspection", "measurements", "batteries", "checklist", "outlook", "events",
        "recommendations", "actionRequired",
    )

    /** The visit's current text for [key]; "" for an unknown key. */
    fun text(v: Visit, key: String): String = when (key) {
        "inspection" -> v.serviceNotes.inspection
        "measurements" -> v.serviceNotes.measurements
        "batteries" -> v.serviceNotes.batteries
        "checklist" -> v.serviceNotes.checklist
        "outlook" -> v.serviceNotes.outlook
        "events" -> v.serviceNotes.events
        "recommendations" -> v.customerRecommendations
        "actionRequired" -> v.actionRequired
        else -> ""
    }

    /** [v] with [value] put in [key] as app-written text. An unknown key leaves [v] as it is. */
    fun written(v: Visit, key: String, value: String): Visit {
        val n = v.serviceNotes
        val set = when (key) {
            "inspection" -> v.copy(serviceNotes = n.copy(inspection = value))
            "measurements" -> v.copy(serviceNotes = n.copy(measurements = value))
            "batteries" -> v.copy(serviceNotes = n.copy(batteries = value))
            "checklist" -> v.copy(serviceNotes = n.copy(checklist = value))
            "outlook" -> v.copy(serviceNotes = n.copy(outlook = value))
            "events" -> v.copy(serviceNotes = n.copy(events = value))
            "recommendations" -> v.copy(customerRecommendations = value)
            "actionRequired" -> v.copy(actionRequired = value)
            else -> return v
        }
        return set.copy(notesWritten = v.notesWritten + (key to value), notesTyped = v.notesTyped - key)
    }

    /**
     * The fields the technician typed: marked typed, or holding text that is none of what the
     * app wrote there, the fresh [drafts], or the same field of a visit in [carried].
     */
    fun typed(v: Visit, carried: List<Visit>, drafts: Map<String, String>): Set<String> =
        FIELDS.filter { k ->
            val t = text(v, k).trim()
            k in v.notesTyped || t.isNotBlank() && t != v.notesWritten[k]?.trim() &&
                t != drafts[k]?.trim() && carried.none { text(it, k).trim() == t }
        }.toSet()
}
