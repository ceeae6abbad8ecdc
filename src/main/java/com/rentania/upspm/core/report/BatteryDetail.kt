package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.JarOrder
import com.rentania.upspm.core.visit.StringHistory
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The battery-detail tables of a report: the readings to watch ([watch]) and
 * the battery replacement plan ([plan]).
 */
object BatteryDetail {
    /** What the plan's "Now" row counts. */
    const val NOW_WHAT = "The batteries under Action Required"

    /** With nothing past its warning line, WATCH shows this many of the highest readings. */
    const val WATCH_HIGHEST = 3

    /** With readings past their warning line, WATCH names at most this many; the rest are counted. */
    const val WATCH_MAX = 8

    data class Watched(
        val label: String,
        val jar: Int,
        val batteries: Int,     // in that reading
        val milliOhm: Double,
        val reference: Double,  // the string's reference
        val status: Status,
        /** Change since the previous report (+ = rising); null = nothing to compare with. */
        val change: Double? = null,
        /** A battery was replaced at this position since the previous report,
         *  so there is no change to quote. */
        val newBattery: Boolean = false
    ) {
        /** How far past its reference: 1.0 at the reference, 2.0 at twice it. */
        val ratio: Double get() = if (reference > 0) milliOhm / reference else 0.0

        /** The reading spans two or more batteries. */
        val multi: Boolean get() = batteries >= 2

        /** The report's cell wording. */
        val position: String get() = "String $label, ${if (multi) "reading " else "B"}$jar"
    }

    /**
     * @param judged whether anything here was judged against a reference at all.
     */
    data class Watch(
        val rows: List<Watched>,
        val noneOver: Boolean,
        val more: Int,
        /** The previous report's date, when any row was compared with it. */
        val since: LocalDate?,
        /** Why the table was not compared with the previous report; null otherwise. */
        val note: String?,
        /** Something was judged against a reference. */
        val judged: Boolean,
        /** How many Replace readings are beyond the [WATCH_MAX] rows shown. */
        val moreReplace: Int = 0
    )

    fun watch(
        visit: Visit,
        history: List<Visit>,
        strings: List<StringTest>,
        spanOf: (StringTest) -> ReadingSpan,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT
    ): Watch {
        val previous = VisitFactory.previousFor(visit, history)
        val prevDay = previous?.let { day(it.startedAt) }
        // A different date code or install date means the previous report tested another set
        val prevBattery = previous?.unit?.battery
        val b = visit.unit.battery
        /**
         * The set counts as replaced only when both reports record a date code, or both an install
         * date, and they differ after trimming, ignoring case. A blank value on either side never
         * triggers it.
         */
        val batteryReplaced = prevBattery != null && (
            (b.dateCode.isNotBlank() && prevBattery.dateCode.isNotBlank() &&
                !b.dateCode.trim().equals(prevBattery.dateCode.trim(), true)) ||
                (b.installedOn.isNotBlank() && prevBattery.installedOn.isNotBlank() &&
                    !b.installedOn.trim().equals(prevBattery.installedOn.trim(), true)))
        /**
         * Strings carried into the previous report from an earlier one are excluded, so a copied
         * reading is never quoted as a change.
         */
        val carried = previous?.let { old -> VisitFactory.carriedStrings(old, history) } ?: emptySet()
        val renamed = previous?.let { StringHistory.labelMap(visit.stringTests, it.stringTests) } ?: emptyMap()
        // The previous report's own strings, keyed by this visit's label
        val oldByLabel: Map<String, StringTest> = if (previous == null || batteryReplaced)
            emptyMap()
        else
            ChartImport.realStrings(previous.stringTests)
                .filterNot { it.label in carried }
                .associateBy { renamed[it.label] ?: it.label }

        val table = mutableListOf<Watched>()
        // Reasons a string was not compared; the first one becomes the note
        val awaitingChange = mutableSetOf<String>()
        if (previous != null && batteryReplaced) awaitingChange.add("the previous report tested the old set")
        for (t in strings) {
            val span = spanOf(t)
            val ref = span.reference(t)
            // A string with no positive reference is left out entirely. It adds no rows and does
            // not make the table judged.
            if (ref <= 0.0) continue
            val flagged = t.suspectJars().toSet()
            val old = watchComparable(previous, batteryReplaced, oldByLabel, awaitingChange, spanOf, renamed, t)
            val oldFlagged = old?.let { it.suspectJars().toSet() } ?: emptySet()
            // The old side drops its own suspect jars and non-positive readings, so a position
            // flagged then has no change to quote now.
            val oldByJar = old?.jars
                ?.filter { it.jar !in oldFlagged && it.impedanceMilliOhm > 0 }?.associateBy { it.jar } ?: emptyMap()
            for (j in t.jars.filter { it.jar !in flagged && it.impedanceMilliOhm > 0.0 }) {
                val status = when {
                    // Replace is tested before Warning, so a reading past both lines is Replace.
                    // If replaceFactor were 1.5 and the reference 4.0 mΩ, any reading of 6.0 or
                    // more would be Replace.
                    j.impedanceMilliOhm >= profile.replaceFactor * ref -> Status.REPLACE
                    j.impedanceMilliOhm >= profile.warningFactor * ref -> Status.WARNING
                    else -> Status.WITHIN
                }
                // A battery replaced on this visit, or after the previous report, has no change to quote
                val swung = old != null && t.replacements.any { r ->
                    r.jar == j.jar && (JarOrder.isThisVisits(r, visit) || (prevDay != null && day(r.at)?.isAfter(prevDay) == true))
                }
                // If the battery at this position was swung, the change is withheld even when the
                // old reading exists, and the row is marked newBattery instead.
                val prevJar = if (swung) null else oldByJar[j.jar]
                table.add(
                    Watched(t.label, j.jar, span.batteries, j.impedanceMilliOhm, ref, status,
                        change = prevJar?.let { j.impedanceMilliOhm - it.impedanceMilliOhm },
                        newBattery = swung)
                )
            }
        }
        /**
         * A row marked newBattery counts as compared, so it suppresses the note just as a quoted
         * change does.
         */
        val compared = table.any { it.change != null || it.newBattery }
        val looked = table.isNotEmpty()
        val note = if (previous != null && !compared)
            /**
             * Reasons keep their insertion order, so the replaced-set reason, added before the
             * loop, wins over any per-string one.
             */
            awaitingChange.firstOrNull()?.let { reason ->
                "Not compared with ${prevDay?.let { month(it) } ?: "the previous report"}: $reason."
            }
        else null
        /**
         * This is also true when the table is empty.
         */
        val none = table.none { it.status != Status.WITHIN }
        val ranked = table.filter { it.status != Status.WITHIN }.sortedByDescending { it.ratio }
        /**
         * When nothing is past its warning line, the rows are the top WATCH_HIGHEST Within
         * readings, ranked by ratio, not by raw mΩ.
         */
        return if (ranked.isEmpty()) {
            // Nothing past its warning line: the highest readings, no more
            Watch(
                rows = table.sortedByDescending { it.ratio }.take(WATCH_HIGHEST),
                noneOver = none,
                more = 0,
                since = if (compared) prevDay else null,
                note = note,
                judged = looked
            )
        } else {
            val shown = ranked.take(WATCH_MAX)
            val remaining = ranked.drop(WATCH_MAX)
            Watch(
                rows = shown,
                noneOver = none,
                more = maxOf(0, ranked.size - WATCH_MAX),
                since = if (compared) prevDay else null,
                note = note,
                judged = looked,
                moreReplace = remaining.count { it.status == Status.REPLACE }
            )
        }
    }

