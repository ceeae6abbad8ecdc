/*
 * Models the report preview as idle, working, ready with a file and page count, or unavailable
 * with a reason.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.report.OhmeeReport
import java.io.File

/** État de l'aperçu du rapport. */
sealed interface PreviewState {
    data object Idle : PreviewState
    data object Working : PreviewState
    /**
     * Variant is optional and defaults to null.
     */
    data class Ready(val file: File, val pages: Int, val variant: OhmeeReport.Variant? = null) : PreviewState
    data class Unavailable(val reason: String) : PreviewState
}
