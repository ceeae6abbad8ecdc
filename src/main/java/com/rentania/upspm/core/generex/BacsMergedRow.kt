package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * One row of the merged comparison table, with one merged cell per field.
 */
@Serializable
data class BacsMergedRow(
    /** Cycle number of this row. */
    val no: Int,
    /**
     * The merged cell per field; `null` for a field that has no cell in this row.
     */
    val volts: BacsCell? = null,
    val temp: BacsCell? = null,
    val ri: BacsCell? = null,
    val charge: BacsCell? = null,
    /**
     * The ids of the shots that fell on this row; empty by default.
     */
    val shots: List<Int> = emptyList(),
    /** The view-side overlays this row carries. */
    val look: BacsLook = BacsLook(),
) {
    /** The merged cell for the named field, or `null` when absent or the name is unknown. */
    fun cell(field: String): BacsCell? = when (field) {
        "charge" -> charge
        "ri" -> ri
        "temp" -> temp
        "volts" -> volts
        else -> null
    }
}
