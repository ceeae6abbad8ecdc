package com.rentania.upspm.core.generex

/**
 * One read of a CS141 card: the UPS block (registers 100..156) and, when it was read, the BACS
 * data. Null means the card gave no reading for that value.
 */
data class Cs141Snapshot(
    val host: String,
    /** Input voltage per phase, V. */
    val inputVoltage: List<Int?>,
    val inputFrequency: Int?,
    /** Output voltage per phase, V. */
    val outputVoltage: List<Int?>,
    val outputCurrent: Int?,
    /** Output load, %. */
    val load: Int?,
    /** Battery capacity, %; 0 when the card gave none. */
    val batteryCapacity: Int,
    val upsTemperature: Int?,
    val unitType: List<Int?>,
    val upsStatus: Int?,
    /** Names of the UPS alarm contacts that are set. */
    val alarms: List<String>,
    /** Charger contacts (151..153). */
    val charger: List<Int?>,
    /** Battery temperatures, °C. */
    val batteryTempC: List<Double?>,
    val bacs: BacsSnapshot?,
)
