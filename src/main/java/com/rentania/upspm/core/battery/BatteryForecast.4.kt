package com.rentania.upspm.core.battery

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

object BatteryForecast {

    private enum class Fresh { YES, NO, ROSE_BACK }

    /** Pool-adjacent-violators fit: the non-decreasing isotonic regression of
     *  [values], one output per input, in input order. */
    fun isotonic(values: List<Double>): List<Double> {
        val sums = ArrayList<Double>()
        val counts = ArrayList<Int>()
        for (v in values) {
            sums.add(v)
            counts.add(1)
            // Merge blocks while the previous block's mean exceeds the last one's.
            while (sums.size > 1 &&
                sums[sums.size - 2] / counts[counts.size - 2] > sums.last() / counts.last() + 1e-12
            ) {
                val s = sums.removeAt(sums.size - 1)
                val c = counts.removeAt(counts.size - 1)
                sums[sums.size - 1] = sums[sums.size - 1] + s
                counts[counts.size - 1] = counts[counts.size - 1] + c
            }
        }
        // Each pooled block is expanded back to one mean per input, so the output length always
        // equals the input length and an empty input gives an empty list. For example, [3, 1, 2]
        // pools 3 and 1 into mean 2, which does not exceed the next 2, giving [2, 2, 2].
        return sums.indices.flatMap { i -> List(counts[i]) { sums[i] / counts[i] } }
    }

    /** Looks for jars whose trend collapses between consecutive readings of a set
     *  while the other jars hold, and reports them as likely battery swaps. */
    fun likelySwaps(points: List<Point>): List<Swap> {
        val out = mutableListOf<Swap>()
        for ((label, pts) in points.groupBy { it.label }) {
            val ordered = pts.sortedBy { it.date }
            for (i in 1 until ordered.size) {
                val prev = ordered[i - 1]
                val cur = ordered[i]
                // Each candidate needs two earlier readings, so the first two readings of a set
                // are never tested.
                val prev2 = ordered.getOrNull(i - 2) ?: continue
                if (prev2.median <= 0.0) continue
                if (prev.positions.isEmpty() || prev.positions != cur.positions) continue
                if (cur.reference <= 0 || prev.median <= 0 || cur.median <= 0) continue
                // The set median may fall at most 5 % between the two readings.
                if (cur.median < prev.median * 0.95) continue
                val fresh = prev.trendJars.keys.mapNotNull { pos ->
                    val a = prev.trendJars.getValue(pos)
                    val b = cur.trendJars[pos] ?: return@mapNotNull null
                    val a2 = prev2.trendJars[pos] ?: return@mapNotNull null
                    // A hot spot on both earlier readings that dropped sharply, while
                    // some other jar still reads above it.
                    val drop = a >= prev.median * 1.20 && a2 >= prev2.median * 1.20 &&
                        b > 0 && b < 0.80 * a &&
                        (b <= cur.reference * 1.10 || b <= cur.median * 1.10) &&
                        cur.trendJars.any { (pj, tv) -> pj != pos && tv > b }
                    if (drop) pos to readsFresh(ordered, i, pos, b, cur.median) else null
                }
                // If any dropped jar climbs back on the following reading, no jar of this reading
                // is reported.
                if (fresh.any { it.second == Fresh.ROSE_BACK }) continue
                val fell = fresh.filter { it.second == Fresh.YES }.map { it.first }
                if (fell.isEmpty() || fell.size > 2) continue
                val others = prev.trendJars.keys.filter {
                    it !in fell && cur.trendJars.containsKey(it) && prev.trendJars.getValue(it) > 0.0
                }
                if (others.size < 2) continue
                // The other jars must hold: their median relative move stays within 5 %.
                val moves = others.map {
                    abs(cur.trendJars.getValue(it) - prev.trendJars.getValue(it)) / prev.trendJars.getValue(it)
                }.sorted()
                // For an even count this takes the upper of the two middle moves.
                if (moves[moves.size / 2] > 0.05) continue
                val oldHigh = fell.maxOf { prev.trendJars.getValue(it) }
                // Another jar rising to take the dropped jar's level means the jars were renumbered.
                val renumbered = others.any { k ->
                    val was = prev.trendJars.getValue(k)
                    val now = cur.trendJars.getValue(k)
                    // A jar that was already a hot spot and rose at most 10 % does not count as
                    // renumbering.
                    if (was >= prev.median * 1.2 && now <= was * 1.1) false
                    else now > was * 1.2 ||
                        (now > was && now >= 0.9 * oldHigh) ||
                        (now > was * 1.1 && now >= oldHigh * 0.8)
                }
                if (renumbered) continue
                for (pos in fell.sorted()) out.add(Swap(label, pos, cur.date, false, prev.trendJars.getValue(pos)))
            }
        }
        return out
    }

    /** Compares the jar's current reading [now] with its first positive reading,
     *  and, for a former hot spot, checks that the following reading stays down. */
    private fun readsFresh(sorted: List<Point>, at: Int, jar: Int, now: Double, median: Double): Fresh {
        val first = sorted.firstOrNull { (it.trendJars[jar] ?: 0.0) > 0.0 && it.median > 0.0 }
            ?: return Fresh.NO
        val was = first.trendJars.getValue(jar)
        // The jar must read below its first reading, or keep its ratio to the median within 5 % of
        // the first one.
        if (!(now < was) && !(now / median <= was / first.median * 1.05)) return Fresh.NO
        if (was <= first.median * 1.2) return Fresh.YES
        if (now >= was) return Fresh.NO
        // A former hot spot with no positive following reading is never reported.
        val next = sorted.getOrNull(at + 1)?.trendJars?.get(jar)?.takeIf { it > 0.0 } ?: return Fresh.NO
        return if (next < was && next <= 1.2 * now) Fresh.YES else Fresh.ROSE_BACK
    }

    /** True when [installed] falls after the set's last reading before the break,
     *  or within 62 days of a kept reading of the set before the break. */
    private fun installFits(b: SetBreak, installed: LocalDate, all: List<Point>, kept: List<Point>): Boolean {
        val lastBefore = all.filter { it.label == b.label && it.date.isBefore(b.date) }.maxOfOrNull { it.date }
        if (lastBefore != null && installed.isAfter(lastBefore)) return true
        return kept.any {
            it.label == b.label && it.date.isBefore(b.date) &&
                abs(ChronoUnit.DAYS.between(installed, it.date)) <= 62L
        }
    }

}
