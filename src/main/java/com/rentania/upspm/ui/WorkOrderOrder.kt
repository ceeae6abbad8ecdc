/*
 * Turns work-order dates into bands, filters, sort order and display labels, all measured against
 * a today passed in by the caller. Callers supply date and name extractor lambdas, so the object
 * keeps no state beyond a shared formatter. sections sorts once and then splits the sorted list by
 * sectionOf, so each band keeps the sort's order.
 */
package com.rentania.upspm.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * How the work-order list is banded and ordered: today first, then upcoming, then past due,
 * with undated work last. Within that, nearer dates come first, then names case-insensitively.
 * Every label is computed against the same [today].
 */
object WorkOrderOrder {

    /**
     * Declaration order is the order in which sections emits bands, so reordering these entries
     * reorders the screen.
     */
    enum class Section(val label: String) {
        TODAY("Today"),
        TOMORROW("Tomorrow"),
        UPCOMING("Upcoming"),
        PAST_DUE("Past due"),
        UNDATED("Undated"),
    }

    enum class Filter(val label: String) {
        ALL("All"),
        TODAY("Today"),
        PAST_DUE("Past due"),
        UPCOMING("Upcoming"),
    }

    private val weekday = DateTimeFormatter.ofPattern("EEE, MM/dd", Locale.US)

    /**
     * Only the first ten characters after trimming are parsed, so an ISO timestamp with a time
     * part yields just its date; unparseable text gives null, which bands as undated.
     */
    fun dateOf(iso: String): LocalDate? = runCatching { LocalDate.parse(iso.trim().take(10)) }.getOrNull()

    fun sectionOf(date: LocalDate?, today: LocalDate): Section = when {
        date == null -> Section.UNDATED
        date == today -> Section.TODAY
        date.isBefore(today) -> Section.PAST_DUE
        // Past-due dates are caught before this check, so only a date exactly one day ahead is
        // tomorrow, and later dates fall to upcoming.
        date == today.plusDays(1) -> Section.TOMORROW
        else -> Section.UPCOMING
    }

    fun isPastDue(date: LocalDate?, today: LocalDate): Boolean = date?.isBefore(today) == true

    fun keeps(filter: Filter, date: LocalDate?, today: LocalDate): Boolean = when (filter) {
        Filter.ALL -> true
        Filter.TODAY -> date == today
        Filter.PAST_DUE -> isPastDue(date, today)
        // Tomorrow counts as upcoming for this filter, although it has its own section.
        Filter.UPCOMING -> date?.isAfter(today) == true
    }

    private fun sortRank(today: LocalDate, d: LocalDate?): Int = when {
        d == null -> 3
        d == today -> 0
        // Tomorrow and later dates share rank 1, so within it they order only by distance.
        d.isAfter(today) -> 1
        else -> 2
    }

    /**
     * Distance is absolute: three days overdue and three days ahead both give 3, and rank keeps
     * them apart. Within past due, the most recent date comes first.
     */
    private fun sortDistance(today: LocalDate, d: LocalDate?): Long =
        if (d == null) 0 else abs(ChronoUnit.DAYS.between(today, d))

    fun <T> sort(items: List<T>, today: LocalDate, date: (T) -> LocalDate?, name: (T) -> String): List<T> =
        items.sortedWith(
            compareBy<T> { sortRank(today, date(it)) }
                .thenBy { sortDistance(today, date(it)) }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { name(it) }
        )

    fun <T> sections(
        items: List<T>,
        today: LocalDate,
        date: (T) -> LocalDate?,
        name: (T) -> String,
    ): List<Pair<Section, List<T>>> {
        val ordered = sort(items, today, date, name)
        return Section.entries.mapNotNull { s ->
            val band = ordered.filter { sectionOf(date(it), today) == s }
            if (band.isEmpty()) null else s to band
        }
    }

    /** E.g. "Fri, 06/12". */
    fun dateLabel(date: LocalDate): String = date.format(weekday)

    /** Upper-case section label; null when undated. */
    fun eyebrow(date: LocalDate?, today: LocalDate): String? =
        sectionOf(date, today).takeIf { it != Section.UNDATED }?.label?.uppercase(Locale.US)

    /** Overdue label; null unless the date is before today. */
    fun pastDueLabel(date: LocalDate?, today: LocalDate): String? {
        if (!isPastDue(date, today)) return null
        // isPastDue returned true, so date is non-null and before today, which makes d at least 1.
        val d = ChronoUnit.DAYS.between(date!!, today)
        return if (d == 1L) "Past due · yesterday" else "Past due · $d days"
    }
}
