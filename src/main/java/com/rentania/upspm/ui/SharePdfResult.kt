package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

/** Renders the preview of the finished report file for sharing. */
internal class SharePdfResult(
    private val viewModel: AppViewModel, private val client: ServerClient?,
    private val visit: Visit, private val done: ReportState.Done,
) {
    /**
     * client must be non-null here, otherwise !! throws NullPointerException before rendering
     * starts.
     */
    suspend operator fun invoke(): PreviewState.Ready = viewModel.renderPreview(client!!, visit, done.file)
}
