package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.Visit
import java.util.Locale

/**
 * Fills a visit's estimated runtime from its readings.
 *
 * Only a blank field, a figure with a recorded source or the answer already
 * shown is replaced, so anything typed by hand is kept.
 */
object RuntimeAuto {
    fun refresh(
        visit: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        /** What the calculation returned for this visit earlier: a field still
         *  holding it may be replaced. */
        previousRuntime: String? = null,
        history: List<Visit> = emptyList(),
    ): Visit {
        val cur = visit.estimatedRuntime
        // A recorded source or a match with the earlier answer marks the figure as calculated. A
        // figure typed by hand has neither, so it stays.
        val free = cur.isBlank() || visit.runtimeSource.isNotEmpty() ||
            (previousRuntime != null && cur == previousRuntime)
        if (!free) return visit
        val e = RuntimeEstimator.fromVisit(visit, profile, history) ?: return visit
        // A figure from the UPS display is not replaced by one from another source.
        if (cur.isNotBlank() && visit.runtimeSource == "display" &&
            e.source != "display"
        ) return visit
        // When text and source already match, the same visit is returned and no copy is made.
        if (e.text == cur && e.source == visit.runtimeSource) return visit
        return visit.copy(estimatedRuntime = e.text, runtimeSource = e.source)
    }

    /** What the runtime figure shown was made of, in words for the form. */
    fun sourceLine(
        visit: Visit,
        previousRuntime: String? = null,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        history: List<Visit>? = null,
    ): String {
        val src = when {
            visit.estimatedRuntime.isBlank() -> needs(visit, profile, history)
            // The battery's top figure, not how long it would run at this load.
            visit.runtimeSource == "display" &&
                visit.estimatedRuntime.trim().startsWith("over") ->
                "From the UPS display, its top figure: the runtime is longer"
            visit.runtimeSource == "display" -> "From the UPS display"
            visit.runtimeSource == "history" ->
                "From an earlier display reading, scaled to today's load${loadFrom(visit, history)}"
            visit.runtimeSource == "rating" ->
                "From the battery model's rating at today's load${loadFrom(visit, history)}"
            visit.runtimeSource == "estimate" ->
                "From the battery amp-hours at today's load${loadFrom(visit, history)}"
            visit.runtimeSource == "rough" ->
                "Rough: from the battery reference impedance, as the model is not known${loadFrom(visit, history)}"
            // This is checked only after every known source. A field still holding the last
            // answer, with no source, reads as carried over and not typed.
            previousRuntime != null && visit.estimatedRuntime == previousRuntime ->
                "From the last report until today's load is in"
            else -> "Typed"
        }
        return src + check(visit, profile, history ?: emptyList()) +
            limitNote(visit, profile, history ?: emptyList())
    }

    /** Where the load came from, unless it was read in kW. */
    private fun loadFrom(visit: Visit, history: List<Visit>?): String {
        // Carried values are stripped only when history is given; otherwise the visit's load is
        // used as it stands.
        val load = RuntimeEstimator.load(
            if (history == null) visit else RuntimeEstimator.withoutCarried(visit, history)
        ) ?: return ""
        if (load.basis == "kw") return ""
        return " (load from ${RuntimeEstimator.loadWords(load.basis)})"
    }

    /**
     * The runtime calculated from the batteries, added when a display or history
     * figure and the calculation part by more than the profile's check ratio.
     * A top figure is only called out when the calculation exceeds it.
     */
    private fun check(
        visit: Visit,
        profile: AssessmentProfile,
        history: List<Visit>,
    ): String {
        if (visit.runtimeSource != "display" &&
            visit.runtimeSource != "history") return ""
        // A figure that won't parse, or parses to zero minutes, gets no cross-check.
        val read = RuntimeEstimator.parseMinutes(visit.estimatedRuntime)?.takeIf { it > 0 }
            ?: return ""
        val top = visit.runtimeSource == "display" &&
            visit.estimatedRuntime.trim().startsWith("over")
        val calc = RuntimeEstimator.calculated(RuntimeEstimator.withoutCarried(visit, history), profile)
            ?: return ""
        val r = profile.runtime.checkRatio
        // For example, with a ratio of 1.5 and a 40 min reading, a calculation over 60 or under
        // about 26.7 is called out. Against a top figure, only a higher calculation is.
        val off = if (top) calc.minutes > read else calc.minutes > read * r || calc.minutes * r < read
        return if (off) ". Calculated from the batteries: ${calc.text}" else ""
    }

    /**
     * The display's last top figure and the load it was read at, said for a
     * runtime that stands from a source other than the display.
     */
    private fun limitNote(
        visit: Visit,
        profile: AssessmentProfile,
        history: List<Visit>,
    ): String {
        // A figure from the display, a blank field or a typed figure with no source gets no note.
        if (visit.runtimeSource == "display" ||
            visit.estimatedRuntime.isBlank() || visit.runtimeSource.isBlank()
        ) return ""
        val s = RuntimeEstimator.lastLimit(visit, history, profile) ?: return ""
        // Loads under 0.05 kW read "0 kW" and not "0.0 kW". With no kW, there is no note.
        val kw = s.kw?.let { if (it < 0.05) "0 kW" else "%.1f kW".format(Locale.US, it) }
            ?: return ""
        val day = if (s.day.isBlank()) "" else " on ${s.day}"
        return ". The display's ${RuntimeEstimator.formatMinutes(s.minutes)} at $kw$day is its top figure, not a runtime"
    }

    /** What has to be read for an auto-runtime to exist, in words for the form. */
    fun needs(
        visit: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        history: List<Visit>? = null,
    ): String {
        val m = RuntimeEstimator.missing(visit, profile, history)
        if (m.isEmpty()) return "No runtime from these readings"
        // Three items read as "a, b and c".
        val list = if (m.size == 1) m[0] else m.dropLast(1).joinToString(", ") + " and " + m.last()
        return "Needs $list"
    }
}
