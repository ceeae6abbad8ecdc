package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

/** Network half of confirmMove: the server-side move to the chosen folder. */
internal class ConfirmMoveReportCall(
    private val client: ServerClient,
    private val visit: Visit,
    private val folder: String,
) {
    /**
     * Any thrown error becomes a failed Result, so the caller decides what to show.
     */
    suspend operator fun invoke(): Result<ServerClient.Moved> = runCatching {
        client.moveReport(visit.id, folder)
    }
}
