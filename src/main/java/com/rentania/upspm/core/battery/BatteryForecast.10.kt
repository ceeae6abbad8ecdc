package com.rentania.upspm.core.battery

import java.time.LocalDate

object BatteryForecast {

    /**
     * One measurement. The defaults let a caller pass only date, label, avg, max and reference.
     * worst then equals max, name equals label, and lone stays false because second is 0.0.
     */
    data class Point(
        val date: LocalDate,
        val label: String,
        val avg: Double,
        val max: Double,
        val reference: Double,
        val min: Double = 0.0,
        val jars: Int = 0,
        /** worst battery's resistance; defaults to [max] */
        val worst: Double = max,
        val worstJar: Int = 0,
        val plausibleJars: Int = 0,
        /** batteries over the warning threshold */
        val overWarning: Int = 0,
        /** batteries over the replace threshold */
        val overReplace: Int = 0,
        val median: Double = 0.0,
        /** second-highest resistance, used in place of [worst] when [lone] */
        val second: Double = 0.0,
        val secondJar: Int = 0,
        val trendJars: Map<Int, Double> = emptyMap(),
        /** positions left out of this measurement */
        val leftOut: Int = 0,
        /** highest avg among the batteries kept in */
        val restMax: Double = 0.0,
        val positions: Set<Int> = emptySet(),
        val perBattery: Int = 1,
        /** display name; defaults to [label] */
        val name: String = label,
        /** trend resistance; <= 0 means none, see [trendValue] */
        val trend: Double = 0.0,
        val swappedOut: Set<Int> = emptySet()
    ) {
        /** exactly one battery over replace while the median stays below 1.25 × reference */
        val lone: Boolean get() = overReplace == 1 && plausibleJars >= 2 && second > 0.0
                && reference > 0.0 && median > 0.0 && median / reference < 1.25
        /** the resistance the label shows */
        val levelValue: Double get() = if (lone) second else worst
        /**
         * Switches together with levelValue, so the shown jar always matches the shown resistance.
         */
        val levelJar: Int get() = if (lone) secondJar else worstJar
        /** the largest resistance left once left-out or lone batteries are set aside */
        val trendMax: Double get() = when {
            // Left-out batteries win over the lone rule. When restMax was never set (0.0), this
            // falls through to the lone or max cases rather than returning zero.
            leftOut > 0 && restMax > 0.0 -> restMax
            // The min keeps the value at or below max even if second is larger. With max 9.0 and
            // second 5.2 this gives 5.2.
            lone -> Math.min(max, second)
            else -> max
        }
        /** some battery is set aside, either left out or lone */
        val failedLeftOut: Boolean get() = leftOut > 0 || lone
        /** the forecast line's anchor: the trend resistance, or [trendMax] */
        val trendValue: Double get() = if (trend > 0.0) trend else trendMax
        /** [trendMax] lies more than 0.5 % below the trend resistance */
        val dipped: Boolean get() = trend > 0.0 && trendMax < trend * 0.995
        /** dipped only because of a set-aside battery, while [max] still reaches the trend */
        val underForLeftOut: Boolean get() = dipped && failedLeftOut && max >= trend * 0.995
    }

    /** how the current fit extends beyond the last measured point */
    enum class Projection { LINE, CURVE, LAST_INTERVAL }
    /** plot break where the battery set changed */
    data class SetBreak(
        val label: String,
        val date: LocalDate,
        val why: SetChange,
        val nearReference: Boolean = true
    ) {
        /**
         * Every SetChange other than DATE counts as detected.
         */
        val detected: Boolean get() = why != SetChange.DATE
    }

    /** kind of set change; DATE does not count as detected */
    enum class SetChange { DATE, COUNT, REFERENCE, DROP, FALL }
    /** battery due for replacement, with its resistance and the reference it is compared to */
    data class ReplaceNow(val label: String, val battery: Int, val milliOhm: Double, val reference: Double, val date: LocalDate) { val ratio: Double get() = if (reference > 0) milliOhm / reference else 0.0 }
}
