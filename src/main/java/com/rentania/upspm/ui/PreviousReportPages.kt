package com.rentania.upspm.ui

import java.io.File

/** How many pages a previous report runs. Null when it cannot be read. */
internal suspend fun previousReportPages(model: AppViewModel, file: File): Int? =
    runCatching { model.pdfPages(file) }.getOrNull()
