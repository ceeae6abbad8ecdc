package com.rentania.upspm.ui

/**
 * The pages the preview draws: whatever [previewPagesForTests] supplies when it is set and
 * returns pages, otherwise the report file opened with [openPdf]. Any failure reads as null.
 */
internal fun openPreviewPdf(ready: PreviewState.Ready): PageSource? =
    runCatching { previewPagesForTests?.invoke() ?: openPdf(ready.file) }.getOrNull()
