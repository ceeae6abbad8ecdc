package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.Visit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Redraft the visit notes for this visit.
 *
 * @return (drafted notes per field, the set returned by typedNotes for those notes)
 */
internal suspend fun AppViewModel.redraftNotes(
        v: Visit,
        prev: Visit?,
    ): Pair<Map<String, String>, Set<String>> {
        // One forecast feeds both the draft and notesDraft, so they agree.
        val fc = batteryOutlook(v)
        val prof = settings.profile
        // The visit the narrative reads is built on Dispatchers.IO.
        val typed =
            withContext(Dispatchers.IO) {
                carriedVisit(this@redraftNotes, v)
            }
        val draft = Narrative.draft(v, prev, profile = prof, outlook = fc, carriedFrom = typed)
        val suggestions = notesDraft(v, draft, fc)
        // Reads the final suggestions, so the returned set describes the map it is paired with.
        val confirmedFields = typedNotes(v, prev, suggestions)
        return suggestions to confirmedFields
    }
