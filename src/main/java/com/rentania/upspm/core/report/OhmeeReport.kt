package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.ChecklistItem
import java.time.LocalDate

/**
 * The Ohmee-style HTML service report, printed in one of several looks.
 *
 * `html` (OhmeeReportHtml.kt) assembles one self-contained document from the report parts (notable changes, the
 * carried office tables or the readings, the battery strings with the watch and plan tables, the
 * checklist, PDU sections, the Generex BACS pages or captures, and the photo page), styled by one
 * stylesheet per [Variant]. Every text taken from the visit goes through [esc].
 */
object OhmeeReport {

    /** The report's look; [id] is the stored setting value. */
    enum class Variant(val id: String) {
        RENTANIA("rentania"),
        LIGHT("light"),
        DARK("dark"),
        COMPACT("compact"),
        NOTES("notes"),
        SWISS("swiss");

        companion object {
            /** The variant with this id; unknown, blank and null ids give the default, [SWISS]. */
            fun of(id: String?): Variant = entries.firstOrNull { it.id == id?.trim()?.lowercase() } ?: SWISS
        }
    }

    /** A Generex capture embedded as a picture; [info] marks the info panel. */
    class Figure(val dataUrl: String, val widthPx: Int, val heightPx: Int, val info: Boolean)

    /** [s] made safe for HTML text and quoted attribute values. */
    fun esc(s: String): String = buildString(s.length) {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }

    /** "Q3 2027" for a date in July to September 2027. */
    fun quarterOf(d: LocalDate): String = "Q${(d.monthValue - 1) / 3 + 1} ${d.year}"

    /** Whether a recommendation covers battery work: it names batteries, jars, cells or a string. */
    fun coversBatteryWork(text: String): Boolean = BATTERY_WORK.containsMatchIn(text)

    private val BATTERY_WORK = Regex("(?i)\\b(?:batter(?:y|ies)|jars?|cells?|strings?)\\b")

    /**
     * Whether a flagged checklist answer is routine for its item: the comment is one of the item's
     * quick picks, ignoring case and a closing full stop, and that pick points to no problem.
     */
    fun routine(item: ChecklistItem, comment: String): Boolean {
        val said = comment.trim().trimEnd('.')
        return said.isNotEmpty() && item.quickPicks.any { it.trim().trimEnd('.').equals(said, ignoreCase = true) && !TROUBLE.containsMatchIn(it) }
    }

    private val TROUBLE = Regex("(?i)alarm|see notes|on bypass|unbalanced")
}
