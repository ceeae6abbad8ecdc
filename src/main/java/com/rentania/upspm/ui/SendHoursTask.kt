package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

/** Sends the hours for the given visit to the server. */
internal class SendHoursTask(
    private val viewModel: AppViewModel, private val client: ServerClient,
    private val visit: Visit,
) {
    /**
     * Only the visit id is passed on; the rest of visit is unused.
     */
    suspend operator fun invoke() {
        viewModel.sendHoursFor(client, visit.id)
    }
}
