package com.rentania.upspm.ui

import com.rentania.upspm.core.report.OhmeeReport
import java.io.File

// The report screen's states.
sealed interface ReportState {
    /** The report cannot be built yet; [reasons] say why. */
    data class Blocked(val reasons: List<String>) : ReportState

    /** A build is running; [step] names what it is doing. */
    data class Working(val step: String = "Building the report...") : ReportState

    /** The built report: [file] is the PDF to share, [fresh] marks a newly built PDF, [html] and
     * [htmlVariant] are the report's HTML and the style it was built in when known, and [print]
     * is an optional note about the print. */
    data class Done(
        val file: File,
        val fresh: Boolean = true,
        val html: File? = null,
        val htmlVariant: OhmeeReport.Variant? = null,
        val print: String? = null,
    ) : ReportState

    /** The build failed; [message] says why. */
    data class Failed(val message: String) : ReportState

    /** Nothing is built or building yet. */
    data object Idle : ReportState
}
