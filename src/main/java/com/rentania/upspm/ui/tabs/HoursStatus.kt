package com.rentania.upspm.ui.tabs

/** A status note's text, and how it looks. */
internal data class HoursStatus(
    val text: String,
    val tone: HoursTone,
    /** The file the text refers to, or empty. */
    val file: String = "",
)
