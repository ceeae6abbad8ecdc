package com.rentania.upspm.core.battery

import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.roundToInt

object BatteryForecast {

    private fun displayName(latestByString: Map<String, Point>, l: String): String {
        // Falls back to the label when the string has no point or the point has no name.
        val point = latestByString[l] ?: return l
        return point.name ?: l
    }

    /** Explains a level-plan month count that was taken from a lower band. */
    private fun lowerFact(facts: ArrayList<String>, ratio: Double, lm: LevelTable.LevelMonths?) {
        if (lm != null && lm.fromLower) facts += "Level plan uses %.0f months, the earliest of the bands at or below %.2f x (the band's own: %.0f), so a higher reading never gets a later date".format(Locale.US, lm.months, ratio, lm.step.months ?: 0.0)
    }

    /**
     * True when the test holds the template's sample values, or when it has jar
     * readings identical to the previous test's.
     */

    internal fun repeatsLastTest(t: StringTest, last: List<JarResult>?): Boolean {
        // && binds tighter than ||. A test with no jars can only count as a repeat through the
        // template check, never through equality with an empty previous list.
        return ChartImport.isTemplateSample(t) || t.jars.isNotEmpty() && last == t.jars
    }

    /**
     * Every visit's reading of one jar of one string, in date order, following the
     * string back through its label changes.
     */
    fun jarHistory(history: List<Visit>, label: String, jar: Int): List<JarPoint> {
        // Walk the visits newest first and note the label the string had on each one,
        // following recorded label changes until the string's first label is reached.
        val nameOn = HashMap<String, String>()
        var name: String? = label
        for (v in history.sortedByDescending { it.startedAt }) {
            // A "-" previous label ends the chain, so visits older than the string's first label
            // get no entry and are left out below.
            val n = name ?: break
            nameOn[v.id] = n
            val t = v.stringTests.firstOrNull { it.label == n }
            // Once the string's label is found on a visit, older visits are matched under its
            // history label. A visit that lacks the current label keeps it for the next older
            // visit.
            if (t != null) name =
                if (t.previousLabel == "-") null else t.historyLabel
        }
        val flat = history.flatMap { v ->
            v.stringTests.filter { t -> nameOn[v.id]?.let { t.label == it } == true }
        }
        val replacements = flat.flatMap { it.replacements }
        // The date of the latest replacement of this jar.
        val replacedOn = replacements.filter { it.jar == jar }.maxByOrNull { it.at }
            ?.let { it.at.take(10).let { d -> runCatching { LocalDate.parse(d) }.getOrNull() } }
        var previousReadings: List<JarResult>? = null
        val out = ArrayList<JarPoint>()
        // Oldest first, so previousReadings always holds the test from the visit just before this
        // one.
        for (v in history.sortedBy { it.startedAt }) {
            if (!VisitFactory.hasFieldData(v)) continue
            // Skip a visit carried over from another visit whose string tests are the same.
            if (v.carriedOverFromVisitId.isNotBlank() && history.any {
                    it.id == v.carriedOverFromVisitId && StringTest.same(
                        it.stringTests, v.stringTests
                    )
                }) continue
            // A visit whose start time does not parse as a date-time is dropped from the history.
            val date = runCatching { LocalDateTime.parse(v.startedAt) }.getOrNull()?.toLocalDate()
                ?: continue
            val here = nameOn[v.id] ?: continue
            val t = v.stringTests.firstOrNull { it.label == here }?.let { ChartImport.withoutSample(it) } ?: continue
            if (t.jars.isEmpty()) continue
            // A test that repeats the previous one is not a new measurement (see repeatsLastTest).
            val repeated = repeatsLastTest(t, previousReadings)
            // Updated before the repeat check, so each test is compared with the test just before
            // it in time, even when that earlier test was itself skipped as a repeat.
            previousReadings = t.jars
            if (repeated)
                continue
            t.jars.firstOrNull { it.jar == jar }?.let { j ->
                val span = ReadingSpans.detect(
                    t,
                    ReadingSpans.blockVolts(v.unit.battery),
                    ReadingSpans.lithiumByRecord(v.unit.battery),
                )
                // The last value marks points taken on or after the latest replacement of this jar.
                out += JarPoint(
                    date,
                    j.impedanceMilliOhm,
                    j.voltage,
                    span.reference(t),
                    v.id,
                    replacedOn != null && !date.isBefore(replacedOn)
                )
            }
        }
        return out
    }

    /** This visit, forecast with everything known so far of the unit. */
    fun forVisit(
        visit: Visit,
        history: List<Visit>,
        today: LocalDate = LocalDate.now(),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        chemistry: ChemistryDecision? = null,
    ): Forecast {
        // Only visits before this one, plus the visit itself, so later visits never shape its
        // forecast.
        val all = (history.filter { VisitFactory.isBefore(it, visit) } + visit)
        val chem = chemistry ?: BatteryChemistry.detect(visit, all)
        if (chem.lithium) {
            val lfp = LithiumOutlook.forecast(visit, all, today, profile, chem)
            return if (profile.version > 0) lfp.copy(facts = lfp.facts + "Assessment profile: ${profile.name}, version ${profile.version}") else lfp
        }
        val installs =
            all.filter { JobType.of(it).newBatteries && JobType.installedAtVisit(it) }.mapNotNull {
                runCatching { LocalDateTime.parse(it.startedAt).toLocalDate() }.getOrNull()
            }
        // The latest date new batteries were installed.
        val newSet = installs.maxOrNull()

        val unit = visit.unit
        val f = forecast(
            unit,
            all,
            today,
            profile.serviceLifeYears,
            findings = if (VisitFactory.hasFieldData(visit)) physicalFindings(visit) else null,
            newSetDate = newSet,
            batteryTemperatureC = temperatureC(
                visit,
                "batt_temp",
                "battery_temp",
                "batt_tmp"
            ),
            roomTemperatureC = temperatureC(visit, "inlet_air", "ambient", "room_temp"),
        )
        // A versioned profile is named in the facts; the chemistry decision is always attached.
        return (if (profile.version > 0) f.copy(facts = f.facts + "Assessment profile: ${profile.name}, version ${profile.version}") else f).copy(
            chemistry = chem,
        )
    }

    fun StringTest.hasReadings(): Boolean = jars.isNotEmpty()

    /**
     * Age in words: months under one year, years and months under three years,
     * then the years word.
     */
    fun ageWords(years: Double): String {
        // Example: 1.5 years is 18 months and gives "1 year 6 months old". 2.99 years rounds to 36
        // months and falls through to yearsWord.
        val mo = (years * 12).roundToInt()
        return when {
            mo < 12 -> "${mo} month${if (mo == 1) "" else "s"} old"
            mo < 36 -> "${mo / 12} year${if (mo / 12 == 1) "" else "s"}${if (mo % 12 != 0) " ${mo % 12} month${if (mo % 12 == 1) "" else "s"}" else ""} old"
            else -> "${yearsWord(years)} old"
        }
    }
}
