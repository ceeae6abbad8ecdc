package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest

/**
 * The measurement convention of a string reading: the number of batteries it SPANS, the factor applied to the
 * test's reference impedance, and the block voltage.
 */
data class ReadingSpan(val batteries: Int = 1, val referenceFactor: Int = 1, val blockVolts: Double = 12.0) {
    /** A reading that spans two or more batteries. */
    val multi: Boolean get() = batteries >= 2

    /** The test's reference impedance (mΩ) scaled by [referenceFactor] (`1` for a single battery). */
    fun reference(t: StringTest): Double = t.referenceImpedanceMilliOhm * referenceFactor

    /**
     * SINGLE is one battery at factor 1 and 12 V, so reference() returns the test's impedance
     * unchanged.
     */
    companion object {
        /** The single-battery convention (all defaults), kept as a shared constant. */
        val SINGLE = ReadingSpan()
    }
}
