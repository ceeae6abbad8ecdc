package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * One battery string in a merged file, with its voltage values and
 * one row per module.
 */
@Serializable
data class BacsMergedString(
    val label: String,
    val rows: List<BacsMergedRow>,
    /** Sum of voltages; null if absent. */
    val sumVoltage: BacsCell? = null,
    /** Target voltage; null if absent. */
    val targetVoltage: BacsCell? = null,
    /** Temperature unit of the temperature values; `"F"` by default. */
    val tempUnit: String = "F",
    /** Bar color code; empty if not known. */
    val barColor: String = "",
)
