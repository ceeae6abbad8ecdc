package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.report.ParameterLayouts
import kotlin.math.abs

/**
 * The cross-visit comparison engine. Given the most recent PRIOR visit and the CURRENT visit, it
 * derives [Change]s a human can review and advise from. It NEVER invents a value: every comparison
 * below runs only when both sides of the test were captured as numbers.
 */
object Comparison {

    /** Derive changes between the most recent PRIOR visit and [current]. */
    fun compare(
        previousAsFiled: Visit,
        current: Visit,
        t: ComparisonThresholds = ComparisonThresholds(),
    ): List<Change> {
        val changes = mutableListOf<Change>()

        // Align the prior visit's strings onto the current visit before comparing.
        val previous = StringHistory.aligned(previousAsFiled, current)

        // 1) String structure: compare a string's jars only when its battery count is unchanged —
        //    otherwise the jar deltas are meaningless. A string with no prior is skipped.
        //    Only real strings enter a comparison.
        val prevStrings = ChartImport.realStrings(previous.stringTests).associateBy { it.label }
        for (cur in ChartImport.realStrings(current.stringTests)) {
            val prev = prevStrings[cur.label] ?: continue
            val beforeUnchanged = ReadingSpans.of(previous, prev).batteries ==
                ReadingSpans.of(current, cur).batteries
            if (!beforeUnchanged) continue

            // Reached only when the battery count matched, so a jar-count change here moved
            // independently of it.
            if (prev.jars.size != cur.jars.size) {
                changes += Change.JarCountChange(cur.label, prev.jars.size, cur.jars.size)
            }

            val prevByJar = prev.jars.associateBy { it.jar }
            for (j in cur.jars) {
                // A jar with no prior reading under the same jar key has nothing to compare
                // against.
                val p = prevByJar[j.jar] ?: continue
                // A zero or negative prior would divide by zero or flip the sign, so that jar is
                // skipped.
                if (p.impedanceMilliOhm <= 0) continue
                // Relative rise over the prior reading: 4.0 → 5.0 mΩ gives 0.25. A falling
                // impedance is negative and never flags.
                val rise = (j.impedanceMilliOhm - p.impedanceMilliOhm) / p.impedanceMilliOhm
                if (rise >= t.impedanceRiseFraction) {
                    changes += Change.JarImpedanceRise(cur.label, j.jar, p.impedanceMilliOhm, j.impedanceMilliOhm)
                }
            }
        }

        // 2) Parameter deltas: watched ids whose numeric value moved enough (e.g. dc_voltage).
        //    Read both sides with the SAME extractor (the first number in the text).
        //    The field's REAL label rides along so a change reads "DC voltage" instead of the
        //    raw "dc_voltage".
        for (id in t.parameterIds) {
            // Missing or number-free text on either side skips the id rather than comparing
            // against a guess.
            val before = previous.parameters[id]?.let(::toNumber) ?: continue
            val after = current.parameters[id]?.let(::toNumber) ?: continue
            // A zero before would divide by zero. The test uses the size of the move, so falls
            // flag as well as rises: 13.0 → 12.35 is 0.05.
            if (before != 0.0 && abs(after - before) / abs(before) >= t.parameterChangeFraction) {
                changes += Change.ParameterChange(id, before, after, labelFor(current, id))
            }
        }
        return changes
    }

    /** The field's real label for [id] on this visit: the visit's own label snapshot takes
     *  precedence, the bundled layout covers the rest, and only when both miss does it fall back
     *  to a humanised id. */
    private fun labelFor(v: Visit, id: String): String =
        v.parameterLabels[id]?.takeIf { it.isNotBlank() }
            ?: ParameterLayouts.fields(v.unit.parameterLayout).firstOrNull { it.id == id }?.label
            ?: id.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** First numeric value in a free-text reading ("13.42 V" → 13.42); null when the text holds
     *  no number. */
    private fun toNumber(s: String): Double? =
        Regex("""-?\d+(\.\d+)?""").find(s)?.value?.toDoubleOrNull()
}
