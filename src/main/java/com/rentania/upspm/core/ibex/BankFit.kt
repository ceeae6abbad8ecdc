package com.rentania.upspm.core.ibex

import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.BatteryModels
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.roundToInt

/**
 * How a bank's readings stand against the unit on record and against each other.
 */
object BankFit {

    /**
     * Whether one value is this far off another to say one belongs to a different
     * unit's battery. Three times out. An unknown is never a mismatch.
     */
    private fun off(mid: Double, expected: Double): Boolean =
        expected > 0 && (mid / expected > IMPEDANCE_RATIO || expected / mid > IMPEDANCE_RATIO)

    /**
     * A bank as a string test with the given label and reference.
     */
    fun asString(bank: Bank, label: String, reference: Double): StringTest =
        StringTest(
            label = label,
            testerBank = bank.number,
            testedAt = bank.testedAt?.toString().orEmpty(),
            referenceImpedanceMilliOhm = reference,
            jars = bank.readings.map { JarResult(it.index, it.impedanceDisplay, it.voltageDisplay) },
        )

    /**
     * Whether the bank is lithium. A lithium record wins. A VRLA chemistry or a lead-acid model
     * name rules it out. Otherwise the voltages decide, with suspect jars left out.
     */
    fun lithium(t: StringTest, unit: UpsUnit): Boolean {
        if (ReadingSpans.lithiumByRecord(unit.battery)) return true
        if (unit.battery.chemistry.trim().lowercase(Locale.US) == "vrla") return false
        if (BatteryChemistry.LEAD_ACID_MODEL.containsMatchIn(listOf(unit.battery.make, unit.battery.model).joinToString(" "))) return false
        return BatteryChemistry.voltageHint(listOf(t.copy(jars = t.jars.filter { it.jar !in t.suspectJars() }))) != null
    }

    /**
     * The problems worth stopping the user for. Each line names what looks to
     * have happened.
     */
    fun problems(t: StringTest, unit: UpsUnit, previous: StringTest?, others: List<Visit> = emptyList(), lithium: Boolean = lithium(t, unit), previousDate: LocalDate? = null): List<String> {
        val out = mutableListOf<String>()
        val open = t.suspectJars().toSet()
        val read = t.jars.filter { it.jar !in open }
        // When every reading is suspect, nothing is reported, not even the count check below.
        if (read.isEmpty()) return out
        val name = "String ${t.label}"

        // More readings than the unit has batteries: the wrong bank.
        val qty = unit.battery.totalQuantity
        // Suspect readings count here too.
        if (qty > 0 && t.jars.size > qty) out += "$name has ${t.jars.size} readings but the unit has $qty batteries: this bank is not this unit's"

        // Voltage outside range: the wrong unit.
        if (!lithium) {
            val block = ReadingSpans.blockVolts(unit.battery)
            val volts = median(read.map { it.voltage })
            // Rounds to how many batteries one reading spans. With 12 V blocks, 27 V gives 27 /
            // 13.5 = 2, so 13.5 V a battery. Below 6.75 V, n is 0 and the reading fails the check.
            val n = (volts / (1.125 * block)).roundToInt()
            val perBattery = if (n >= 1) volts / (n * block) else 0.0
            // This only fires where the block voltage is known. A guessed block voltage never
            // raises a mismatch.
            if (knownBlockVolts(unit) != null && !(n in 1..4 && perBattery in 0.9..1.25))
                out += "%s reads %.1f V a battery, which does not fit the unit's %s V batteries%s".format(Locale.US,
                    name, if (n in 1..4) volts / n else volts, fmt(block), unit.battery.model.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty())

            // Impedance far from every baseline known.
            val mid = middle(t, block)
            val bases = baselines(t, unit, previous, block, previousDate)
            // The readings must be off from every baseline. Agreeing with either the last test or
            // the reference clears them.
            if (mid > 0 && bases.isNotEmpty() && bases.all { (v, _) -> off(mid, v) })
                out += "$name reads about ${fmt(mid)} mOhm a battery against ${bases.joinToString(" and ") { (v, what) -> "${fmt(v)} mOhm on $what" }}: " +
                    "these readings look like another unit's batteries, or the probes were not on the posts. Re-read the bank, or attach it by hand if the readings are right"
        }

        // The exact bank already filed against another unit.
        if (t.jars.size >= 2) others.firstOrNull { v -> v.unitId != unit.id && v.stringTests.any { it.jars == t.jars } }?.let { v ->
            val nickname = v.unit.nickname.ifBlank { "another unit" }
            val sequence = v.startedAt.take(10)
            out += "$name has exactly the readings already on $nickname ($sequence): " +
                "this bank is that unit's"
        }
        return out
    }

