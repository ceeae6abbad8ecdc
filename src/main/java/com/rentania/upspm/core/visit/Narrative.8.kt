package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.EventLog
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Sentence and fact builders. */
object Narrative {
    fun newSetSentence(visit: Visit, job: JobType): String {
        val b = visit.unit.battery
        return if (job.newUnit) {
            val unit = listOf(visit.unit.make, visit.unit.series, visit.unit.model)
                .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "unit" }
            val count = if (b.totalQuantity > 0) "${b.totalQuantity} " else ""
            "The new $unit was installed and started up with ${count}new batteries. "
        } else {
            val set = if (b.totalQuantity > 0) "All ${b.totalQuantity} batteries" else "The batteries"
            "$set were replaced with new batteries. "
        }
    }

    /** The job line naming the new set: count, model, date code and install date. */
    fun newSetFact(visit: Visit, job: JobType): String {
        val b = visit.unit.battery
        val bits = listOf(
            b.totalQuantity.takeIf { it > 0 }?.let { "$it new" } ?: "new",
            batteryModel(visit).takeIf { it.isNotBlank() } ?: "batteries",
            known(b.dateCode).takeIf { it.isNotBlank() }?.let { "date code $it" },
            known(b.installedOn).takeIf { it.isNotBlank() }?.let { "installed $it" },
        ).filterNotNull().joinToString(", ")
        return if (job.newUnit) {
            val unit = listOf(visit.unit.make, visit.unit.series, visit.unit.model)
                .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "unit" }
            val sc = buildString {
                if (visit.unit.serialNumber.isNotBlank())
                    append(", serial ").append(visit.unit.serialNumber)
                known(visit.unit.installedOn).takeIf { it.isNotBlank() }
                    ?.let { append(", installed ").append(it) }
            }
            "Job: start-up of the new $unit$sc; $bits"
        } else {
            "Job: battery replacement; $bits"
        }
    }

    private fun fmt(d: Double) = if (d == Math.floor(d)) d.toLong().toString()
    else "".format(java.util.Locale.US, d)

    private fun voltRange(v: List<Double>): String =
        if (fmtV(v.min()) == fmtV(v.max())) "voltage " + fmtV(v.min()) + " V on every one"
        else "voltage from " + fmtV(v.min()) + "" + fmtV(v.max()) + ""

    private fun fmtV(d: Double): String = "".format(Locale.US, d).trimEnd('0').trimEnd(*charArrayOf())

    /** The value with placeholders such as "n/a", "unknown" or "tbd" read as empty. */
    internal fun known(s: String): String =
        s.trim().trimEnd(*charArrayOf()).trim()
            .takeUnless { Regex("^(n/?a|none|unknown|unk|tbd|not known|-+|\\?+)$", RegexOption.IGNORE_CASE).matches(it) }
            .orEmpty()

    private val FULL_DATE = Regex("^(\\d{1,2})[/-]\\d{1,2}[/-](\\d{4})$")

    /** A full month/day/year settles to month/year; anything else passes through unchanged. */
    private fun monthYear(raw: String): String = FULL_DATE.matchEntire(raw)?.let {
        "${it.groupValues[1].padStart(2, '0')}/${it.groupValues[2]}"
    } ?: raw

    private val INSTALLED_PREFIX = Regex("^installed\\s+", RegexOption.IGNORE_CASE)
    private val CODE_PREFIX = Regex("^(date code|code)\\s+", RegexOption.IGNORE_CASE)

    private val MIXED_PART = Regex("(\\d+)\\s+([A-Z][a-z]{2})\\s+(\\d{1,2}/\\d{2})")

    /**
     * The set's installed date and its date code, labels stripped. A date code that
     * is really an install date fills in the installed date when that is blank.
     */
    internal fun setDates(visit: Visit): Pair<String, String> {
        val b = visit.unit.battery
        var installed = monthYear(INSTALLED_PREFIX.replace(known(b.installedOn), ""))
        var code = known(b.dateCode)
        if (INSTALLED_PREFIX.containsMatchIn(code) && Regex("^inst", RegexOption.IGNORE_CASE).containsMatchIn(code)) {
            installed = installed.ifBlank { monthYear(INSTALLED_PREFIX.replace(code, "")) }
            code = ""
        }
        code = monthYear(CODE_PREFIX.replace(code, ""))
        return Regex("").replace(installed, "$1 and $2") to code
    }

    /**
     * Several dated parts in one code, phrased together; null unless the code holds
     * at least two parts and nothing but separators between them.
     */
    internal fun mixedCodes(code: String): String? {
        val parts = MIXED_PART.findAll(code).toList()
        if (parts.size < 2 || MIXED_PART.replace(code, "").replace(Regex("[\\s,;&]|and"), "").isNotEmpty()) return null
        return "batteries " + and(parts.map { it.groupValues[1] + "" + it.groupValues[2] + " dated " + it.groupValues[3] })
    }

    private fun runtimeSentence(visit: Visit, shown: NarrativeReadings.Measured): String? {
        val calc = NotesFigures.runtime(visit)
        val fromDisplay = shown.facts.firstOrNull { it.startsWith("Runtime shown by the UPS today: ") }
            ?.substringAfter(": ")?.let { NotesFigures.minutes(it) }
        if (calc.isBlank())
            return fromDisplay?.let { "The UPS shows a battery runtime of $it." }
        val differs = fromDisplay?.takeIf { runtimeSentenceNum(it) != runtimeSentenceNum(calc) }
        return when (visit.runtimeSource) {
            "display" -> "The UPS shows a battery runtime of $calc at this load.${differs?.let { " The runtime reading taken from the display today is $it." } ?: ""}"
            "estimate", "rating" -> "The estimated battery runtime at this load is ${NotesFigures.about(calc)}.${differs?.let { " The UPS shows a battery runtime of $it." } ?: ""}"
            else -> fromDisplay?.let {
                "The UPS shows a battery runtime of $it${if (differs != null) "; the estimated runtime is $calc." else "."}"
            } ?: "The estimated battery runtime is $calc."
        }
    }

    /** The first number in a runtime text. */
    private fun runtimeSentenceNum(s: String): Double? = Regex("").find(s)?.value?.toDoubleOrNull()

    /** Notable log entries by kind and date span, then counters that rose since the last visit. */
    private fun eventCounts(visit: Visit, previous: Visit?, carriedFrom: Visit?): List<String> {
        val out = ArrayList<String>()
        val log = EventLog
        val entries = log.notableEntries(log.entries(visit))
        if (entries.isNotEmpty()) {
            val dates = entries.mapNotNull { it.date }
            val fmtD = DateTimeFormatter.ofPattern("", Locale.US)
            val kinds = entries.groupBy { log.kindOf(it.text) }
                .filterKeys { it != EventLog.Kind.OTHER }
                .map { (k, l) -> "${l.size} ${if (l.size == 1) k.one else k.many}" }
            val span = when {
                dates.size > 1 && dates.min() != dates.max() ->
                    " from " + dates.min().format(fmtD) + "" + dates.max().format(fmtD)
                dates.isEmpty() -> ""
                else -> "" + dates.min().format(fmtD)
            }
            out.add("The log lists ${entries.size} notable ${if (entries.size == 1) "entry" else "entries"}$span" +
                (if (kinds.isNotEmpty()) ": " + and(kinds) else "") + ".")
        }
        eventCountRepeated(visit, previous, carriedFrom, "batt_op_times", "battery operations", "The UPS counter")
            ?.let { out.add(it) }
        eventCountRepeated(visit, previous, carriedFrom, "cycles_b", "battery cycles", "The battery cycle monitor")
            ?.let { out.add(it) }
        return out
    }

    /** This visit's reading of the counter, if present and fresh. */
    private fun eventCountToday(previous: Visit?, carriedFrom: Visit?, v: Visit, id: String): String? {
        val read = v.parameters[id]?.trim().orEmpty()
        return read.takeIf { read.isNotBlank() && NarrativeReadings.fresh(v, previous, id, carriedFrom) }
    }

    private fun eventCountCount(s: String?): Int? = s?.let { Regex("").find(it)?.groupValues?.get(1)?.toIntOrNull() }

    private fun eventCountRepeated(
        visit: Visit, previous: Visit?, carriedFrom: Visit?, id: String, noun: String, label: String
    ): String? {
        val now = eventCountCount(eventCountToday(previous, carriedFrom, visit, id) ?: return null) ?: return null
        val before = eventCountCount(previous?.parameters?.get(id)) ?: return null
        val since = now - before
        return if (since < 3) null else "$label shows $since $noun since the last visit, $now in all."
    }
}
