package com.rentania.upspm.ui

/** One saved IBEX snapshot. */
data class SavedIbex(val file: String, val takenAt: String, val banks: Int, val problem: String? = null)
