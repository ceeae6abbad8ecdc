package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

internal class SendChecklistAttempt(
    private val client: ServerClient,
    private val visit: Visit,
    private val viewModel: AppViewModel,
) {
    /**
     * Any exception from the send becomes a failed Result rather than escaping to the caller.
     */
    suspend operator fun invoke(): Result<ServerClient.ChecklistSent> = runCatching {
        client.sendChecklist(visit.id).also {
            // Best-effort: a failed refresh of the office record does not fail the send.
            runCatching { viewModel.adoptOfficeRecord(client.visit(visit.id)) }
        }
    }
}
