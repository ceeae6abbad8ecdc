package com.rentania.upspm.core.battery

/** One string's readings in brief, as [summarize] gives them. */
data class StringSummary(
    val expectedCount: Int,
    val minImpedance: Double,
    val maxImpedance: Double,
    val avgImpedance: Double,
    val minVoltage: Double,
    val maxVoltage: Double,
    val avgVoltage: Double,
    /** Jars in the yellow (warning) band. */
    val warningIndices: List<Int>,
    /** Jars in the red (replace) band. */
    val replaceIndices: List<Int>,
) {
    /** The worst band any jar of the string falls in. */
    val worstStatus: JarStatus
        get() = when {
            replaceIndices.isNotEmpty() -> JarStatus.REPLACE
            warningIndices.isNotEmpty() -> JarStatus.WARNING
            else -> JarStatus.OK
        }
}
