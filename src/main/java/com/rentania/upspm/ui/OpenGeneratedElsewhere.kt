/*
 * Builds the preview for a report generated on another tablet, keeping the last download in the
 * visit folder as generated-elsewhere.pdf. A fresh download is staged in a .part file and renamed
 * over it before its pages are counted.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Shows the report generated on the other tablet: fetched from the office server and kept on
 * this tablet when online, otherwise the kept copy if it can be read.
 */
internal suspend fun AppViewModel.openGeneratedElsewhere(
    scope: CoroutineScope,
    visit: Visit,
    online: Boolean,
    client: ServerClient?,
): PreviewState {
    val saved = File(repo.visitDir(visit.id), "generated-elsewhere.pdf")
    val fetched: PreviewState? = if (online) try {
        val bytes = client!!.generatedPdf(visit.id)
        scope.ensureActive()
        val staging = File(saved.parentFile, saved.name + ".part")
        staging.writeBytes(bytes)
        // When the rename fails, the old file is deleted and the rename tried once more.
        if (!staging.renameTo(saved)) { saved.delete(); staging.renameTo(saved) }
        PreviewState.Ready(saved, pdfPages(saved).toInt())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PreviewState.Unavailable("The office server could not show the report generated on the other tablet: ${error.message ?: error::class.simpleName}")
    } else null
    // The kept copy counts only if it is a non-empty file whose pages can be counted; otherwise
    // this falls through to the download error or the no-copy message.
    return (fetched as? PreviewState.Ready)
        ?: (if (saved.isFile && saved.length() > 0) runCatching { PreviewState.Ready(saved, pdfPages(saved).toInt()) }.getOrNull() else null)
        ?: fetched
        ?: PreviewState.Unavailable("The report generated on the other tablet is not saved on this one. Open it again when there is signal.")
}
