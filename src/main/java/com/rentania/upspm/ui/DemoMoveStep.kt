package com.rentania.upspm.ui

import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.OfficeStatus
import com.rentania.upspm.core.visit.ReportMove
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.SyncState

/** Moves a demo visit's report to [path] in [folder] and records the move. The sync state's path
 *  follows the report. */
internal suspend fun AppViewModel.demoMoveStep(
    v: Visit, path: String, folder: String, reportFrom: String, checklistFrom: String,
) {
    applyToVisit(v.id) { c ->
        // The report is marked as sent only when the moved visit is in office scope; a blank
        // checklist path keeps the one recorded before.
        val sent = c.officeSent ?: OfficeSent()
        val marked = sent.copy(
            reportPath = path,
            checklistPath = checklistFrom.ifBlank { sent.checklistPath },
            folder = folder,
            checkedAt = Stamps.utcNow(clock),
        )
        // Scope is judged on the visit as it will be after the move, so the new path decides
        // whether the office-sent record is replaced.
        c.copy(
            dropboxReportPath = path,
            reportFolder = folder,
            reportMoves = c.reportMoves + ReportMove(
                at = Stamps.utcNow(clock),
                from = reportFrom,
                to = path,
            ),
            officeSent = if (OfficeStatus.inScope(c.copy(dropboxReportPath = path))) marked else c.officeSent,
        )
    }
    // Runs only after the visit change; every other field of the loaded sync state is kept.
    repo.saveSync(v.id, repo.loadSync(v.id).copy(deliveredPath = path))
}
