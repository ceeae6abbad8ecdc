package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

/**
 * Delete a file from the App Temp delivery folder. When it is this visit's
 * live report, the visit is reopened for editing and its upload is tried
 * once; the user marks it finished again to resend.
 *
 * @return the message to show the user, ok or not.
 */
internal class DeleteDeliveredCall(
    private val client: ServerClient,
    private val visit: Visit,
    private val name: String,
    private val live: Boolean,
    private val model: AppViewModel,
) {
    suspend operator fun invoke(): String = runCatching {
        val deleted = client.deleteDelivered(visit.id, name)
        if (live) {
            // Reopened before the upload attempt.
            model.reopenWithdrawn(visit.id)
            // Best-effort only: a failed upload must not lose the success message.
            runCatching { model.uploadVisitNow(client, visit.id) }
            "Report deleted from App Temp. The visit is open again; mark it finished " +
                "to send it."
        } else {
            "Deleted ${deleted.substringAfterLast('/')}"
        }
    }.getOrElse { "Could not delete it: ${it.message ?: it.javaClass.simpleName}" }
}
