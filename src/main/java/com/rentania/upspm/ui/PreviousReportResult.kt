package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.data.ServerClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Gets the previous visit's report, caches it under the visit id and returns it ready to preview.
 */
internal suspend fun previousReportResult(
    model: AppViewModel,
    prev: Visit,
    client: ServerClient,
    scope: CoroutineScope,
): PreviewState.Ready {
    // Seeded demo visits are rendered from the demo Word report; other visits fetch
    // their PDF from the server. The result is cached on the phone.
    val bytes = if (model.settings.demoMode && DemoWorld.isDemoVisit(prev)) {
        client.reportPdf(prev.id, DemoWorld.wordReport().generate(prev))
    } else {
        client.visitPdf(prev.id)
    }
    // Stop here if cancelled, before caching the file.
    scope.ensureActive()
    val pdf = model.previousReports.put(prev.id, bytes)
    // Unlike previousReportPages, a failure counting pages is not caught here.
    return PreviewState.Ready(pdf, model.pdfPages(pdf))
}
