package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import kotlin.math.roundToInt
import kotlin.math.sqrt

object ReadingSpans {
    /** A set's volts sit this far either side of a whole number of batteries. */
    const val BAND_LOW = 1.05
    const val BAND_HIGH = 1.20

    /** How many of the voltages must agree before a set tells us anything. */
    const val AGREE_SHARE = 0.75

    /** The voltage a charged block reads at, as a multiple of its nominal. */
    const val FLOAT_PER_NOMINAL = 1.125

    /** How many batteries a set can hold here. */
    const val MAX_BATTERIES = 4

    /**
     * The volts-per-battery a system runs at: the volts the model name gives,
     * else the recorded nominal when it is above zero, else 12.
     */
    fun blockVolts(b: BatterySystem): Double =
        (BatteryModels.voltsFromName(b.model)
            ?: b.nominalVolts?.takeIf { it > 0 }
            ?: 12.0)

    /** Whether the record says it's lithium, by chemistry or by make and model. */
    fun lithiumByRecord(b: BatterySystem): Boolean {
        val chem = b.chemistry.trim().lowercase()
        return chem.startsWith("li") || BatteryChemistry.LITHIUM_MODEL.containsMatchIn(
            listOf(b.make, b.model).joinToString(" ")
        )
    }

    /**
     * Assume one battery per jar unless the numbers say the readings bunch close
     * to a multiple of [blockVolts]: the median voltage and at least
     * [AGREE_SHARE] of the readings must fall in the band. Lithium always reads
     * as one battery per jar; callers know the chemistry from the record and
     * pass it in.
     */
    fun detect(t: StringTest, blockVolts: Double, lithium: Boolean = false): ReadingSpan {
        val single = ReadingSpan(1, 1, blockVolts)
        // A block voltage of zero or below would make the division below meaningless, so such a
        // string is treated as one battery.
        if (lithium || blockVolts <= 0) return single
        val open = t.suspectJars().toSet()
        // Suspect jars are left out. So are readings under 1 V and readings with no positive
        // impedance, so they cannot drag the median.
        val read = t.jars.filter { it.jar !in open && it.voltage >= 1.0 && it.impedanceMilliOhm > 0 }
        if (read.isEmpty()) return single
        val volts = median(read.map { it.voltage })
        // Rounds the median to a whole number of charged blocks. For example, a 27.0 V median over
        // 12 V blocks gives 27.0 / 13.5 = 2.
        val legs = (volts / (blockVolts * FLOAT_PER_NOMINAL)).roundToInt()
        // Only two to MAX_BATTERIES batteries per reading count as a set.
        if (legs !in 2..MAX_BATTERIES) return single
        // The median itself must land in the band. For example, 27.0 / (2 × 12) = 1.125 sits
        // inside 1.05..1.20.
        if (!fits(legs, blockVolts, volts)) return single
        val matching = read.count { fits(legs, blockVolts, it.voltage) }
        // For example, with 8 readings, at least 6 must fit.
        if (matching < read.size * AGREE_SHARE) return single

        // Impedance staying below sqrt(legs) times the reference is judged
        // against the reference as one battery.
        val ref = t.referenceImpedanceMilliOhm
        // With 2 legs the limit is about 1.41. A median of 5.0 against a 4.0 reference gives 1.25,
        // so the reference keeps a span of 1; at 6.0 it takes the leg count.
        val perLeg = ref > 0 && median(read.map { it.impedanceMilliOhm }) / ref < sqrt(legs.toDouble())
        return ReadingSpan(legs, if (perLeg) 1 else legs, blockVolts)
    }

    private fun fits(legs: Int, blockVolts: Double, voltage: Double): Boolean {
        val per = voltage / (legs * blockVolts)
        return per in BAND_LOW..BAND_HIGH
    }

    /**
     * A string's span as the visit itself defines it. Pass [lithium] when the
     * caller already judged the chemistry; otherwise it is detected from the visit.
     */
    fun of(visit: Visit, t: StringTest, lithium: Boolean? = null): ReadingSpan =
        detect(t, blockVolts(visit.unit.battery), lithium ?: BatteryChemistry.detect(visit).lithium)

    /** Every string's span, keyed by label. */
    fun forVisit(visit: Visit, lithium: Boolean? = null): Map<String, ReadingSpan> {
        // Chemistry is judged once here and shared by every string, not detected again per string.
        val lith = lithium ?: BatteryChemistry.detect(visit).lithium
        return visit.stringTests.associate { it.label to of(visit, it, lith) }
    }

    /**
     * Negative numbers and numbers above ten fall back to digits.
     */
    fun word(n: Int): String =
        listOf("no", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten")
            .getOrElse(n) { n.toString() }

    fun times(n: Int): String = if (n == 2) "twice" else "${word(n)} times"

    /**
     * Callers must pass a non-empty list, or the index fails.
     */
    private fun median(xs: List<Double>): Double {
        val s = xs.sorted()
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2.0
    }
}
