package com.rentania.upspm.core.generex

/** One BACS battery module; [index] counts from 1. Null means no reading. */
data class BacsModule(
    val index: Int,
    val temperatureC: Double?,
    val voltageV: Double?,
    val impedanceMohm: Double?,
    val alarm: Int,
    val equalisationVperCell: Int?,
) {
    /** True when the module reports a temperature, a voltage or an impedance. */
    val hasReading: Boolean get() = temperatureC != null || voltageV != null || impedanceMohm != null
}
