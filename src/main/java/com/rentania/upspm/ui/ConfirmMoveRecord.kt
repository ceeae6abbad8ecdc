package com.rentania.upspm.ui

import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.OfficeStatus
import com.rentania.upspm.core.visit.ReportMove
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.SyncState

/**
 * Record a confirmed manual move: the new report path and folder, the move in
 * the history, and the office copy's paths while the moved visit is in scope.
 */
internal class ConfirmMoveRecord(
    private val model: AppViewModel,
    private val visit: Visit,
    private val moved: ServerClient.Moved,
) {
    suspend operator fun invoke() {
        model.applyInStep(visit.id) { v ->
            val cur = v.officeSent ?: OfficeSent()
            // A blank checklist path from the server keeps the previous one, so the office copy
            // never loses a known checklist.
            val office = cur.copy(reportPath = moved.path,
                checklistPath = moved.checklist.ifBlank { cur.checklistPath })
            val moves = v.reportMoves + ReportMove(
                at = Stamps.utcNow(model.clock),
                from = visit.dropboxReportPath, to = moved.path
            )
            // The office copy only follows the move while the moved visit is in scope.
            val inScope = OfficeStatus.inScope(v.copy(dropboxReportPath = moved.path))
            // When out of scope, officeSent is left exactly as it was, including null.
            v.copy(dropboxReportPath = moved.path,
                reportFolder = moved.folder, reportMoves = moves,
                officeSent = if (inScope) office else v.officeSent)
        }
        // Remember where the report now lives for the sync state.
        model.repo.saveSync(visit.id, model.repo.loadSync(visit.id).copy(deliveredPath = moved.path))
    }
}
