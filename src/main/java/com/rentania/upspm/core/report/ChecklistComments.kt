/*
 * Builds the printed checklist comments for a visit, keyed by item id. The event-logs comment is
 * replaced with REVIEWED when it reads as normal but the visit's event parameter reports events.
 * The check in eventsToday first blanks out quiet phrases with QUIET_RX, so "no alarms" is not
 * counted as an event.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit

/**
 * What a checklist item is printed with.
 *
 * The event-logs item is printed as [REVIEWED] when its recorded comment reads as normal but
 * the visit's event parameter reports events. Every other comment is printed as recorded.
 */
object ChecklistComments {
    const val REVIEWED = "Reviewed, see notes"

    /** Printable comments, keyed by item id. */
    fun printed(visit: Visit): Map<String, String> {
        // With duplicate item ids, associate keeps the last comment.
        val out = visit.checklist.associate { it.itemId to it.comment }.toMutableMap()
        // A missing event_logs item becomes "", which normal rejects, so no REVIEWED entry is
        // added.
        if (normal(out["event_logs"] ?: "") && eventsToday(visit)) out["event_logs"] = REVIEWED
        return out
    }

    fun eventsToday(visit: Visit): Boolean = visit.parameters["event"]?.trim().orEmpty().let { it.isNotBlank() && !normal(it) && EVENT_RX.containsMatchIn(QUIET_RX.replace(it, " ")) }

    internal fun normal(s: String): Boolean {
        // "OK." becomes "ok", which is in the set.
        val t = s.trim().trimEnd('.').lowercase()
        // A nonzero count vetoes normal: "events: 3" fails, but "events: 0" passes.
        return COUNTED_RX.containsMatchIn(t).not() && (
            t in setOf("normal activity", "normal events", "normal", "ok", "okay", "good", "fine", "none", "n/a") || NONE_RX.containsMatchIn(t))
    }

    /**
     * A nonzero whole number that is not followed by a separator and a digit, so dates and
     * decimals are skipped.
     */
    private const val COUNT = "(?!0+\\b)\\d+\\b(?![/.-]\\d)"
    private const val NOUN = "(?:events?|alarms?|faults?|failures?|overloads?|transfers?(?: to bypass)?)"
    private const val NO_COUNT = "\\b(?!\\s*[:=]?\\s*$COUNT)"
    private val EVENT_RX = Regex("(?i)\\b(events?|alarms?|faults?|failures?|failed|overloads?|overloaded)\\b|out[- ]of[- ]range|backup operation|\\btransfer(?:s|red)? (?:from|to)\\b|\\bon[- ]battery\\b(?!\\s+test)")
    private val QUIET_RX = Regex("(?i)\\b(?:0|no|zero) (?:new |active |abnormal |significant |concerning |unusual |unexpected |on[- ]battery )?$NOUN$NO_COUNT(?:\\s*(?:,|or|and|nor|/)\\s*$NOUN$NO_COUNT)*|\\b(?:on[- ]battery|transfers? to bypass|overloads?)\\s*[:=-]?\\s*(?:0|zero|none|no)\\b(?:\\s*times\\b)?|\\bevents?\\s*[:=-]?\\s*none\\b|\\bevents? (?:logs?|history|histories)\\b|\\ball (?:[\\w-]+ ){0,6}?(?:events?|alarms?)\\b[^.;]{0,50}?\\b(?:are|were|reflect\\w*|show\\w*)\\b[^.;]{0,40}?\\bnormal\\b|\\b(?:maintenance|routine) events?\\b")
    private val NONE_RX = Regex("(?i)^no (?:new )?(?:events?|alarms?)\\b")
    private val COUNTED_RX = Regex("(?i)\\b$NOUN\\s*[:=]?\\s*$COUNT")
}
