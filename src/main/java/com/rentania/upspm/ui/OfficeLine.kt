package com.rentania.upspm.ui

/** The office line: its state and when it was last sent. */
data class OfficeLine(
    val state: OfficeCopy,
    /** Only used for [OfficeCopy.LATEST], to show how long ago it was sent. */
    val sentAt: String = "",
)
