package com.rentania.upspm.ui

import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Visit

/**
 * Reads the IBEX images saved for the visit, newest first. Each file is summarised, and one
 * that will not read still appears, flagged with the reason.
 */
internal suspend fun AppViewModel.savedIbexList(visit: Visit): List<SavedIbex> = visit.ibexImageFiles.reversed().map { file ->
    try {
        // Any failure reading or parsing the file falls to the catch and still yields a row.
        val data = ibexDatasetOf(savedIbexBytes(visit, file))
        val banks = data.banksWithData
        // The newest test date among banks holding data is used only when the file gives no time.
        val latestTest = banks.mapNotNull { it.testedAt }.maxOrNull()?.let { ReportTokens.formatDate(it.toString()) }
        SavedIbex(
            file = file,
            takenAt = savedIbexTime(file) ?: latestTest ?: file,
            banks = banks.size,
        )
    } catch (e: Exception) {
        // An unreadable file is listed with zero banks.
        SavedIbex(file, savedIbexTime(file) ?: file, banks = 0, problem = e.message ?: "could not be read")
    }
}
