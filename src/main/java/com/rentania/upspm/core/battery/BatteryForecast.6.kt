package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln

object BatteryForecast {

    /** The battery-related checklist items a technician's comments are mapped to; anything else is ignored. */
    private val PHYSICAL_ITEMS = listOf("batt_condition", "terminal_corrosion", "ground_fault", "batt_connections", "rack")

    /** The problem items inside [PHYSICAL_ITEMS]: a "yes" here is bad news (corrosion/fault), not a good one. */
    private val PROBLEM_ITEMS = setOf("batt_condition", "terminal_corrosion", "ground_fault")

    /** Words that negate what follows ("no corrosion", "none"). A negated positive ("not good") reads as a
     *  finding; any other negation clears the next four words of the clause. */
    private val NEGATORS = setOf("no", "none", "nothing", "non", "not", "normal", "typical", "nominal")
    /** Reassuring words; right after a negator they make the clause a finding. */
    private val POSITIVES = setOf("good", "ok", "okay", "great", "excellent", "fine", "normal", "nominal", "tight", "torqued", "clean", "secure", "acceptable", "fair", "pass", "passes", "passed")
    /** Filler skipped between a negator and the word it negates ("not very good"). */
    private val INTENSIFIERS = setOf("so", "very", "too", "really", "quite", "that", "fully", "completely", "all", "always")
    /** A zero reading ("0", "0.0v") reads as clean. */
    private val ZERO = Regex("""0+(\.0+)?(v|vdc|a|volts?)?""")
    /** Comment clauses: a technician joins the good AND the bad in one line ("tight, torqued, and one loose
     *  lug"), so a comment reads as a finding when ANY clause is, never when the whole string is clean. */
    private val CLAUSE_BREAK = Regex("""[,.;:()\[\]]|\s[-–—]\s|\s(?:and|but|&)\s""")
    private val WORD_BREAK = Regex("""[^\p{L}\p{N}/']+""")

    /** Per-label trends of the held trend points, each carrying the fit of the matching as-read points. */
    fun trends(points: List<Point>, asRead: List<Point>): List<Trend> {
        // As-read fits, keyed by label, fitted on the trend maximum.
        val asReadByLabel = trendPoints(asRead).groupBy { it.label }
        // A label with no as-read fit maps to null, the same as an absent key.
        val asReadFits = LinkedHashMap<String, Trend?>()
        for ((label, ps) in asReadByLabel) {
            // The as-read points are fitted on their trend maximum with the correction zeroed, so
            // their fit compares directly with the held trend.
            val sorted = ps.sortedBy { it.date }.map { it.copy(max = it.trendMax, correction = 0.0) }
            asReadFits[label] = fit(label, sorted, asRead = null)
        }

        val byLabel = holdTrend(trendPoints(points)).groupBy { it.label }
        val result = ArrayList<Trend>()
        for ((label, ps) in byLabel) {
            // Here max is replaced by the held trend value before fitting.
            val sorted = ps.sortedBy { it.date }.map { it.copy(max = it.trendValue) }
            // Labels whose fit is null are dropped from the result.
            fit(label, sorted, asRead = asReadFits[label])?.let { result += it }
        }
        return result.sortedBy { it.label }
    }

    /** Least-squares fits of the pre-sorted [sorted] points for [label], carrying the as-read fit alongside.
     *  null for fewer than two points or when the first and last readings share a date. */
    private fun fit(label: String, sorted: List<Point>, asRead: Trend?): Trend? {
        // Because the points are sorted, equal first and last dates mean every x is equal, which
        // would leave sxx at zero.
        if (sorted.size < 2 || sorted.first().date == sorted.last().date) return null
        val t0 = sorted.first().date
        // For example, 730 days gives 730 / 365.25 ≈ 2.0 years.
        val xs = sorted.map { ChronoUnit.DAYS.between(t0, it.date) / 365.25 }   // years since first reading
        val mx = xs.average()
        val sxx = xs.sumOf { (it - mx) * (it - mx) }
        val (slopeMax, intMax, r2) = fitLine(xs, sxx, mx, sorted.map { it.max })
        val slopeAvg = fitLine(xs, sxx, mx, sorted.map { it.avg }).first
        val a = sorted[sorted.size - 2]
        val b = sorted.last()
        val gap = xs.last() - xs[xs.size - 2]
        // Two readings less than a quarter year apart give no usable last slope.
        val lastSlope = if (gap >= 0.25) (b.max - a.max) / gap else 0.0
        // Log-space fit (growth rate and value at the first reading); needs every reading positive.
        val logFit = if (sorted.all { it.max > 0 })
            // With any reading at or below zero the log fit is all zeros. The exp of the zero
            // intercept is then 1, not the first reading.
            fitLine(xs, sxx, mx, sorted.map { ln(it.max) }) else Triple(0.0, 0.0, 0.0)
        return Trend(label, sorted.first(), sorted.last(), slopeMax, slopeAvg, sorted.size,
            intMax, r2, xs.last(), lastSlope,
            logFit.first.takeIf { it.isFinite() } ?: 0.0,
            logFit.second.takeIf { logFit.first.isFinite() && it.isFinite() }?.let(::exp) ?: sorted.first().max,
            asRead = asRead)
    }