    /** The previous report's test of this string when its readings can be
     *  compared with this visit's; otherwise null, with the reason added to
     *  [awaitingChange] where there is one. */
    private fun watchComparable(
        previous: Visit?, batteryReplaced: Boolean, oldByLabel: Map<String, StringTest>,
        awaitingChange: MutableSet<String>, spanOf: (StringTest) -> ReadingSpan, renamed: Map<String, String>, t: StringTest
    ): StringTest? {
        if (previous == null || batteryReplaced) return null
        val sameString = oldByLabel[t.label] ?: run {
            // The previous report had readings for this string, but they were carried over
            if (previous.stringTests.any { (renamed[it.label] ?: it.label) == t.label && it.jars.isNotEmpty() })
                awaitingChange.add("the previous report's String ${t.label} was carried from an earlier one or the template's sample")
            return null
        }
        // Identical jar lists mean the readings were copied forward, so a change of zero would
        // mislead.
        if (sameString.jars == t.jars) {
            awaitingChange.add("the previous report holds the same readings")
            return null
        }
        // Only readings taken over the same number of batteries compare
        val was = ReadingSpans.of(previous, sameString, false).batteries
        val now = spanOf(t).batteries
        // Readings taken over different numbers of batteries per reading are not comparable, so no
        // change is quoted.
        if (was != now) {
            awaitingChange.add("String ${t.label} was read ${if (was == 1) "one battery" else "${ReadingSpans.word(was)} batteries"} at a time then, ${if (now == 1) "one battery" else "${ReadingSpans.word(now)} batteries"} now")
            return null
        }
        return sameString
    }

    enum class Status(val css: String, val word: String) {
        REPLACE("bad", "Replace"),
        WARNING("warn", "Warning"),
        WITHIN("ok", "Within")
    }

    data class PlanRow(
        val status: Status,
        /** "Now", "Budget now" or "By " and a quarter. */
        val whenText: String,
        /** What the quantity counts. */
        val what: String,
        val quantity: String
    )

    /**
     * @property sentences what the plan says beside its rows.
     * @property battery the "Battery on record" line; empty when make and model are blank.
     */
    data class Plan(val sentences: List<String>, val rows: List<PlanRow>, val battery: String)

