package com.rentania.upspm.core.battery

// Bound reference to RuntimeEstimator.kw with its default flag.
internal class KwRawRef6(private val receiver: RuntimeEstimator) : (String) -> Double? {
    /**
     * Forwards the key unchanged; a null result passes straight to the caller.
     */
    override fun invoke(field: String): Double? = receiver.kw(field)

}
