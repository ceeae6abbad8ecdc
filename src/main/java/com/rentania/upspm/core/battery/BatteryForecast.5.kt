package com.rentania.upspm.core.battery

import kotlin.math.abs

class BatteryForecast {

    /**
     * The strings of [set] as they stand now. The newest date in [set] marks the current
     * strings; those that also have readings in [points] from before their first date in
     * [set] can replace older strings. An older string (latest reading before that newest
     * date) is dropped when its latest reading predates the first date of such a current
     * string and its reference differs from that string's by more than 15%.
     * Returns [set] unchanged when nothing is dropped.
     */
    fun currentStrings(points: List<Point>, set: List<Point>): List<Point> {
        val firstDateBySpread = set.groupBy { it.label }
            .mapValues { (_, ps) -> ps.minWith(compareBy<Point> { it.date }).date }
        val latestBySpread = set.groupBy { it.label }
            .mapValues { (_, ps) -> ps.maxWith(compareBy<Point> { it.date }) }
    
        val currentDate = latestBySpread.values
            .map { it.date }
            .maxWithOrNull(compareBy { it })
            ?: return set
    
        // Newest strings that also have readings in [points] from before their first date in the set
        val currentSpreads = latestBySpread.values
            .filter { p ->
                p.date == currentDate &&
                        points.any { it.label == p.label && it.date.isBefore(firstDateBySpread.getValue(p.label)) }
            }
    
        // Older strings read before such a current string began, on a reference more than 15% away
        val olderStrings = latestBySpread.values
            .filter { p ->
                p.date != currentDate &&
                        currentSpreads.any { q ->
                            p.date.isBefore(firstDateBySpread.getValue(q.label)) &&
                                    abs(q.reference - p.reference) > p.reference * 0.15
                        }
            }
    
        val labelsToDrop = olderStrings.map { it.label }.toSet()
    
        return if (labelsToDrop.isEmpty()) set else set.filter { it.label !in labelsToDrop }
    }
    
    /** A cycle's tested jars — from per-jar positions when recorded, else its jar count. */
    private fun Point.tested() = if (positions.isNotEmpty()) positions.size else jars
    
    /** True when [b] tested at least one but fewer than all of [full]'s jars. */
    fun isSpot(b: Point, full: Point): Boolean {
        val jars = full.jars
        // A cycle testing all of [full]'s jars, or none, is not a spot.
        return jars > 0 && b.tested() in 1 until full.jars
    }

    /**
     * For each label, takes the worst jar of its latest cycle when that cycle is lone, and
     * leaves that jar out of every cycle of the label: the trend becomes the highest of the
     * remaining trend jars (also skipping the jar already left out and any swapped-out jars).
     */
    fun trendPoints(points: List<Point>): List<Point> {
        val worstByLabel = points.groupBy { it.label }
            .mapValues { (_, ps) ->
                val latest = ps.maxBy { it.date }
                // Zero marks a label whose latest cycle is not lone; such labels are left
                // unchanged.
                if (latest.lone) latest.worstJar else 0
            }
        return points.map { point ->
            var p = point
            val n = worstByLabel[p.label] ?: 0
            val rest = if (n > 0 && p.trendJars.isNotEmpty()) {
                p.trendJars
                    .filterKeys { it != n && it != p.leftOut && !p.swappedOut.contains(it) }
                    .values
                    .maxOrNull()
            } else {
                null
            }
            // When every trend jar is excluded, rest is null and the cycle keeps its own trend and
            // leftOut.
            if (rest != null) {
                p = p.copy(leftOut = n, trend = rest)
            }
            p
        }
    }

    /**
     * Leaves out of each cycle the jars swapped on its label after that cycle's date, when no
     * jar is left out yet: the trend becomes the highest of the remaining trend jars.
     */
    fun leaveOutSwaps(points: List<Point>, swaps: List<Swap>): List<Point> =
        points.map { point ->
            var p = point
            val out = swaps
                .filter { it.label == p.label && p.date.isBefore(it.date) && p.trendJars.containsKey(it.jar) }
                .map { it.jar }
                .toSet()
            // A jar already left out blocks this step. trendPoints skips jars in swappedOut, so
            // recording them here keeps them excluded there too.
            if (out.isNotEmpty() && p.leftOut <= 0) {
                val rest = p.trendJars.filterKeys { it !in out }.values.maxOrNull()
                if (rest != null) {
                    // leftOut holds one swapped jar only, so the whole set goes into swappedOut.
                    p = p.copy(leftOut = out.first(), trend = rest, swappedOut = out)
                }
            }
            p
        }
}
