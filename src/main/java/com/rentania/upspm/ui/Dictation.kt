package com.rentania.upspm.ui

/** A spoken-notes control: [start] begins dictation, [note] is the message shown with it. */
class Dictation(
    val start: () -> Unit,
    val note: String,
)
