package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object OutlookAxis {

    /** Calendar strides in months; strides of 12 and more are labelled by year. */
    val STEPS = listOf(1, 2, 3, 4, 6, 12, 24, 36, 60, 120)

    /** Most ticks a candidate may have. */
    const val MAX_LABELS = 7

    /** Fewest ticks a preferred candidate should have. */
    const val MIN_LABELS = 4

    /** Widest preferred gap between ticks, as a fraction of the width. */
    const val MAX_GAP = 0.3

    data class Tick(val date: LocalDate, val label: String)

    /** `first`: in compact form only the first label carries the year. */
    fun label(d: LocalDate, months: Int, compact: Boolean = false, first: Boolean = true): String =
        when {
            months >= 12 || d.monthValue == 1 -> d.year.toString()
            compact && !first -> d.format(MON_ONLY)
            else -> d.format(MON)
        }

    fun dates(from: LocalDate, to: LocalDate, months: Int): List<LocalDate> {
        // Counts months from year zero, rounding up to the next month when past the 1st.
        // 2024-03-15 gives 2024*12 + 2 + 1 = 24291, which is April 2024.
        var i = from.year * 12 + from.monthValue - 1 + if (from.dayOfMonth > 1) 1 else 0
        // Rounds up to a multiple of the stride, so ticks fall on fixed calendar months. With
        // stride 6, 24291 becomes 24294, July 2024. A stride of 12 always lands on January.
        i += (-i).mod(months)
        val out = ArrayList<LocalDate>()
        while (true) {
            // floorDiv and mod keep the month in 1..12 even for negative indices.
            val d = LocalDate.of(i.floorDiv(12), i.mod(12) + 1, 1)
            // [to] is inclusive.
            if (d.isAfter(to)) break
            out += d
            i += months
        }
        return out
    }

    /**
     * Ticks for the span at [width], or empty.
     *
     * Every stride in [STEPS] is tried in full and in compact form; ticks whose
     * label would not fit inside the span and its overhangs are left out. A
     * candidate is kept if it has at most [MAX_LABELS] ticks and neighbouring
     * labels stay at least [gap] apart. The first kept candidate with at least
     * [MIN_LABELS] ticks and a widest gap within [MAX_GAP] wins; failing that,
     * the one with the smallest widest gap among those with enough ticks;
     * failing that, the one with the most ticks.
     */
    fun ticks(
        from: LocalDate, to: LocalDate, width: Double, measure: (String) -> Double, gap: Double,
        overhangLeft: Double = 0.0, overhangRight: Double = 0.0,
    ): List<Tick> {
        val days = ChronoUnit.DAYS.between(from, to).toDouble()
        // A zero or reversed span, or no width, yields no ticks and also keeps x from dividing by
        // zero.
        if (days <= 0 || width <= 0) return emptyList()

        fun x(d: LocalDate) = ChronoUnit.DAYS.between(from, d).toDouble() / days * width
        fun inside(d: LocalDate, text: String) =
            measure(text) / 2 <= minOf(x(d) + overhangLeft, width + overhangRight - x(d)) + 1e-9

        fun widest(ts: List<Tick>): Double =
            widestGap(ts.map { x(it.date) }, width)

        val valid = ArrayList<List<Tick>>()
        for (compact in listOf(false, true)) for (s in STEPS) {
            val ts = ArrayList<Tick>()
            for (d in dates(from, to, s)) {
                // Here first means no tick kept yet, so if the first date is dropped, the next
                // kept label carries the year.
                val text = label(d, s, compact, ts.isEmpty())
                if (inside(d, text)) ts += Tick(d, text)
            }
            if (ts.size <= MAX_LABELS && ts.zipWithNext().all { (a, b) ->
                    x(b.date) - x(a.date) >= (measure(a.label) + measure(b.label)) / 2 + gap - 1e-9
                }
            ) valid += ts
        }

        // Full labels are tried before compact ones, and strides from fine to coarse, so a first
        // match prefers those.
        return valid.firstOrNull { it.size >= MIN_LABELS && widest(it) <= MAX_GAP + 1e-9 }
            ?: valid.filter { it.size >= MIN_LABELS }.minByOrNull(::widest)
            ?: valid.maxByOrNull { it.size }
            ?: emptyList()
    }

    /**
     * Widest gap between the sorted [xs] and the ends 0 and [width],
     * as a fraction of [width].
     */
    fun widestGap(xs: List<Double>, width: Double): Double =
        (listOf(0.0, width) + xs).sorted().zipWithNext().maxOf { (a, b) -> b - a } / width

    /**
     * Dates after the last point and up to the plot end where the curve
     * reaches a threshold. Empty without a curve, a plot end or a positive
     * reference. The replace line yields no crossing.
     */
    fun crossings(o: OutlookCurve.Outlook): List<Crossing> {
        val c = o.curve ?: return emptyList()
        val end = o.plotEnd ?: return emptyList()
        if (o.reference <= 0) return emptyList()
        // Only a warning crossing strictly after the last point and not after the plot end is
        // kept.
        return listOf(Line.WARNING to o.warning, Line.REPLACE to o.replace).mapNotNull { (line, v) ->
            if (line == Line.REPLACE) null
            else c.reaches(v)?.takeIf { it.isAfter(o.last) && !it.isAfter(end) }?.let { Crossing(line, it, v) }
        }
    }

    enum class Line { WARNING, REPLACE }

    data class Crossing(val line: Line, val date: LocalDate, val value: Double) {
        val quarter: String get() = OutlookCurve.quarter(date)
    }

    private val MON = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)
    private val MON_ONLY = DateTimeFormatter.ofPattern("MMM", Locale.US)
}
