package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest
import java.util.Locale

/**
 * Whether the impedance reference matches the battery the readings come from,
 * read from the reference and the readings together.
 */
object ReferenceFit {
    /** Readings past this many times the reference are implausibly high. */
    const val HIGH = 2.5

    /** The mirror case: readings implausibly low against the reference. */
    const val LOW = 0.4

    /** The closed jars' median impedance over the reference; null when unknowable. */
    fun ratio(t: StringTest, span: ReadingSpan): Double? {
        val ref = span.reference(t).takeIf { it > 0 } ?: return null
        val open = t.suspectJars().toSet()
        // All non-suspect jars count here. Unlike the span detection, there is no voltage or
        // zero-impedance filter.
        val closed = t.jars.filter { it.jar !in open }.map { it.impedanceMilliOhm }.sorted()
        if (closed.isEmpty()) return null
        val med = if (closed.size % 2 == 1) closed[closed.size / 2]
            else (closed[closed.size / 2 - 1] + closed[closed.size / 2]) / 2.0
        return med / ref
    }

    /**
     * A warning when the readings sit far above or far below the reference,
     * outside [LOW]..[HIGH]; null when they fit or nothing can be said.
     */
    fun warning(t: StringTest, span: ReadingSpan): String? {
        val r = ratio(t, span) ?: return null
        // Both bounds are inclusive. A ratio of 3.0 warns, and 2.5 does not.
        if (r in LOW..HIGH) return null
        // Locale.US keeps a dot, so trimming works. For example, 4.50 shows as "4.5" and 4.00 as
        // "4".
        val ref = "%.2f".format(Locale.US, span.reference(t)).trimEnd('0').trimEnd('.')
        return "String %s: the readings are %.1f times the %s mOhm reference; check the reference is this battery model's".format(Locale.US, t.label, r, ref)
    }
}
