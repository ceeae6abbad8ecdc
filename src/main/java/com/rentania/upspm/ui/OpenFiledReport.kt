/*
 * Builds the preview for a filed report, preferring a fresh download over the tablet copy. The
 * download goes to a .part file that is renamed over the copy, so the copy is replaced only after
 * a complete write, and pages are then counted with pdfPages.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Shows a report App Temp filed: fetched from the office server and saved on the tablet when
 * online, otherwise the copy already saved on the tablet.
 */
internal suspend fun AppViewModel.openFiledReport(
    scope: CoroutineScope,
    online: Boolean,
    client: ServerClient?,
    visit: Visit,
    name: String,
): PreviewState {
    val fetched: PreviewState? = if (online && client != null) {
        try {
            val bytes = client.issuedPdf(visit.id, name)
            // Stops before writing to disk if the caller was cancelled during the download.
            scope.ensureActive()
            val copy = filedCopy(visit.id, name)
            val staging = File(copy.parentFile, copy.name + ".part")
            staging.writeBytes(bytes)
            if (!staging.renameTo(copy)) { copy.delete(); staging.renameTo(copy) }
            PreviewState.Ready(copy, pdfPages(copy).toInt())
        } catch (error: CancellationException) {
            // Rethrown so the generic catch below does not report a cancelled open as Unavailable.
            throw error
        } catch (error: Exception) {
            PreviewState.Unavailable("The office server could not show the report it filed: ${error.message ?: error::class.simpleName}")
        }
    } else null
    // Order is fresh Ready, then saved copy, then download error, then a setup or signal message,
    // so a failed download still shows a saved copy.
    return (fetched as? PreviewState.Ready)
        ?: savedFiledReport(visit, name)
        ?: fetched
        ?: PreviewState.Unavailable(
            if (client == null) "Set the office server in Settings to see the report sent to App Temp."
            else "The report sent to App Temp is not saved on this tablet. Open it again when there is signal.",
        )
}
