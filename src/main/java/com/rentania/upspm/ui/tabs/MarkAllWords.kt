package com.rentania.upspm.ui.tabs

/** Wording of the mark-all dialog. */
internal data class MarkAllWords(val title: String, val note: String)
