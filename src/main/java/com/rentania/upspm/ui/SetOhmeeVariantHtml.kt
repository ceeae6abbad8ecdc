package com.rentania.upspm.ui

import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.visit.Visit
import java.io.File

/** Writes the OhmeeReport HTML for the visit in the given variant; null on failure. */
internal class SetOhmeeVariantHtml(
    private val viewModel: AppViewModel, private val visit: Visit, private val variant: OhmeeReport.Variant,
) {
    /**
     * Any exception while writing becomes null, so callers check for a missing file instead of
     * catching.
     */
    suspend operator fun invoke(): File? = runCatching {
        viewModel.writeOhmeeHtml(visit, variant)
    }.getOrNull()
}
