package com.rentania.upspm.core.visit

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ParameterField
import com.rentania.upspm.core.report.ParameterLayouts

/**
 * The Readings tab as a **review**: each reading shows where it came from — a nameplate shot,
 * carry-forward, typed or confirmed by hand — and what the volunteer should do with it.
 */
object ReadingReview {

    /** Where a value came from. */
    enum class Source { PHOTO, TYPED, CONFIRMED, CARRIED, NONE }

    /** What the volunteer should DO with this row. */
    enum class State {
        /** Carried over and the same as last time (or there is no last visit). */
        NEEDS_REVIEW,
        /** Blank. Has to be read off the panel. */
        MISSING,
        /** Differs from the previous visit's value. Worth a second look. */
        CHANGED,
        /** Filled in and unremarkable. Out of the queue. */
        DONE,
    }

    data class Row(
        val id: String,
        val label: String,
        val group: String,
        val hint: String,
        val today: String,
        val previous: String,
        val source: Source,
        val sourceAt: String,
        val photoId: String,      // set when source == PHOTO, empty otherwise
        val state: State,
    )

    /** Group progress for the queue: how many rows of a group are reviewed out of its total. */
    data class Progress(val group: String, val reviewed: Int, val total: Int)

    fun rows(v: Visit, previous: Visit?): List<Row> {
        val fields: List<ParameterField> = ParameterLayouts.fields(
            v.unit.parameterLayout,
            LegacyTables.thirdIsTotal(v),
        )
        return fields.map { f ->
            val today = v.parameters[f.id].orEmpty().trim()
            // With no previous visit, prev is "", the same as a blank previous value.
            val prev = previous?.parameters?.get(f.id).orEmpty().trim()
            val src = v.parameterSources[f.id].orEmpty()
            val source = when {
                src.startsWith("photo:") -> Source.PHOTO
                src.startsWith("typed") -> Source.TYPED
                src.startsWith("confirmed") -> Source.CONFIRMED
                // Only "carried" must match exactly; the other sources match by prefix, so they
                // may carry an "@<at>" suffix.
                src == "carried" -> Source.CARRIED
                else -> Source.NONE
            }
            val state = when {
                // Blank is checked first, so a blank carried reading is MISSING rather than
                // NEEDS_REVIEW.
                today.isBlank() -> State.MISSING
                // Carried over and unchanged from last time (or no last visit): still needs a look.
                source == Source.CARRIED && (previous == null || same(today, prev)) ->
                    State.NEEDS_REVIEW
                // A reading with no previous value can never be CHANGED; on a first visit a filled
                // row is DONE unless it was carried.
                prev.isNotBlank() && !same(today, prev) -> State.CHANGED
                else -> State.DONE
            }
            Row(
                id = f.id,
                label = f.label,
                group = f.group,
                hint = f.hint,
                today = today,
                previous = prev,
                source = source,
                sourceAt = src.substringAfter('@', ""),
                photoId = if (source == Source.PHOTO) src.removePrefix("photo:").substringBefore('@') else "",
                state = state,
            )
        }
    }

    /** Per-group reviewed/total, in queue order, so the screen can render a little ring per group. */
    fun progress(rows: List<Row>): List<Progress> =
        rows.groupBy { it.group }.map { (g, rs) ->
            Progress(g, rs.count { it.state == State.DONE || it.state == State.CHANGED }, rs.size)
        }

    /** Marks each parameter id as read from the given photo at the given time ("photo:<id>@<at>"). */
    fun photoSources(ids: Collection<String>, photoId: String, at: String): Map<String, String> =
        ids.associateWith { "photo:$photoId@$at" }

    /**
     * The next row that still needs a review or is missing, after [afterId], wrapping around;
     * null when there is none left.
     */
    fun next(rows: List<Row>, afterId: String?): Row? {
        val open = rows.filter { it.state == State.NEEDS_REVIEW || it.state == State.MISSING }
        if (open.isEmpty()) return null
        val i = open.indexOfFirst { it.id == afterId }
        // Advancing from an open row wraps with modulo; when it is the only open row, it is
        // returned again.
        if (i >= 0) return open[(i + 1) % open.size]
        // Current row is not open: take the first open row after its position, else the first open row.
        val cur = rows.indexOfFirst { it.id == afterId }
        // A null or unknown afterId gives cur = -1, so the first open row is returned; with no
        // open row after the current one, the search wraps to the first.
        return open.firstOrNull { rows.indexOf(it) > cur } ?: open.first()
    }

    /** Compares two readings ignoring case and whitespace. */
    fun same(a: String, b: String): Boolean = norm(a) == norm(b)
    /**
     * Whitespace is removed rather than collapsed, so " 230 V" and "230v" compare equal.
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("\\s+"), "")
}
