package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.util.PhoneCopies
import java.io.File

/** Saves phone copies of the report and of those IBEX image files of the visit that exist; false when the report's copy failed. */
internal suspend fun AppViewModel.saveReportDocuments(v: Visit, report: File): Boolean {
    val saved = PhoneCopies.saveDocument(getApplication(), v, report,
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
    for (img in v.ibexImageFiles) {
        // Listed images missing from the visit folder are skipped silently rather than failing the
        // whole save.
        val f = File(repo.visitDir(v.id), img).takeIf { it.exists() } ?: continue
        PhoneCopies.saveDocument(getApplication(), v, f,
            "application/octet-stream")
    }
    return saved
}