    /**
     * The battery replacement plan: what to replace now, and when to budget
     * for the rest of the set. Null for a lithium set with no plan-by date.
     */
    fun plan(
        visit: Visit,
        forecast: BatteryForecast.Forecast?,
        strings: List<StringTest>,
        spanOf: (StringTest) -> ReadingSpan,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        today: LocalDate = LocalDate.now()
    ): Plan? {
        val b = visit.unit.battery
        val lithium = forecast != null && forecast.lithium
        // Set size: the recorded total, else strings × jars per string, else what the readings cover
        val many = b.totalQuantity.takeIf { it > 0 }
            ?: (b.strings * b.jarsPerString).takeIf { it > 0 }
            ?: strings.sumOf { it.jars.size * spanOf(it).batteries }.takeIf { it > 0 }
        val model = listOf(b.make, b.model).filter { it.isNotBlank() }.joinToString(" ")
        val about = if (model.isBlank()) "" else buildString {
            append("Battery on record: $model")
            append(many?.let { names ->
                val size = b.strings.takeIf { it > 0 }?.let { " (${it} string" + if (it == 1) ")" else "s)" } ?: ""
                ", ${names} in the set$size"
            } ?: "")
            append(".")
        }
        val setWord = many?.toString() ?: "the whole set"
        val planBy = forecast?.planBy
        /**
         * A plan-by date of today counts as due.
         */
        val due = planBy != null && !planBy.isAfter(today)
        val budgetBasis = OhmeeReport.budgetBy(forecast, today).second
        val rows = mutableListOf<PlanRow>()
        val sentences = mutableListOf<String>()
        if (lithium) {
            // A lithium set never gets per-reading Replace rows. It gets only the whole-set budget
            // row, or no plan at all without a date.
            if (planBy == null) return null
            if (!due) sentences.add("Nothing to replace now.")
            rows.add(if (due) PlanRow(Status.WARNING, "Budget now", "The whole set", setWord)
                else PlanRow(Status.WARNING, "By ${OhmeeReport.quarterOf(planBy)}", "The whole set", setWord))
            return Plan(sentences, rows, about)
        }
        // Readings at or past the replace line, highest ratio first: (string, span, jar)
        val replaceable = strings.mapNotNull { t ->
            val span = spanOf(t)
            val ref = span.reference(t)
            if (ref <= 0) return@mapNotNull null
            val flagged = t.suspectJars().toSet()
            // Suspect jars are excluded here as in watch. The resulting list is ordered by ratio,
            // highest first.
            t.jars.filter { it.jar !in flagged && it.impedanceMilliOhm >= profile.replaceFactor * ref }
                .map { Triple(t, span, it) to (it.impedanceMilliOhm / ref) }
        }.flatten()
            .sortedByDescending { it.second }
            .map { Triple(it.first.first, it.first.second, it.first.third.jar) }
        /**
         * This counts batteries, not readings. Three readings that each span 2 batteries give 6.
         */
        val overBatteries = replaceable.sumOf { it.second.batteries }
        if (replaceable.isNotEmpty()) {
            // The sentence uses the span of the first multi-battery reading, and appears only when
            // some reading covers two or more batteries.
            replaceable.firstOrNull { it.second.multi }?.second?.let { multi ->
                val one = replaceable.size == 1
                sentences.add("${if (one) "That reading spans" else "Each of those readings spans"} ${ReadingSpans.word(multi.batteries)} batteries, so the count is the batteries under them.")
            }
            rows.add(PlanRow(Status.REPLACE, "Now", NOW_WHAT, overBatteries.toString()))
        }
        val rest = replaceable.isNotEmpty()
        val budgetWhat = if (rest) "The rest of the set" else "The whole set"
        /**
         * With a set of 40 and 6 under Action Required, the budget row is 34. If the Now count
         * reaches or passes the set size, the whole set is quoted instead.
         */
        val budgetQty = many?.let { n ->
            (if (rest && n > overBatteries) n - overBatteries else n).toString()
        } ?: "the whole set"
        // The whole set is already under Action Required: nothing left to budget
        val noneLeft = rest && many != null && overBatteries >= many
        /**
         * When everything is already under Now, no budget row and no budget sentence are added.
         */
        if (!noneLeft) {
            if (due) {
                if (rest) {
                    rows.add(PlanRow(Status.WARNING, "Budget now", budgetWhat, budgetQty))
                } else {
                    rows.add(PlanRow(Status.WARNING, "Budget now", "The whole set", setWord))
                }
            } else {
                if (planBy != null) {
                    rows.add(PlanRow(Status.WARNING, "By ${OhmeeReport.quarterOf(planBy)}", budgetWhat, budgetQty))
                } else {
                    sentences.add("No budget date yet: $budgetBasis.")
                }
                // Inserted at the front, so this comes before any "No budget date yet" sentence.
                if (!rest) sentences.add(0, "Nothing to replace now.")
            }
        }
        return Plan(sentences, rows, about)
    }

    private fun planMany(noun: String, lithium: Boolean, n: Int): String =
        if (n == 1) noun else if (lithium) "modules" else "batteries"

    /**
     * A full ISO date-time is tried first, then the first ten characters as a date. The result is
     * null when neither parses.
     */
    private fun day(iso: String): LocalDate? = runCatching { LocalDateTime.parse(iso).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()

    /**
     * Locale.US keeps the month abbreviation in English whatever the device locale is.
     */
    private val MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)
    fun month(d: LocalDate): String = d.format(MONTH)

}
