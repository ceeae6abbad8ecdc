package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Battery health-ratio tables: per bin of the lowest recorded health ratio, how many cases were
 * seen, how many reached the end-of-life line, and how many months that took.
 *
 * [crossing] returns when a health ratio is forecast to reach the end-of-life line, or null when
 * the table gives no months for the ratio's bin.
 *
 * The companion holds the two-table policy ([steps], [levelMonths]) and the table builder
 * ([calibrate]).
 */
class LevelTable(val bins: List<Bin>) {

    data class Bin(
        val lo: Double,              // health-ratio interval [lo, hi)
        val hi: Double,
        val cases: Int,              // cases whose observation fell into the bin
        val crossed: Int,            // of which later reached end-of-life
        /**
         * Median months from the observation to end-of-life over the cases that crossed. Null
         * under 5 crossings.
         */
        val medianMonths: Double?,
        val withinYear: Double?,     // share of cases that reached end-of-life within 12 more months
        val withinTwoYears: Double?, // share that reached within 24 more months
        val quarterMonths: Double? = null, // lower-quartile months to end-of-life
    )

    /** The bin the ratio falls into, or null outside all bins. */
    fun bin(ratio: Double): Bin? = bins.firstOrNull { ratio >= it.lo && ratio < it.hi }

    /**
     * Estimated end-of-life crossing date from health [ratio] at [lastTest]: [lastTest] itself at
     * or past [line], null where the table does not forecast. [quarter] selects the lower-quartile
     * months, falling back to the median.
     */
    fun crossing(lastTest: LocalDate, ratio: Double, quarter: Boolean = false): LocalDate? {
        // Without this early return, a ratio at or above the last bin's hi falls outside every bin
        // and would give null.
        if (ratio >= line) return lastTest
        val b = bin(ratio) ?: return null
        val months = if (quarter) b.quarterMonths ?: b.medianMonths else b.medianMonths
        // A month counts as 30.44 days and the day count is truncated, so 19 months gives 578
        // days.
        return months?.let { lastTest.plusDays((months * 30.44).toLong()) }
    }

    /** The end-of-life ratio: the last bin's upper edge, 1.5 without bins. */
    val line: Double get() = bins.lastOrNull()?.hi ?: 1.5

    /** One-line-per-bin human summary. */
    fun describe(): String = bins.joinToString("; ") { b ->
        val q = b.quarterMonths?.let { "%.0f".format(Locale.US, it) } ?: "-"
        val m = b.medianMonths?.let { "%.0f".format(Locale.US, it) } ?: "-"
        val y = b.withinYear?.let { "%.0f%%".format(Locale.US, 100 * it) } ?: "-"
        val t = b.withinTwoYears?.let { "%.0f%%".format(Locale.US, 100 * it) } ?: "-"
        "%.1f-%.1f: %d cases, %d crossed, quarter %s mo, median %s mo, %s within a year, %s within two"
            .format(Locale.US, b.lo, b.hi, b.cases, b.crossed, q, m, y, t)
    }

    /** One era of the two-table policy: a ratio interval with its source bin and months. */
    data class Step(
        val lo: Double,              // health-ratio interval [lo, hi)
        val hi: Double,
        val bin: Bin,
        val months: Double?,         // months from the observation to end-of-life
        val warningTable: Boolean,   // whether this era comes from the warning table
    )

    data class LevelMonths(val step: Step, val months: Double) {
        /** The months come from a lower era, not from the step's own bin. */
        val fromLower: Boolean get() = step.months == null || months < step.months
    }

    /** Observation used by [calibrate]: a report date and the health ratio at that date. */
    data class Obs(val date: LocalDate, val ratio: Double)

