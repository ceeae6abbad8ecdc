package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

// ── BACS entry ──

/**
 * Battery string voltage reading from a BACS screen.
 *
 * [rows]: one entry per battery row, in order.
 * [sumVoltage]: the total voltage, or empty if not read.
 * [targetVoltage]: the target voltage, or empty if not read.
 * [box]: normalised bounding box on the screen, or null.
 * [unsure]: labels of rows whose reading is not reliable. Empty = all confident.
 */
@Serializable
data class BacsStringRead(
    val label: String,
    val rows: List<BacsRow> = emptyList(),
    val sumVoltage: String = "",
    val targetVoltage: String = "",
    val box: NormBox? = null,
    val tempUnit: String = "F",
    val enlarged: Boolean = false,
    val unsure: List<Int> = emptyList(),
    val barColor: String = "",
)
