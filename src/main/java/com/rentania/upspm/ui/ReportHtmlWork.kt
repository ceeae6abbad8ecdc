package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import java.io.File

/** Build the visit's Ohmee HTML report, in the chosen [look]; null if writing fails. */
internal class ReportHtmlWork(
    private val viewModel: AppViewModel,
    private val visit: Visit,
    private val look: com.rentania.upspm.core.report.OhmeeReport.Variant,
) {
    /**
     * Any exception while writing becomes null, so callers cannot tell the cause.
     */
    suspend operator fun invoke(): File? = runCatching { viewModel.writeOhmeeHtml(visit, look) }.getOrNull()
}
