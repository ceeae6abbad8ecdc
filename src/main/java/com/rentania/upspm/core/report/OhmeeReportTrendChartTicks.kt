package com.rentania.upspm.core.report

private object OhmeeReportTrendChartTicks : (String) -> Double {
    /**
     * Stateless; each path is passed unchanged to tickWidth.
     */
    override fun invoke(path: String): Double = OhmeeReport.tickWidth(path)
}
