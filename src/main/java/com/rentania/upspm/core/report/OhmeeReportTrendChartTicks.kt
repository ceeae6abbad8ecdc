package com.rentania.upspm.core.report

private object OhmeeReportTrendChartTicks : (String) -> Double {
    /**
     * Stateless; each path is passed unchanged to `trendChart$tickW`.
     */
    override fun invoke(path: String): Double = OhmeeReport.`trendChart$tickW`(path)
}
