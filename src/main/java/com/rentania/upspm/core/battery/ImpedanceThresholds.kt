package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading

/**
 * Classifies impedance against a reference baseline, scaled by a warning and a
 * replace factor.
 *
 * @property referenceMilliOhm the healthy baseline. Zero or less means there is
 *   no reference, and everything classifies OK.
 */
data class ImpedanceThresholds(
    val referenceMilliOhm: Double,
    val warningFactor: Double = 1.25,
    val replaceFactor: Double = 1.5,
) {
    /** Impedance at or above this shows WARNING. */
    val warningMilliOhm: Double get() = referenceMilliOhm * warningFactor

    /** Impedance at or above this shows REPLACE. */
    val replaceMilliOhm: Double get() = referenceMilliOhm * replaceFactor

    /** False when no positive baseline is set, in which case nothing can be judged. */
    val hasReference: Boolean get() = referenceMilliOhm > 0.0

    /**
     * Replace is tested before warning, so a reading past both gets REPLACE. With the defaults and
     * a 4.0 baseline, 5.0 gives WARNING and 6.0 gives REPLACE.
     */
    fun classify(impedanceMilliOhm: Double): JarStatus = when {
        // This check comes first because a zero baseline makes both thresholds zero, and any
        // reading would then classify REPLACE.
        !hasReference -> JarStatus.OK
        impedanceMilliOhm >= replaceMilliOhm -> JarStatus.REPLACE
        impedanceMilliOhm >= warningMilliOhm -> JarStatus.WARNING
        else -> JarStatus.OK
    }

    /** The same comparison, starting from a reading instead of a number. */
    fun classify(reading: JarReading): JarStatus = classify(reading.impedanceMilliOhm)
}
