/*
 * Lets a RuntimeEstimator act as a (String) -> Double? function, forwarding each field name.
 */
package com.rentania.upspm.core.battery

// Bound reference to RuntimeEstimator.pct.
internal class PercentKwApparentRef1(private val receiver: RuntimeEstimator) : (String) -> Double? {
    /**
     * The result of pct is returned as is, null included.
     */
    override fun invoke(field: String): Double? = receiver.pct(field)

}
