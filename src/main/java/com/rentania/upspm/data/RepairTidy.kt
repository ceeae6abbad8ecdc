package com.rentania.upspm.data

import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.Visit

/**
 * Applies tidied wording to the repair sections of a visit's service notes.
 */
object RepairTidy {

    /**
     * Replaces each repair section with its tidied text from [values] when the
     * text is non-blank, differs from the current wording, and the section is
     * unchanged since [sent]. Returns the possibly-updated visit and the
     * replaced sections' previous wording, keyed by section.
     */
    fun apply(
        cur: Visit,
        sent: Visit,
        values: Map<String, String>,
    ): Pair<Visit, MutableMap<String, String>> {
        var curr = cur
        var notes = cur.serviceNotes
        val before = mutableMapOf<String, String>()
        for ((key, _) in RepairNotes.SECTIONS) {
            val proposed = values[key]?.trim().orEmpty()
            val now = RepairNotes.text(notes, key)
            // Proposals that differ only in surrounding whitespace are not applied.
            if (proposed.isBlank() || proposed == now.trim()) continue
            // only sections left unchanged since they were sent for tidying
            if (now != RepairNotes.text(sent.serviceNotes, key)) continue
            before[key] = now
            notes = RepairNotes.with(notes, key, proposed)
        }
        // The visit is copied only when a section was replaced, so otherwise the same instance is
        // returned.
        if (before.isNotEmpty()) curr = cur.copy(serviceNotes = notes)
        return curr to before
    }

    /** A summary line naming the tidied sections. */
    fun line(tidied: Collection<String>, note: String): String {
        // Names follow the order of SECTIONS, and keys not found there are ignored.
        val names = RepairNotes.SECTIONS.filter { it.first in tidied }.map { it.second }
        val kept = note.takeIf { it.isNotBlank() }?.let { " Left as typed: $it." } ?: ""
        return if (names.isEmpty()) {
            "Your repair notes were left as you typed them.$kept"
        } else {
            "AI tidied the wording of ${names.joinToString(", ")} " +
                "(spelling and plain sentences, nothing added); Undo tidy is on the Notes tab." + kept
        }
    }
}
