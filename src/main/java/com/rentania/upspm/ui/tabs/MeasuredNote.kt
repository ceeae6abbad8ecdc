package com.rentania.upspm.ui.tabs

/** A measured value's text, and whether it was calibrated. */
internal data class MeasuredNote(val value: String, val calibrated: Boolean)
