package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookAxis
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate

/**
 * The battery outlook in the Word report: one string's impedance readings with their fitted
 * curve, the dotted run-on past the last reading and the warning and replace lines, as a chart
 * part, and the row that shows it beside its written reading. The time axis is labelled at the
 * calendar months [OutlookAxis] picks for the chart's width.
 */
object OutlookChart {

    /** The outlook of the forecast's subject string, as of [today]. */
    class Data(val outlook: OutlookCurve.Outlook?, val today: LocalDate) {
        /** There is a curve to draw against a positive reference. */
        val available: Boolean get() = outlook?.curve != null && outlook.reference > 0
    }

    /** Forecasts the visit against its history and takes the outlook of its subject string. */
    fun data(
        visit: Visit,
        history: List<Visit>,
        today: LocalDate = LocalDate.now(),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ) = Data(OutlookCurve.of(BatteryForecast.forVisit(visit, history, today, profile)), today)

    /** Share of the text width the chart takes; its reading fills the rest of the row. */
    private const val SHARE = 0.62

    /** The chart's width in EMU for a text column [textEmu] wide. */
    fun widthFor(textEmu: Long): Long = (textEmu * SHARE).toLong()

    /** The chart's height in EMU for [width]: five eighths of it. */
    fun heightFor(width: Long): Long = width * 5 / 8

    private const val EMU_PER_PT = 12700.0

    /** Room around the plot, in points: the value labels on the left, the legend on top, dates below. */
    private const val LEFT_PT = 34.0
    private const val RIGHT_PT = 10.0
    private const val TOP_PT = 24.0
    private const val BOTTOM_PT = 20.0

    /** Epoch day of spreadsheet serial 0 in the 1900 date system. */
    private const val EPOCH_1900 = -25569L

    private fun serial(d: LocalDate): Double = (d.toEpochDay() - EPOCH_1900).toDouble()

    private fun num(d: Double) = XlsxWriter.num(d)