    /** (slope, intercept, R²) of a least-squares line fit. With no variance in x or y, R² is reported as 1. */
    private fun fitLine(xs: List<Double>, sxx: Double, mx: Double, ys: List<Double>): Triple<Double, Double, Double> {
        val my = ys.average()
        val sxy = xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) }
        val syy = ys.sumOf { (it - my) * (it - my) }
        val slope = if (sxx == 0.0) 0.0 else sxy / sxx
        // R² runs from 0 to 1; a flat line or a flat series reports 1.
        val r2 = if (sxx == 0.0 || syy == 0.0) 1.0 else (sxy * sxy) / (sxx * syy)
        return Triple(slope, my - slope * mx, r2)
    }

    /** True when [comment] reads as a problem. A bare "yes" counts as one only when [yesMeansProblem]. */
    fun isFinding(comment: String, yesMeansProblem: Boolean = false): Boolean {
        // Curly apostrophes become straight ones so "don't" stays one word, since WORD_BREAK keeps
        // apostrophes.
        val s = comment.trim().lowercase(Locale.US).replace('\u2019', '\'')
        if (s.isBlank()) return false
        // Comments are judged clause by clause; any clause that reads as a problem makes a finding.
        return s.split(CLAUSE_BREAK).any { clause ->
            val words = clause.split(WORD_BREAK).filter { it.isNotBlank() }
            var joinTail = 0
            // Branch order matters: a negator inside a cleared tail resets it to four words, and a
            // "yes" inside the tail is cleared rather than counted. Any word left that is not
            // clean or zero makes the clause a finding.
            words.withIndex().any { (i, w) ->
                when {
                    w in NEGATORS -> {
                        // Look past the filler: a negated positive is a finding, anything else clears the next words.
                        val next = words.drop(i + 1).dropWhile { it in INTENSIFIERS }.firstOrNull()
                        // "normal" and "nominal" are also negators, so "not normal" is a finding.
                        // On their own they clear the next four words and never reach the
                        // clean-word check.
                        if (next != null && next in POSITIVES) true else { joinTail = 4; false }
                    }
                    joinTail > 0 -> { joinTail--; false }
                    w == "yes" && yesMeansProblem -> true
                    w in CLEAN_WORDS || ZERO.matches(w) -> false
                    else -> true
                }
            }
        }
    }

    /** Findings on the physical battery items of [visit] (flagged, or commented as a problem),
     *  plus the technician's battery section note when it isn't blank. */
    fun physicalFindings(visit: Visit): List<PhysicalFinding> {
        val out = ArrayList<PhysicalFinding>()
        // If an itemId repeats, the last entry wins.
        val byItem = visit.checklist.associateBy { it.itemId }
        for (id in PHYSICAL_ITEMS) {
            val e = byItem[id] ?: continue
            val comment = e.comment.trim()
            val commentSaysFinding = isFinding(comment, yesMeansProblem = id in PROBLEM_ITEMS)
            // A flagged item is reported even with a clean comment; its text is then empty.
            if (!e.flagged && !commentSaysFinding) continue
            // A bare "yes" is an answer, not a description, so it isn't quoted as the finding's text.
            val bareYes = comment.trim { !it.isLetterOrDigit() }.equals("yes", ignoreCase = true)
            out += PhysicalFinding(
                Checklist.byId[id]?.text ?: id,
                if (commentSaysFinding && !bareYes) comment else "",
            )
        }
        visit.sectionIssues["batteries"]?.trim()?.takeIf { it.isNotBlank() }?.let { note ->
            out += PhysicalFinding("Technician's battery note", note)
        }
        return out
    }

    /** Physical findings from the most recently started history visit that has field data. */
    fun latestPhysicalFindings(history: List<Visit>): List<PhysicalFinding> {
        // With no visit holding field data, the result is an empty list.
        val ref = history.filter { VisitFactory.hasFieldData(it) }.maxByOrNull { it.startedAt } ?: return emptyList()
        return physicalFindings(ref)
    }

    private fun jarsWord(n: Int) = if (n == 1) "battery" else "batteries"

    private fun isAre(n: Int) = if (n == 1) "is" else "are"
}
