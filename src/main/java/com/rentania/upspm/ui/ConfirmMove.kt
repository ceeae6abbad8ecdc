package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Confirm the manual move from the Move sheet: ask the server to move the
 * report to the chosen folder, record it, and close the sheet. If the server
 * had to give the report another name because a file of that name was
 * already there, the message says so.
 */
internal class ConfirmMove(
    private val client: ServerClient,
    private val visit: Visit,
    private val folder: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // Only the server call and the record run on IO; sheet and message updates stay on the
        // caller's context.
        withContext(Dispatchers.IO) { ConfirmMoveReportCall(client, visit, folder).invoke() }.fold(
            onSuccess = { moved -> onSuccess(moved) },
            onFailure = { e ->
                // Keep the sheet open with the reason.
                model._move.value = model._move.value.copy(working = false,
                    problem = model.moveProblem(e))
            },
        )
    }

    private suspend fun onSuccess(moved: ServerClient.Moved) {
        // The record is written before the sheet resets and the refreshes run, so they see the new
        // path.
        withContext(Dispatchers.IO) { ConfirmMoveRecord(model, visit, moved).invoke() }
        model.reportSent(visit, moved)
        model.refreshDelivered()
    }
}

/** After a move is recorded: the sheet resets, the sent animation is due and the message says where. */
internal fun AppViewModel.reportSent(visit: Visit, moved: ServerClient.Moved) {
    _move.value = AppViewModel.MoveState()
    _justSent.value = visit.id
    val where = AppViewModel.serviceReportsLabel(moved.folder)
    // For path "x/y/r.pdf" with renamed set, the message ends " as r.pdf (a file of that name
    // was already there)."
    _message.value = "Sent to $where" +
        if (moved.renamed) " as ${moved.path.substringAfterLast('/')} " +
            "(a file of that name was already there)." else "."
    refreshSyncStates()
}