    /**
     * The chart part for [data], laid out for a drawing [width] by [height] EMU. Only for data
     * that is [Data.available].
     */
    fun render(data: Data, width: Long, height: Long): String {
        val o = requireNotNull(data.outlook) { "No outlook to draw" }
        val from = o.first.minusMonths(1)
        val to = o.plotEnd ?: o.last.plusMonths(OutlookCurve.RUN_ON_MONTHS)
        val widthPt = width / EMU_PER_PT
        val heightPt = height / EMU_PER_PT
        val plotWidth = widthPt - LEFT_PT - RIGHT_PT
        // Labels at 7 pt average about 3.9 pt a character.
        val ticks = OutlookAxis.ticks(from, to, plotWidth, { it.length * 3.9 }, gap = 8.0)

        val series = StringBuilder()
        val hidden = mutableListOf<Int>()
        var idx = 0
        fun ser(name: String, points: List<Pair<LocalDate, Double>>, look: String, labels: String = "", legend: Boolean = true) {
            if (!legend) hidden += idx
            series.append("<c:ser><c:idx val=\"$idx\"/><c:order val=\"$idx\"/><c:tx><c:v>${Xml.escape(name)}</c:v></c:tx>")
                .append(look).append(labels)
                .append("<c:xVal>").append(numLit(points.map { serial(it.first) })).append("</c:xVal>")
                .append("<c:yVal>").append(numLit(points.map { it.second })).append("</c:yVal>")
                .append("<c:smooth val=\"0\"/></c:ser>")
            idx++
        }

        ser("Readings", o.points.map { it.date to it.max }, NO_LINE + marker("1F4E79", 6))
        o.curve?.let {
            ser("Fitted", o.sample(o.first, o.last), line("1F4E79", 19050) + NO_MARKER)
            o.plotEnd?.let { end -> ser("Outlook", o.sample(o.last, end), line("1F4E79", 19050, "sysDot") + NO_MARKER) }
        }
        ser("Warning", listOf(from to o.warning, to to o.warning), line("FFC000", 22225) + NO_MARKER)
        ser("Replace", listOf(from to o.replace, to to o.replace), line("FF0000", 22225) + NO_MARKER)
        OutlookAxis.crossings(o).forEach { c ->
            ser("Warning line ${c.quarter}", listOf(c.date to c.value), NO_LINE + marker("FFC000", 7))
        }
        // The date labels: points on the bottom of the plot that show their label under them.
        if (ticks.isNotEmpty()) {
            val labels = buildString {
                append("<c:dLbls>")
                ticks.forEachIndexed { i, t ->
                    append("<c:dLbl><c:idx val=\"$i\"/><c:tx><c:rich><a:bodyPr/><a:lstStyle/><a:p><a:r><a:t>")
                    append(Xml.escape(t.label))
                    append("</a:t></a:r></a:p></c:rich></c:tx><c:dLblPos val=\"b\"/>$SHOW_VAL</c:dLbl>")
                }
                append("<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr>$TEXT_7PT<c:dLblPos val=\"b\"/>$SHOW_VAL</c:dLbls>")
            }
            ser("Dates", ticks.map { it.date to o.yLow }, NO_LINE + NO_MARKER, labels, legend = false)
        }

        val layout = "<c:layout><c:manualLayout><c:layoutTarget val=\"inner\"/><c:xMode val=\"edge\"/><c:yMode val=\"edge\"/>" +
            "<c:x val=\"${num(LEFT_PT / widthPt)}\"/><c:y val=\"${num(TOP_PT / heightPt)}\"/>" +
            "<c:w val=\"${num(plotWidth / widthPt)}\"/><c:h val=\"${num((heightPt - TOP_PT - BOTTOM_PT) / heightPt)}\"/>" +
            "</c:manualLayout></c:layout>"
        val axes = "<c:valAx><c:axId val=\"601\"/><c:scaling><c:orientation val=\"minMax\"/>" +
            "<c:max val=\"${num(serial(to))}\"/><c:min val=\"${num(serial(from))}\"/></c:scaling><c:delete val=\"0\"/>" +
            "<c:axPos val=\"b\"/><c:numFmt formatCode=\"General\" sourceLinked=\"0\"/><c:majorTickMark val=\"none\"/>" +
            "<c:minorTickMark val=\"none\"/><c:tickLblPos val=\"none\"/>$AXIS_LINE<c:crossAx val=\"602\"/>" +
            "<c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/></c:valAx>" +
            "<c:valAx><c:axId val=\"602\"/><c:scaling><c:orientation val=\"minMax\"/><c:max val=\"${num(o.yHigh)}\"/>" +
            "<c:min val=\"${num(o.yLow)}\"/></c:scaling><c:delete val=\"0\"/><c:axPos val=\"l\"/>$GRID" +
            "<c:numFmt formatCode=\"0.0\" sourceLinked=\"0\"/><c:majorTickMark val=\"out\"/><c:minorTickMark val=\"none\"/>" +
            "<c:tickLblPos val=\"nextTo\"/>$AXIS_LINE$TEXT_7PT<c:crossAx val=\"601\"/><c:crosses val=\"autoZero\"/>" +
            "<c:crossBetween val=\"midCat\"/><c:majorUnit val=\"${num(o.yStep)}\"/></c:valAx>"
        val legend = "<c:legend><c:legendPos val=\"t\"/>" +
            hidden.joinToString("") { "<c:legendEntry><c:idx val=\"$it\"/><c:delete val=\"1\"/></c:legendEntry>" } +
            "<c:overlay val=\"0\"/>$TEXT_7PT</c:legend>"
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
            "<c:chartSpace xmlns:c=\"$CHART\" xmlns:a=\"$DRAWING\" xmlns:r=\"$RELS\"><c:date1904 val=\"0\"/>" +
            "<c:lang val=\"en-US\"/><c:roundedCorners val=\"0\"/><c:chart><c:autoTitleDeleted val=\"1\"/><c:plotArea>" +
            layout + "<c:scatterChart><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/>" + series +
            "<c:axId val=\"601\"/><c:axId val=\"602\"/></c:scatterChart>" + axes +
            "<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr></c:plotArea>" + legend +
            "<c:plotVisOnly val=\"1\"/><c:dispBlanksAs val=\"gap\"/></c:chart>" +
            "<c:spPr><a:solidFill><a:srgbClr val=\"FFFFFF\"/></a:solidFill><a:ln><a:noFill/></a:ln></c:spPr>" +
            "<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"700\"><a:latin typeface=\"Arial\"/></a:defRPr></a:pPr>" +
            "<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr></c:chartSpace>"
    }