    /**
     * Points worth a word but not worth stopping the user for: a string near the
     * reference but far from the last test, a last report that is not a battery
     * test, and readings far from the reference.
     */
    fun notes(t: StringTest, unit: UpsUnit, previous: StringTest?, lithium: Boolean = lithium(t, unit), previousDate: LocalDate? = null): List<String> {
        val out = mutableListOf<String>()
        val name = "String ${t.label}"
        val block = ReadingSpans.blockVolts(unit.battery)
        if (!lithium) {
            val mid = middle(t, block)
            val ref = t.referenceImpedanceMilliOhm.takeIf { it > 0 }
            val last = lastTest(previous, unit, block, previousDate)
            // This fires only when the readings agree with the reference yet are three times off
            // the last test.
            if (mid > 0 && ref != null && !off(mid, ref) && last is LastTest.Baseline && off(mid, last.milliOhm))
                out += "$name reads about ${fmt(mid)} mOhm a battery, near the ${fmt(ref)} mOhm reference but far from ${fmt(last.milliOhm)} mOhm at the " +
                    "last test. If the batteries were replaced since, set the install date (Visit tab)"
            if (last is LastTest.NotABatteryTest) out += "The last report's $name (${fmt(last.milliOhm)} mOhm at ${fmt(last.volts)} V a reading) is not a battery test of this unit, so today's readings were checked against the reference only"
        }
        out += farFromReference(t, unit)
        return out
    }

    /** Readings far from the reference. A string is built of batteries of one make, so they should be in one neighbourhood. */
    fun farFromReference(t: StringTest, unit: UpsUnit): List<String> {
        // Without a positive reference there is nothing to compare against.
        val ref = t.referenceImpedanceMilliOhm.takeIf { it > 0 } ?: return emptyList()
        if (lithium(t, unit)) return emptyList()
        val span = ReadingSpans.detect(t, ReadingSpans.blockVolts(unit.battery)).batteries
        val suspect = t.suspectJars().toSet()
        // Each reading is divided by the batteries it spans. A two-battery reading of 24 mOhm
        // against a 4 mOhm reference is 12 / 4 = 3, which is far.
        val far = t.jars.filter { it.jar !in suspect && it.impedanceMilliOhm > 0 && it.impedanceMilliOhm / span >= ref * FAR_FROM_REFERENCE }
        if (far.isEmpty()) return emptyList()

        val lowest = far.minOf { it.impedanceMilliOhm }

        // Beyond four far readings, one line with the range replaces a line for each battery.
        if (far.size > 4) return listOf(
            "String ${t.label}: ${far.size} of ${t.jars.size} readings are ${fmt(lowest)} to ${fmt(far.maxOf { it.impedanceMilliOhm })} mOhm against the ${fmt(span * ref)} mOhm reference. Check the probes and the reference, or re-read the bank",
        )

        return far.map {
            "String ${t.label} battery ${it.jar} reads ${fmt(it.impedanceMilliOhm)} mOhm against the ${fmt(span * ref)} mOhm reference: check the probes or re-read it"
        }
    }

    /**
     * The factor either way, above or below, at which two impedances are taken to belong to
     * different batteries.
     */
    const val IMPEDANCE_RATIO = 3.0
    const val FAR_FROM_REFERENCE = 3.0

    /**
     * A unit's block voltage where we KNOW it: from the model name, from a recorded
     * voltage other than 12 V, or from a 12 V model name.
     */
    fun knownBlockVolts(unit: UpsUnit): Double? =
        BatteryModels.voltsFromName(unit.battery.model) ?: unit.battery.nominalVolts.takeIf { it > 0 && it != 12.0 }
            ?: "(?i)(^|[^0-9.])12\\s*-?\\s*[a-z]".toRegex().containsMatchIn(unit.battery.model).takeIf { it }?.let { 12.0 }

