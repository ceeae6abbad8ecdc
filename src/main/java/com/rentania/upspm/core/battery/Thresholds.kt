package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.JarOrder
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit

/**
 * Open / loose connection probe.
 *
 * A jar is suspect when its reading is missing or carries the open sentinel, or when
 * its impedance is at least 20 times the median of the other jars in the string.
 */

/** Impedance outlier ratio (>= 20x the median of the other jars). */
const val OPEN_PROBE_OUTLIER = 20.0

/** Minimum number of other jars needed before a median is trustworthy. */
const val OPEN_PROBE_MIN_OTHERS = 3

/** Impedance value used by the "open" sentinel in field data (value is 999.00). */
const val OPEN_PROBE_MILLIOHM = 999.0

/**
 * Jars to put under the suspect box: an open sentinel, impedance 999.00 (open / bad
 * connection), and a voltage-normal impedance cell sitting far above the rest. Returns
 * jar numbers in the order of [readings].
 *
 * Two signals, run separately and unioned. The 999 tag is read absolutely. The outlier
 * case is read relatively: a cell qualifies only when its impedance is >= ratio x the
 * median impedance of the other jars AND its voltage is >= 0.95 x the median voltage of
 * the other jars. The voltage guard ensures that only a voltage-normal cell can be
 * flagged.
 */
fun suspectJars(readings: List<JarReading>): List<Int> {
    // A set, so a jar caught by both signals is listed once.
    val flagged = mutableSetOf<Int>()

    // Tag absolutely: voltage below 1.0, the 999.00 open sentinel, or zero or
    // negative impedance (no reading).
    readings.filter {
        it.voltage < 1.0 ||
        it.impedanceMilliOhm >= OPEN_PROBE_MILLIOHM ||
        it.impedanceMilliOhm <= 0.0
    }.forEach { flagged += it.index }

    // Indices already tagged absolutely are excluded from the outlier path, because
    // their outlier rank is tautological.
    val outlierPool = readings.filter { it.index !in flagged && it.impedanceMilliOhm > 0.0 }
    outlierPool.filter { candidate ->
        val others = outlierPool.filter { it !== candidate }
        // With fewer than three other untagged jars no outlier is flagged, so a string needs at
        // least four such jars for this signal.
        if (others.size < OPEN_PROBE_MIN_OTHERS) return@filter false
        val medImp = median(others.map { it.impedanceMilliOhm })
        val medVolt = median(others.map { it.voltage })
        // Example: others at 2, 3 and 4 milliohm give a median of 3, so the candidate needs at
        // least 60; others at 12.0, 12.1 and 12.2 V need the candidate at 12.1 x 0.95 = 11.495 V
        // or more.
        medImp > 0.0 &&
            candidate.impedanceMilliOhm >= OPEN_PROBE_OUTLIER * medImp &&
            candidate.voltage >= 0.95 * medVolt
    }.forEach { flagged += it.index }

    // Keeps the order of the input readings, not the order in which jars were flagged.
    return readings.map { it.index }.filter { it in flagged }
}

private fun median(xs: List<Double>): Double {
    val s = xs.sorted()
    // An empty list yields 0.0 instead of throwing.
    if (s.isEmpty()) return 0.0
    val mid = s.size / 2
    // An even count averages the two middle values: 1, 2, 3, 4 gives 2.5.
    return if (s.size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2.0
}

/** Convenience over a presentational `StringTest`. */
fun StringTest.suspectJars(): List<Int> =
    suspectJars(jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) })

/**
 * Voltage-only jars: a cell read by voltage but never by impedance. Returns jar numbers
 * in the order of the string's jars.
 *
 * It is:
 *  - stored impedance is 0 or negative (never read by impedance); AND
 *  - stored voltage >= 1.000 V.
 */
fun StringTest.voltageOnlyJars(): List<Int> =
    jars.filter { it.impedanceMilliOhm <= 0.0 && it.voltage >= 1.0 }.map { it.jar }

/**
 * New Not Read jars. A jar is "New Not Read" when ALL hold:
 *  - it has no stored impedance reading (impedanceMilliOhm <= 0);
 *  - it has no stored voltage reading (voltage < 1.000);
 *  - `replacements` holds a replacement for this jar belonging to [visit].
 *
 * Empty when there is no current visit.
 */
fun StringTest.newNotReadJars(visit: Visit?): List<Int> {
    if (visit == null) return emptyList()
    // Replacements that Jar Order places at this visit.
    val replacedThisVisit = replacements
        .filter { JarOrder.isThisVisits(it, visit) }.map { it.jar }.toSet()
    return jars
        .filter { it.impedanceMilliOhm <= 0.0 && it.voltage < 1.0 && it.jar in replacedThisVisit }
        .map { it.jar }
}

/**
 * The set the "Jars to Re-Test (Recommended)" box shows: the threshold / open suspects
 * minus the Voltage Only and New Not Read jars.
 */
fun StringTest.retestJars(visit: Visit?): List<Int> {
    // Voltage Only jars (impedance <= 0) and New Not Read jars (impedance <= 0, voltage < 1.0)
    // both hit the absolute tag, so they are removed here.
    val set = (voltageOnlyJars() + newNotReadJars(visit)).toSet()
    return suspectJars().filter { it !in set }
}

/**
 * Compute min / max / avg impedance and voltage for one string, plus which
 * jar indices fall in yellow (warning) or red (replace) bands.
 */
fun summarize(readings: List<JarReading>, thresholds: ImpedanceThresholds): StringSummary {
    // min() and max() throw on an empty list, so this fails first with a clear message.
    require(readings.isNotEmpty()) { "No readings" }
    val imps = readings.map { it.impedanceMilliOhm }
    val volts = readings.map { it.voltage }
    return StringSummary(
        expectedCount = readings.size,
        minImpedance = imps.min(),
        maxImpedance = imps.max(),
        avgImpedance = imps.average(),
        minVoltage = volts.min(),
        maxVoltage = volts.max(),
        avgVoltage = volts.average(),
        warningIndices = readings.filter { thresholds.classify(it) == JarStatus.WARNING }
            .map { it.index },
        replaceIndices = readings.filter { thresholds.classify(it) == JarStatus.REPLACE }
            .map { it.index },
    )
}
