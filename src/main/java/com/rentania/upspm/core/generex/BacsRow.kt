package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * Bacs Row
 *
 * Holds the readings of one cell: its number, volts, temperature,
 * Ri and charge values, plus optional y0/y1 values and display settings.
 */
@Serializable
data class BacsRow(
    val no: Int,
    val volts: String = "",
    val temp: String = "",
    val ri: String = "",
    val charge: String = "",
    val y0: Double? = null,
    val y1: Double? = null,
    val complete: Boolean = true,
    val look: BacsLook = BacsLook(),
)
