package com.rentania.upspm.data

import com.rentania.upspm.core.visit.Suggestion

/**
 * Helpers for a visit's notes rows kept among its suggestions.
 */
object NotesRun {
    /**
     * Notes rows are matched by this id in ours, so job "42" maps to "s42"; changing the prefix
     * orphans existing rows.
     */
    fun suggestionId(jobId: String) = "s$jobId"

    /** The suggestions with every notes row removed; other rows pass through. */
    fun cleared(suggestions: List<Suggestion>): List<Suggestion> =
        suggestions.filterNot { it.kind == "notes" }

    /** The notes rows belonging to [jobId], in their original order. */
    fun ours(suggestions: List<Suggestion>, jobId: String): List<Suggestion> =
        suggestions.filter { it.kind == "notes" && it.id == suggestionId(jobId) }
}
