package com.rentania.upspm.ui.tabs

/** A flagged jar with its impedance reading. */
data class Flagged(val label: String, val jar: Int, val milliOhm: Double)