    /**
     * The outlook as a borderless one-row table [textTwips] wide: the chart of relationship [rid]
     * on the left, the string's heading and the outlook's caption on the right.
     */
    fun wordRow(data: Data, rid: String, textTwips: Long): String {
        val o = requireNotNull(data.outlook) { "No outlook to draw" }
        val cx = widthFor(textTwips * 635)
        val cy = heightFor(cx)
        val chartTw = cx / 635
        val textTw = textTwips - chartTw
        fun cell(w: Long, body: String) =
            "<w:tc><w:tcPr><w:tcW w:w=\"$w\" w:type=\"dxa\"/><w:vAlign w:val=\"center\"/></w:tcPr>$body</w:tc>"
        val chart = "<w:p><w:r><w:drawing><wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">" +
            "<wp:extent cx=\"$cx\" cy=\"$cy\"/><wp:docPr id=\"1980\" name=\"Chart Battery Outlook\"/><wp:cNvGraphicFramePr/>" +
            "<a:graphic xmlns:a=\"$DRAWING\"><a:graphicData uri=\"$CHART\"><c:chart xmlns:c=\"$CHART\" r:id=\"$rid\"/>" +
            "</a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>"
        val text = "<w:p><w:pPr><w:spacing w:after=\"60\"/></w:pPr><w:r><w:rPr><w:b/><w:sz w:val=\"20\"/></w:rPr>" +
            "<w:t xml:space=\"preserve\">${Xml.escape("Battery outlook, String ${o.label}")}</w:t></w:r></w:p>" +
            "<w:p><w:r><w:rPr><w:sz w:val=\"17\"/></w:rPr><w:t xml:space=\"preserve\">${Xml.wordText(o.caption.trim())}</w:t></w:r></w:p>"
        return "<w:tbl><w:tblPr><w:tblW w:w=\"$textTwips\" w:type=\"dxa\"/><w:tblLayout w:type=\"fixed\"/>" +
            "<w:tblCellMar><w:left w:w=\"0\" w:type=\"dxa\"/><w:right w:w=\"115\" w:type=\"dxa\"/></w:tblCellMar></w:tblPr>" +
            "<w:tblGrid><w:gridCol w:w=\"$chartTw\"/><w:gridCol w:w=\"$textTw\"/></w:tblGrid>" +
            "<w:tr>${cell(chartTw, chart)}${cell(textTw, text)}</w:tr></w:tbl>"
    }

    private fun numLit(values: List<Double>): String = buildString {
        append("<c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"${values.size}\"/>")
        values.forEachIndexed { i, v -> append("<c:pt idx=\"$i\"><c:v>${num(v)}</c:v></c:pt>") }
        append("</c:numLit>")
    }

    /** A line [widthEmu] wide in [colour], solid or with the preset [dash]. */
    private fun line(colour: String, widthEmu: Int, dash: String = "solid") =
        "<c:spPr><a:ln w=\"$widthEmu\" cap=\"rnd\"><a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill>" +
            "<a:prstDash val=\"$dash\"/><a:round/></a:ln></c:spPr>"

    private fun marker(colour: String, size: Int) =
        "<c:marker><c:symbol val=\"circle\"/><c:size val=\"$size\"/><c:spPr><a:solidFill><a:srgbClr val=\"$colour\"/>" +
            "</a:solidFill><a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"FFFFFF\"/></a:solidFill></a:ln></c:spPr></c:marker>"

    private const val NO_LINE = "<c:spPr><a:ln><a:noFill/></a:ln></c:spPr>"
    private const val NO_MARKER = "<c:marker><c:symbol val=\"none\"/></c:marker>"
    private const val SHOW_VAL = "<c:showLegendKey val=\"0\"/><c:showVal val=\"1\"/><c:showCatName val=\"0\"/>" +
        "<c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/>"
    private const val TEXT_7PT = "<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"700\" b=\"0\"/></a:pPr>" +
        "<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>"
    private const val AXIS_LINE = "<c:spPr><a:ln w=\"9525\"><a:solidFill><a:srgbClr val=\"808080\"/></a:solidFill></a:ln></c:spPr>"
    private const val GRID = "<c:majorGridlines><c:spPr><a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"D9D9D9\"/>" +
        "</a:solidFill></a:ln></c:spPr></c:majorGridlines>"
    private const val CHART = "http://schemas.openxmlformats.org/drawingml/2006/chart"
    private const val DRAWING = "http://schemas.openxmlformats.org/drawingml/2006/main"
    private const val RELS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
}
