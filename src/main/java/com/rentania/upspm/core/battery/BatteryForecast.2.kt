package com.rentania.upspm.core.battery

import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth

object BatteryForecast {

    /** Why a new battery set starts. */
    enum class SetChange { DATE, COUNT, REFERENCE, DROP, FALL }

    /**
     * True when a dated battery group is implausible: its age date lies in the future, is
     * [maxYears] or more in the past, or the group date is more than five years before [made].
     */
    private fun outsideInstallWindow(made: NamedDate?, today: LocalDate, maxYears: Long, d: NamedDate): Boolean {
        // Year-only dates are compared by year, the rest by month.
        val beforeMade = made != null && if (d.yearOnly) {
            // With made in 2020, a year-only 2015 passes and 2014 fails.
            d.date.year < made.date.year - 5
        } else {
            YearMonth.from(d.date) < YearMonth.from(made.date).minusYears(5)
        }
        // A date exactly maxYears old already counts as outside.
        return d.ageFrom > today || d.ageFrom <= today.minusYears(maxYears) || beforeMade
    }

    /**
     * The oldest parsed battery date (install date or date code) that is not in the future and
     * lies within the last 30 years, or null when there is none.
     */
    fun setFloor(unit: UpsUnit, today: LocalDate): LocalDate? {
        val dates = (batteryDates(unit.battery.installedOn) + batteryDates(unit.battery.dateCode))
            .filter { !it.isAfter(today) && it.isAfter(today.minusYears(30)) }
        return dates.minOrNull()
    }

    /** One point per dated string test with a reference impedance and usable jar readings. */
    fun points(history: List<Visit>): List<Point> {
        val out = ArrayList<Point>()
        val seen = HashSet<Pair<LocalDate, String>>()
        // (string index, jar) -> dates that jar was recorded as swapped
        val replacedJarDates = HashMap<Pair<Int, Int>, MutableList<LocalDate>>()
        for ((i, jar, d) in recordedSwaps(history)) {
            replacedJarDates.getOrPut(i to jar) { ArrayList() }.add(d)
        }
        val lastJars = HashMap<Int, List<JarResult>>()
        // Chronological order lets lastJars hold the previous visit's readings and decides which
        // same-day test wins.
        for (v in history.sortedBy { it.startedAt }) {
            // Visits whose start cannot be parsed are skipped.
            val date = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: continue
            if (!VisitFactory.hasFieldData(v)) continue
            // A carried-over visit with the same string tests as its source adds nothing new.
            if (v.carriedOverFromVisitId.isNotBlank() &&
                history.any { it.id == v.carriedOverFromVisitId && StringTest.same(it.stringTests, v.stringTests) }
            ) continue
            v.stringTests.forEachIndexed { i, raw ->
                val t = ChartImport.withoutSample(raw)
                if (t.jars.isEmpty()) return@forEachIndexed
                // put stores this test's jars before the check and returns the previous ones for
                // this string, so even a skipped repeat becomes the baseline for the next visit.
                if (repeatsLastTest(t, lastJars.put(i, t.jars))) return@forEachIndexed
                val ref = t.referenceImpedanceMilliOhm
                // Jars swapped after this visit: these readings belong to the removed jar.
                val replacedLater = t.jars
                    .filter { j -> replacedJarDates[i to j.jar]?.any { it.isAfter(date) } == true }
                    .map { it.jar }
                    .toSet()
                val per = ReadingSpans.detect(
                    t,
                    ReadingSpans.blockVolts(v.unit.battery),
                    ReadingSpans.lithiumByRecord(v.unit.battery),
                ).referenceFactor
                val open = suspectJars(t).toSet()
                // With a reference factor of 2, an 8.0 mΩ reading becomes 4.0 before the median
                // and the reference counts.
                val plausible = t.jars
                    .filter {
                        it.jar !in replacedLater && it.jar !in open &&
                            it.voltage >= 1.0 && it.impedanceMilliOhm > 0.0
                    }
                    .map { if (per > 1) it.copy(impedanceMilliOhm = it.impedanceMilliOhm / per) else it }
                // Even counts take the upper middle: readings 2, 4, 6, 8 give a median of 6, so
                // anything above 18 is dropped below.
                val median = plausible.map { it.impedanceMilliOhm }.sorted()
                    .let { if (it.isEmpty()) 0.0 else it[it.size / 2] }
                // Readings above three times the median are treated as outliers.
                val jars = plausible.filter { median <= 0.0 || it.impedanceMilliOhm <= 3 * median }
                if (jars.isEmpty() || ref <= 0.0) return@forEachIndexed
                // String index 0 is A, 1 is B.
                val label = ('A' + i).toString()
                // Only the first test per date and string label yields a point. It is marked seen
                // only after passing the checks above.
                if (!seen.add(date to label)) return@forEachIndexed
                // Ranked from plausible rather than jars, so the worst and second jar can be
                // readings the three-times-median filter dropped. first() cannot fail because jars
                // is a subset of plausible and is non-empty here.
                val ranked = plausible.sortedByDescending { it.impedanceMilliOhm }
                val worst = ranked.first()
                val second = ranked.getOrNull(1)
                out.add(
                    Point(
                        date, label,
                        jars.map { it.impedanceMilliOhm }.average(),
                        jars.maxOf { it.impedanceMilliOhm },
                        ref,
                        jars.minOf { it.impedanceMilliOhm },
                        t.jars.size,
                        worst.impedanceMilliOhm, worst.jar,
                        plausible.size,
                        plausible.count { it.impedanceMilliOhm >= 1.25 * ref },
                        plausible.count { it.impedanceMilliOhm >= 1.5 * ref },
                        median,
                        second?.impedanceMilliOhm ?: 0.0, second?.jar ?: 0,
                        jars.associate { it.jar to it.impedanceMilliOhm },
                        reported = t.jars.filter { it.impedanceMilliOhm > 0.0 }.map { it.jar }.toSet(),
                        referenceFactor = per,
                        src = raw.label.trim().ifBlank { label },
                    )
                )
            }
        }
        return out
    }

    /** The points of all sets [splitSets] finds, flattened. */
    fun currentSet(points: List<Point>, installed: LocalDate? = null): List<Point> =
        splitSets(points, installed).values.flatMap { it.first }
}
