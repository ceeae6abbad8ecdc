package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * The colours and marks of one BACS row: the Status dot, the fields printed red, the Equalize
 * indicator (bars lit of bars, and whether it is active) and the Charge box's fill. Empty or
 * null where not seen.
 */
@Serializable
data class BacsLook(
    val status: String = "",
    val red: List<String> = emptyList(),
    val eqLit: Int? = null,
    val eqBars: Int? = null,
    val eqActive: Boolean? = null,
    val chargeColor: String = "",
)
