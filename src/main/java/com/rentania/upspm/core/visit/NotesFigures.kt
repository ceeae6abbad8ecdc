package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.report.OhmeeReport

/**
 * Refreshes the runtime and load figures in a measurements note against the saved runtime
 * and header load. Only figures behind an explicit anchor phrase are rewritten.
 * Also reports a runtime in the notes that disagrees with the header ({@link #mismatch}).
 */
object NotesFigures {

    // A runtime figure in hours and/or minutes; the lookahead keeps it from running into a word.
    private const val CORE =
        """\d+(?:\.\d+)?\s?(?:h(?:ours?|rs?)?(?:\s?\d+\s?m(?:in(?:ute)?s?)?)?|m(?:in(?:ute)?s?)?)(?![a-z])"""
    /**
     * Leading "about", "over" and "~" count as part of the figure, so a rewrite replaces old
     * qualifiers instead of stacking new ones in front of them.
     */
    private const val FIG = """(?:(?:about|over|~)\s*)*$CORE"""
    private val IC = RegexOption.IGNORE_CASE

    private val AT_LOAD = Regex("(estimated battery runtime at this load is )$FIG", IC)
    private val IS = Regex("(estimated battery runtime is )$FIG", IC)
    private val ESTIMATED = Regex("(estimated runtime is )$FIG", IC)
    private val DISPLAY_AT_LOAD = Regex("(UPS shows a battery runtime of )$FIG( at this load)", IC)
    /**
     * DISPLAY and DISPLAY_TODAY are never rewritten; they serve only to blank those phrases in
     * mismatch.
     */
    private val DISPLAY = Regex("UPS shows a battery runtime of $FIG", IC)
    private val DISPLAY_TODAY = Regex("runtime reading taken from the display today is $FIG", IC)
    private val LOAD = Regex("(load is about )(\\d+)( percent of the unit['’]s rating)", IC)
    // A runtime figure in the same sentence as "runtime", either after or before the word; group 1 is the figure.
    private val TYPED = listOf(
        Regex("run\\s?-?time[^.!?]*?(?<![\\d.])($FIG)", IC),
        Regex("(?<![\\d.])($FIG)[^.!?]*?run\\s?-?time", IC)
    )

    /** Normalises minute units after a number to " min". */
    internal fun minutes(s: String): String =
        s.replace(Regex("""(?<=\d)\s*(?:minutes?|mins?)\b\.?""", IC), " min")

    /** The saved runtime in printed form; "" if it contains no figure. */
    fun runtime(visit: Visit): String {
        val rt = minutes(RuntimeEstimator.printed(visit.estimatedRuntime))
        // An empty result makes refresh leave every runtime phrase untouched.
        return if (rt.any(Char::isDigit)) rt else ""
    }

    // Marks a runtime as approximate with "~" unless it already is or starts with a bound word.
    internal fun about(rt: String): String {
        var t = RuntimeEstimator.tilde(rt)
        // A figure led by a bound word, such as "over 2 h", stays a bound and is not marked
        // approximate.
        if (!t.startsWith("~") && !Regex("^(?:over|under|less than|more than)\\b", IC).containsMatchIn(t)) {
            t = "~$t"
        }
        return t
    }

    // In sentences mentioning runtime, turns "about 47 min" / "~ 47 min" into "~47 min".
    fun tilde(text: String): String =
        Regex("[^.!?]*run\\s?-?time[^.!?]*", IC).replace(text) { s ->
            s.value.replace(Regex("\\b(?:about\\s+)+(?=$CORE)|~\\s+(?=$CORE)", IC), "~")
        }

    /** Header load as a whole percent, or null if unknown. */
    fun loadPercent(visit: Visit): Long? = OhmeeReport.loadPct(visit)?.let { Math.round(it) }

    /**
     * Substitutes the current runtime and load into anchored phrases of the text.
     * Blank text and PDU visits are returned unchanged.
     */
    fun refresh(text: String, visit: Visit): String {
        if (text.isBlank() || visit.isPdu) return text
        val rt = runtime(visit)
        var s = text
        if (rt.isNotEmpty()) {
            s = AT_LOAD.replace(s) { m -> m.groupValues[1] + about(rt) }
            s = IS.replace(s) { m -> m.groupValues[1] + rt }
            s = ESTIMATED.replace(s) { m -> m.groupValues[1] + rt }
            // Only a runtime taken from the display keeps the display wording; otherwise the
            // phrase is rewritten as an estimate.
            s = DISPLAY_AT_LOAD.replace(s) { m ->
                if (visit.runtimeSource == "display") m.groupValues[1] + rt + m.groupValues[2]
                else "estimated battery runtime at this load is " + about(rt)
            }
        }
        // Load is refreshed even when there is no runtime figure. Math.round rounds half up, so
        // 37.5 becomes 38.
        loadPercent(visit)?.let { p ->
            s = LOAD.replace(s) { m -> m.groupValues[1] + p + m.groupValues[3] }
        }
        return s
    }

    /**
     * Describes a runtime typed in the measurements notes that differs from the saved runtime
     * by more than 1 minute or 5%, whichever is larger; null if there is none.
     */
    fun mismatch(visit: Visit): String? {
        val rt = runtime(visit)
        // With no saved runtime, or one parseMinutes cannot read, there is nothing to compare and
        // the result is null.
        val header = rt.takeIf { it.isNotEmpty() }?.let { RuntimeEstimator.parseMinutes(it) } ?: return null
        var rest = refresh(visit.serviceNotes.measurements, visit)
        // Anchored phrases are not typed figures; blank them out before scanning.
        for (rx in listOf(AT_LOAD, IS, ESTIMATED, DISPLAY_AT_LOAD, DISPLAY, DISPLAY_TODAY)) rest = rx.replace(rest, " ")
        // Splitting only where punctuation is followed by whitespace keeps decimals such as "1.5
        // h" inside one sentence.
        for (sentence in rest.split(Regex("(?<=[.!?])\\s+"))) {
            // Only the first figure each pattern finds in a sentence is checked, and the first
            // mismatch found is returned.
            for (rx in TYPED) {
                val m = rx.find(sentence) ?: continue
                val fig = m.groupValues[1].trim()
                val said = RuntimeEstimator.parseMinutes(fig) ?: continue
                // The tolerance is the larger of 1 minute and 5% of the header. At 47 min, notes
                // within 2.35 min pass. At 10 min, notes within 1 min pass.
                if (kotlin.math.abs(said - header) <= maxOf(1.0, header * 0.05)) continue
                // Leading qualifiers are stripped so the message quotes the bare figure.
                return "Notes say runtime ${fig.replace(Regex("^(?:(?:about|over|~)\\s*)+", IC), "")}; header says $rt."
            }
        }
        return null
    }
}
