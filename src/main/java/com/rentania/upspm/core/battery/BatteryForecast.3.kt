package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs

object BatteryForecast {

    enum class SetChange {
        DATE,
        COUNT,
        REFERENCE,
        DROP,
        FALL,
    }

    // ---- Set-break detection ------------------------------------------------------------------

    /** One break per label whose current set started with a detected change. */
    fun setBreaks(points: List<Point>, installed: LocalDate?): List<SetBreak> =
        splitSets(points, installed).mapNotNull { (label, v) ->
            v.second?.let {
                // The flag holds when the set's first median is positive and at most 10% above a
                // positive reference.
                val p = v.first.first()
                SetBreak(
                    label, p.date, it,
                    p.reference > 0.0 && p.median > 0.0 && p.median <= p.reference * 1.1,
                )
            }
        }

    /**
     * Walks each label's readings in date order and cuts a new set where the jar count grows,
     * the reference shifts, or the readings drop. Returns the readings of the latest set and
     * the change that started it (null when no cut was found).
     */
    private fun splitSets(
        points: List<Point>,
        installed: LocalDate? = null,
    ): Map<String, Pair<List<Point>, SetChange?>> =
        points.groupBy { it.label }.mapValues { (_, ps) ->
            val sorted = ps.sortedBy { it.date }
            var start = 0
            var why: SetChange? = null
            var full = sorted.firstOrNull()
            var spotBefore = false
            // Latest per-jar readings of the current set.
            val last = HashMap(sorted.firstOrNull()?.trendJars ?: emptyMap())
            for (i in 1 until sorted.size) {
                val a = sorted[i - 1]
                val b = sorted[i]
                val spot = full != null && isSpot(b, full)
                // Growth is judged against the last full reading, not the previous reading.
                val grew = full != null && !spot && full.jars > 0 && b.jars > 0 && tested(b) > full.jars
                val dropped = if (!spot && !spotBefore) {
                    // A fall of over 20% in average, e.g. 10.0 to 7.9.
                    b.avg < a.avg * 0.8
                } else {
                    // Spot readings only cover some jars: compare the jars both readings share.
                    val common = b.trendJars.keys.filter { it in last }
                    common.isNotEmpty() &&
                        common.map { b.trendJars.getValue(it) }.average() <
                        common.map { last.getValue(it) }.average() * 0.8
                }
                val lowest = sorted.subList(start, i).filter { it.median > 0.0 }.minOfOrNull { it.median }
                // Needs the same tested count, a fall of over 15% in both median and max, a median
                // at most 5% above reference, and a new low more than 5% under the set's lowest
                // median.
                val fell = !spot && !spotBefore && tested(a) == tested(b) && a.median > 0.0 &&
                    a.max > 0.0 && b.reference > 0.0 && b.median < a.median * 0.85 &&
                    b.max < a.max * 0.85 && b.median <= b.reference * 1.1 &&
                    b.median <= b.reference * 1.05 && lowest != null && b.median < lowest * 0.95
                // A shift of over 15% of the earlier reference, e.g. 2.0 to 2.4 gives 0.4 > 0.3.
                val otherRef = abs(b.reference - a.reference) > a.reference * 0.15
                val shown = lowest != null && b.median > 0.0 && b.median < lowest * 0.95 &&
                    a.max > 0.0 && b.max < a.max * 0.85
                val sinceInstall = installed?.let { ChronoUnit.DAYS.between(it, sorted[start].date) }
                // A lone reading taken a few months after installation is still settling.
                val settling = sinceInstall != null && i - start == 1 && sinceInstall > 62L &&
                    sinceInstall <= 182.64
                // Order sets priority: a jar-count increase wins over a reference shift, and a
                // drop hidden by settling still counts as FALL when the average fell.
                val change = when {
                    grew -> SetChange.COUNT
                    otherRef -> SetChange.REFERENCE
                    (fell || dropped && shown) && !settling -> SetChange.DROP
                    dropped -> SetChange.FALL
                    else -> null
                }
                if (change != null) {
                    start = i
                    why = change
                    // Per-jar history is reset at a cut so shared-jar comparisons never reach back
                    // into the previous set.
                    last.clear()
                }
                // Only a set start or a full reading becomes the new baseline, so a run of spot
                // readings is always measured against the last full reading.
                if (change != null || !spot) full = b
                // When a spot reading starts no set, the next reading is also compared per jar
                // against the accumulated readings.
                spotBefore = spot && change == null
                last.putAll(b.trendJars)
            }
            sorted.drop(start) to why
        }

    // ---- Replacement ledger -------------------------------------------------------------------

    /** (string index, jar, date) of every recorded replacement and every jar named in a job summary. */
    fun recordedSwaps(history: List<Visit>): List<Triple<Int, Int, LocalDate>> {
        val out = ArrayList<Triple<Int, Int, LocalDate>>()
        for (v in history) {
            v.stringTests.forEachIndexed { i, t ->
                for (r in t.replacements) {
                    // The first ten characters are read as an ISO date; replacements whose date
                    // fails to parse are skipped.
                    val d = runCatching { LocalDate.parse(r.at.take(10)) }.getOrNull()
                    if (d != null) out.add(Triple(i, r.jar, d))
                }
            }
        }
        // At least one string, so summary-named jars always land on string 0.
        val strings = history.maxOfOrNull { it.stringTests.size }?.coerceAtLeast(1) ?: 1
        for (v in history) {
            val named = JobType.namedPositions(v.jobSummary)
            if (named.isEmpty()) continue
            val d = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: continue
            // Without string tests the named jars apply to every string.
            val idx = if (v.stringTests.isNotEmpty()) v.stringTests.indices else 0 until strings
            for (i in idx) {
                for (jar in named) out.add(Triple(i, jar, d))
            }
        }
        // A jar both recorded and named on the same day appears once.
        return out.distinct()
    }

    // ---- Internals ----------------------------------------------------------------------------

    /** Replaces each point's trend max with the isotonic fit of the daily maxima of its label. */
    fun holdTrend(points: List<Point>): List<Point> {
        val held = HashMap<Pair<String, LocalDate>, Double>()
        for ((label, ps) in points.groupBy { it.label }) {
            val byDate = ps.groupBy { it.date }
                .mapValues { (_, same) -> same.maxOf { it.trendMax } }
                .toSortedMap()
            // The sorted map keeps the fit in date order, with one value per date.
            for ((d, v) in byDate.keys.zip(isotonic(byDate.values.toList()))) {
                held[label to d] = v
            }
        }
        return points.map { p -> p.copy(trendMax = held[p.label to p.date] ?: p.trendMax) }
    }
}
