package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

import kotlin.concurrent.withLock

/** The `line` step of [AppViewModel.replaceDelivered]. */
internal suspend fun AppViewModel.replaceDeliveredLine(client: ServerClient, visit: Visit): String {
    // Any error becomes the returned text, falling back to its class name.
    return runCatching {
        // Both uploads and the replace run under uploadRun, so other holders cannot interleave.
        uploadRun.withLock {
            uploadVisitNow(client, visit.id)
            val serverPath = client.replaceDelivered(visit.id)
            // Upload again after the server has replaced the delivered copy.
            uploadVisitNow(client, visit.id)
            "Replaced: ${serverPath.substringAfterLast('/')}"
        }
    }.getOrElse { "Could not replace it: ${it.message ?: it::class.java.simpleName}" }
}
