package com.rentania.upspm.core.report

/** Function reference to [OhmeeReport.esc] on the given report. */
private class OhmeeReportPduEscape(private val receiver: OhmeeReport) : (String) -> String {
    /**
     * Each call delegates to esc on the report given at construction.
     */
    override fun invoke(s: String): String = receiver.esc(s)
}