    /** Middle of the good readings, per battery a reading spans. */
    private fun middle(t: StringTest, block: Double): Double {
        val suspect = t.suspectJars().toSet()
        val good = t.jars.filter { it.jar !in suspect }
        // Zero means unknown, and callers skip the impedance checks on it.
        if (good.isEmpty()) return 0.0
        val span = ReadingSpans.detect(t, block).batteries
        return median(good.map { it.impedanceMilliOhm }) / span
    }

    /**
     * Baseline figures are per battery, already divided by the span. NotABatteryTest keeps the raw
     * medians.
     */
    private sealed interface LastTest {
        data class Baseline(val milliOhm: Double) : LastTest
        /** A table in the shape of a battery test that is not one: estimates, or a different unit's numbers. */
        data class NotABatteryTest(val milliOhm: Double, val volts: Double) : LastTest
        /**
         * A battery set installed since the last test: different batteries, and so a
         * different baseline.
         */
        data object NewSet : LastTest
        data object None : LastTest
    }

    /**
     * The figures to hold a string's readings against: the last test of the string
     * and the reference, where known.
     */
    private fun baselines(t: StringTest, unit: UpsUnit, previous: StringTest?, block: Double, previousDate: LocalDate?): List<Pair<Double, String>> =
        listOfNotNull(
            (lastTest(previous, unit, block, previousDate) as? LastTest.Baseline)
                ?.let { it.milliOhm to "the last test of this string" },
            t.referenceImpedanceMilliOhm.takeIf { it > 0 }?.let { it to "the reference" },
        )

    /** What the last report of this string says: a baseline, a new set since, a table that is not a battery test, or nothing. */
    private fun lastTest(previous: StringTest?, unit: UpsUnit, block: Double, previousDate: LocalDate?): LastTest {
        // An absent previous test, or one left empty after withoutSample, gives no baseline.
        val p = previous?.let { ChartImport.withoutSample(it) }?.takeIf { it.jars.isNotEmpty() } ?: return LastTest.None
        val open = p.suspectJars().toSet()
        val good = p.jars.filter { it.jar !in open }
        if (good.isEmpty()) return LastTest.None

        // New batteries since the test is a new baseline, not a change to this one.
        val installed = BatteryForecast.parseDate(unit.battery.installedOn)
        // A supplied date wins over the stored one. An unparseable stored date skips the new-set
        // check.
        val tested = previousDate
            ?: runCatching { LocalDateTime.parse(p.testedAt).toLocalDate() }.getOrNull()
        // Only an install strictly after the test counts. An install on the same day keeps the old
        // baseline.
        if (installed != null && tested != null && installed.isAfter(tested)) return LastTest.NewSet

        val mid = median(good.map { it.voltage })
        // Above four batteries at the top of their range, no reading spans that.
        val blocks = 4 * block * 1.25
        // With 12 V blocks the ceiling is 4 × 12 × 1.25 = 60 V.
        val impossible = mid > blocks || (knownBlockVolts(unit) != null && !voltsFit(mid, block))
        // A median under 1 V is never called "not a battery test", so a table with no voltages can
        // still be a baseline.
        if (mid >= 1.0 && impossible) return LastTest.NotABatteryTest(median(good.map { it.impedanceMilliOhm }), mid)
        val span = ReadingSpans.detect(p, block).batteries
        return LastTest.Baseline(median(good.map { it.impedanceMilliOhm }) / span)
    }

    /**
     * This must stay in step with the check in problems. Otherwise a last report and today's bank
     * would be judged by different rules.
     */
    private fun voltsFit(volts: Double, block: Double): Boolean {
        // Read the same way as the voltage check in problems.
        val n = (volts / (1.125 * block)).roundToInt()
        return n in 1..4 && volts / (n * block) in 0.9..1.25
    }
    private fun median(xs: List<Double>): Double {
        val sorted = xs.sorted()
        if (sorted.isEmpty()) return 0.0
        val m = sorted.size / 2
        // An even count averages the two middle values: 3, 5, 7, 9 gives 6. An empty list gives 0.
        return if (sorted.size % 2 == 1) sorted[m] else (sorted[m - 1] + sorted[m]) / 2
    }
    /**
     * 12.6 shows as "13", 3.50 as "3.5" and 4.0 as "4".
     */
    private fun fmt(d: Double): String = if (d >= 10) "%.0f".format(Locale.US, d) else "%.1f".format(Locale.US, d).trimEnd('0').trimEnd('.')
}