    companion object {
        const val REPLACED_QUARTER_AGE_YEARS = 4.0

        /** Ratio at which the policy switches from the warning table to the replacement table. */
        const val WARNING_LINE = 1.25

        /** Calibrated warning-era and replacement-era tables. */
        val TECH_CONNECT_2026_WARNING = LevelTable(listOf(
            Bin(1.00, 1.10,  631, 213, 19.0, 0.12, 0.39, 12.0),
            Bin(1.10, 1.20,  371, 193,  9.0, 0.41, 0.69,  6.0),
            Bin(1.20, 1.30,   82,  64,  7.0, 0.59, 0.84,  6.0),
        ))
        val TECH_CONNECT_2026 = LevelTable(listOf(
            Bin(1.00, 1.10,  631,  93, 28.0, 0.02, 0.13, 18.0),
            Bin(1.10, 1.20,  371,  79, 17.0, 0.12, 0.36,  9.0),
            Bin(1.20, 1.30,  169,  71, 13.0, 0.23, 0.60,  9.0),
            Bin(1.30, 1.40,   72,  43,  9.0, 0.48, 0.82,  7.0),
            Bin(1.40, 1.50,   58,  42,  6.0, 0.69, 0.89,  5.0),
        ))

        /**
         * Quarter mode falls back to the median when a bin has no quartile.
         */
        private fun stepMonths(quarter: Boolean, b: Bin): Double? =
            if (quarter) (b.quarterMonths ?: b.medianMonths) else b.medianMonths

        /**
         * The bin eras of the two-table policy, in ascending order: the warning-table bins that
         * start below [switchAt], then the replacement-table bins that end above it, each clipped
         * at [switchAt].
         */
        fun steps(warning: LevelTable, replacement: LevelTable, switchAt: Double = WARNING_LINE, quarter: Boolean = true): List<Step> {
            // At the 1.25 default, the warning bin 1.20–1.30 is clipped to 1.20–1.25. The
            // replacement bin 1.20–1.30 becomes 1.25–1.30 in the upper list.
            val lower = warning.bins.filter { it.lo < switchAt }
                .map { Step(it.lo, minOf(it.hi, switchAt), it, stepMonths(quarter, it), warningTable = true) }
            val upper = replacement.bins.filter { it.hi > switchAt }
                .map { Step(maxOf(it.lo, switchAt), it.hi, it, stepMonths(quarter, it), warningTable = false) }
            // The result is ascending only if both tables list their bins ascending, which
            // levelMonths relies on.
            return lower + upper
        }

        /**
         * Months to end-of-life from health [ratio] across the two-table policy: the step holding
         * the ratio, with the lowest months over it and the steps below it. Zero months at or past
         * the replacement table's line; null below the first step or when no step has months.
         */
        fun levelMonths(ratio: Double, warning: LevelTable, replacement: LevelTable, switchAt: Double = WARNING_LINE, quarter: Boolean = true): LevelMonths? {
            val all = steps(warning, replacement, switchAt, quarter)
            // This is the last step starting at or below the ratio, so a ratio above the top edge
            // still lands in the top step. A ratio below the first step's lo returns null.
            val own = all.lastOrNull { ratio >= it.lo } ?: return null
            // This is checked after the step lookup, so a ratio at or past 1.5 yields zero months
            // with the top step attached.
            if (ratio >= replacement.line) return LevelMonths(own, 0.0)
            // The steps at or below the ratio's own step cap its months, so months never grow with
            // the ratio. With the default tables and quarter months, ratio 1.35 sits in the
            // 1.30–1.40 step (7), but the chain 12, 6, 6, 9, 7 gives 6, and fromLower is true.
            val chain = all.filter { it.lo <= own.lo }.mapNotNull { it.months }
            val months = chain.minOrNull() ?: return null
            return LevelMonths(own, months)
        }

        /**
         * Build a table from observation series (dates ascending). Each observation below [line]
         * is a case in its bin, followed to the first later observation at or above [line].
         */
        fun calibrate(series: List<List<Obs>>, line: Double = 1.5): LevelTable {
            val months = HashMap<Int, MutableList<Double>>()
            val cases = HashMap<Int, Int>()
            val year = HashMap<Int, IntArray>()
            val two = HashMap<Int, IntArray>()
            // Only earlier observations become cases, so a series' last observation and any
            // single-observation series add nothing.
            for (s in series) for (k in 1 until s.size) {
                val t = s[k - 1]
                if (t.ratio >= line || t.ratio < EDGES.first()) continue
                // An index outside the bin range is skipped. For example, 1.23 maps to bin 2
                // (1.20–1.30).
                val i = EDGES.indexOfLast { t.ratio >= it }.takeIf { it in EDGES.dropLast(1).indices } ?: continue
                if (EDGES[i] >= line) continue
                cases[i] = (cases[i] ?: 0) + 1
                val tail = s.subList(k, s.size)
                val cross = tail.indexOfFirst { it.ratio >= line }
                // The horizon is the observed follow-up in months, up to the series' last report.
                val horizon = ChronoUnit.DAYS.between(t.date, tail.last().date) / 30.44
                // This is null when the series never reaches the line, which leaves the case
                // censored.
                val m = if (cross >= 0) ChronoUnit.DAYS.between(t.date, tail[cross].date) / 30.44 else null
                // months to the first crossing
                if (m != null) months.getOrPut(i) { mutableListOf() }.add(m)
                // the share metrics need only the defining horizon to pass; censored cases count
                // in the denominator when their observed horizon settles the question
                listOf(12.0 to year, 24.0 to two).forEach { (h, map) ->
                    if (horizon >= h || (m != null && m <= h)) {
                        // Slot 0 counts crossings within the horizon and slot 1 counts cases whose
                        // outcome at that horizon is known.
                        val arr = map.getOrPut(i) { IntArray(2) }
                        arr[1]++
                        if (m != null && m <= h) arr[0]++
                    }
                }
            }
            val bins = EDGES.dropLast(1).indices.filter { EDGES[it] < line }.map { i ->
                val ms = months[i].orEmpty().sorted()
                // Median of the crossing months; needs at least 5 crossings.
                val med = if (ms.size >= 5) { val m = ms.size; if (m % 2 == 1) ms[m/2] else (ms[m/2-1] + ms[m/2]) / 2 } else null
                // A share is given only when at least 10 cases are settled at that horizon.
                fun share(map: HashMap<Int, IntArray>): Double? =
                    map[i]?.takeIf { it[1] >= 10 }?.let { it[0].toDouble() / it[1] }
                // lower quartile of the crossing months
                val q = if (ms.size >= 5) {
                    // This is a nearest-rank lower quartile without interpolation. Five crossings
                    // give index 1 and nine give index 2.
                    val lo = ms[(ms.size - 1) / 4]
                    lo
                } else null
                // crossed counts only cases with a recorded crossing, not all cases in the bin.
                Bin(EDGES[i], EDGES[i + 1],
                    cases = cases[i] ?: 0, crossed = ms.size,
                    medianMonths = med,
                    withinYear = share(year), withinTwoYears = share(two), quarterMonths = q)
            }
            // Months must not grow with the ratio: each bin takes at least the months of the bin
            // above it, and bins without months inherit them.
            var last: Double? = null
            var lastQ: Double? = null
            // Walking from the top bin down, medians of 6, null and 13 become 6, 6 and 13. A lower
            // bin's 5 under an upper 9 becomes 9.
            return LevelTable(bins.reversed().map { b ->
                val m = b.medianMonths?.let { v -> last?.let { maxOf(v, it) } ?: v } ?: last
                last = m
                val q = b.quarterMonths?.let { v -> lastQ?.let { maxOf(v, it) } ?: v } ?: lastQ
                lastQ = q
                b.copy(medianMonths = m, quarterMonths = q)
            }.reversed())
        }

        /** Interval floor and bin cuts. */
        val EDGES = listOf(1.00, 1.10, 1.20, 1.30, 1.40, 1.50)
    }
}
