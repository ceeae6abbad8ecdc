/*
 * Turns a battery forecast into spreadsheet chart XML and a written caption. A `Data` wraps the
 * forecast and derives the test dates, the reference and the outlook curve. `render` sends the
 * column style to `renderColumns` and every other style to `renderScatter`. Each renderer computes
 * its axis ranges first, then appends series through a shared running index and wraps the plot
 * with `chartSpace`. That index sets each series' `c:idx`, its name cell and its data column, so
 * it must rise by one per series in the order they are appended.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

/**
 * The battery impedance trend as spreadsheet chart XML: a scatter chart with
 * dates on a time axis, or one column per string at each test, with the
 * warning and replace lines on every chart and a written reading beneath.
 */
object TrendChart {

    private const val AXIS_LINE = "<c:spPr><a:ln w=\"9525\"><a:solidFill><a:srgbClr val=\"808080\"/></a:solidFill></a:ln></c:spPr>"

    /** Epoch day of spreadsheet serial 0 in the 1900 date system. */
    private const val EPOCH_1900 = -25569L
    /**
     * Major gridlines 6350 EMU (0.5 pt) wide, in light grey.
     */
    private const val GRID = "<c:majorGridlines><c:spPr><a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"D9D9D9\"/></a:solidFill></a:ln></c:spPr></c:majorGridlines>"
    /**
     * Used by every series drawn as a bare line, such as the limits, curves, projection and date
     * markers.
     */
    private const val NO_MARKER = "<c:marker><c:symbol val=\"none\"/></c:marker>"

    /**
     * String `i` in sorted label order takes colour `i % 6`, so a seventh string repeats the first
     * colour.
     */
    private val stringColours = listOf("1F4E79", "00B050", "ED7D31", "7030A0", "C00000", "0097A7")
    /**
     * Category labels on the column chart, e.g. 2024-03-05 becomes "Mar 24".
     */
    private val month = DateTimeFormatter.ofPattern("MMM yy", Locale.US)

    /**
     * Holds the inputs for one chart. Every derived value except `outlook` is a getter, so it is
     * recomputed from `forecast.points` on each access.
     */
    class Data(
        val forecast: BatteryForecast.Forecast,
        val today: LocalDate,
        val style: Style = Style.LINES,
        val heading: String = "Battery History",
        /** Expected service life in years. */
        val serviceLifeYears: Double = forecast.serviceLifeYears,
    ) {
        val points get() = forecast.points
        // Distinct test dates, oldest first. `first()` on this list throws when there are no
        // points.
        val tests get() = points.map { it.date }.distinct().sorted()
        // The reference comes from the latest-dated point; with no points it is 0.0.
        val reference get() = points.maxByOrNull { it.date }?.reference ?: 0.0
        // True only with at least two test dates and a positive reference. The renderers call
        // `tests.first()` and divide by references, so they rely on this holding.
        val available get() = tests.size >= 2 && reference > 0
        val worstTrend get() = forecast.worstTrend

        /** The outlook curve for the whole forecast, computed once. */
        val outlook by lazy { OutlookCurve.of(forecast) }

        // Builds the caption in a fixed order: a style-specific head, the install date, one note
        // per battery to replace now (except on the spread style), the outlook's own text, and the
        // end of service life.
        fun caption(): String {
            // The count and start month come from the distinct test dates, not from the number of
            // points.
            val since = String.format(Locale.US, "at each of %d tests since %s",
                tests.size, tests.first().format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)))
            // The limits are 125% and 150% of the reference, e.g. a 4.00 reference gives "Warning
            // 5.00mΩ, replacement 6.00mΩ."
            val limits = String.format(Locale.US, "Warning %.2fmΩ, replacement %.2fmΩ.", reference * 1.25, reference * 1.50)
            // LINES and COLUMNS share the fallback head.
            val head = when (style) {
                Style.SPREAD -> "String average $since, with the range from the lowest to the highest battery. $limits"
                Style.MINIMAL -> "Highest battery on the unit $since. $limits"
                Style.PERCENT -> "Highest battery per string as a percentage of the reference $since. Warning 125%, replacement 150%."
                else -> "Highest battery per string $since. $limits"
            }
            val sb = StringBuilder(head)
            // With no install date this sentence is omitted.
            forecast.installed?.let {
                sb.append(" Batteries installed ${it.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US))}.")
            }
            // A battery to be replaced now is left off the line; say so.
            if (style != Style.SPREAD) {
                // A positive battery number is named; otherwise the note speaks of the failed
                // battery in that string.
                for (r in forecast.replaceNow) {
                    sb.append(
                        if (r.battery > 0) " String ${r.label} battery ${r.battery}, to be replaced now, is left off the line."
                        else " The failed battery in String ${r.label}, to be replaced now, is left off the line."
                    )
                }
            }
            // The outlook's own reading, named by string when there are several.
            outlook?.takeIf { it.points.size >= 2 }?.let { ol ->
                val who = if (points.map { it.label }.distinct().size > 1) "String ${ol.label}: " else ""
                // The column chart draws no outlook series, so the curve's caption is reworded to
                // point at the outlook curve.
                val text = if (style == Style.COLUMNS)
                    ol.caption.replace("on this curve", "on the outlook curve")
                else ol.caption
                // `who` stays empty when all points share one label.
                sb.append(" $who$text")
            }
            // The end of service life is only mentioned where the chart may draw it.
            forecast.ageBasedEnd?.takeIf { style != Style.MINIMAL && style != Style.COLUMNS }?.let { e ->
                sb.append(" Grey dashed: end of the ${BatteryForecast.lifeWord(serviceLifeYears)} service life" +
                    (if (forecast.heatFactor < 1.0) ", shortened for heat" else "") +
                    " (${e.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US))}).")
            }
            return sb.toString()
        }
    }

    /** The chart styles on offer. */
    enum class Style(val key: String, val label: String, val blurb: String) {
        /**
         * The default style; `key` is what `parse` matches.
         */
        LINES("lines", "Lines per string",
            "the highest battery in each string at every test, string average dashed, projection dotted, service life marked"),
        PERCENT("percent", "Percent of reference",
            "the highest battery as a percentage of that test's reference, so 125% and 150% are the warning and replacement lines whatever the reference"),
        COLUMNS("columns", "Columns per test",
            "one column per string at each test, coloured like the string charts when over a line"),
        SPREAD("spread", "Average with spread",
            "the string average with a whisker from the lowest to the highest battery at each test"),
        MINIMAL("minimal", "Worst battery only",
            "one line for the highest battery on the unit, the two lines and the projection, nothing else"),
        ;

        companion object {
            /**
             * Trims and ignores case, so " Percent " gives PERCENT. Null, blank or unknown input
             * falls back to LINES.
             */
            fun parse(s: String?) = entries.firstOrNull { it.key.equals(s?.trim(), ignoreCase = true) } ?: LINES
        }
    }

    /**
     * Forecasts the visit against its history and wraps the result for the chart.
     */
    fun data(
        visit: Visit,
        history: List<Visit>,
        today: LocalDate = LocalDate.now(),
        style: Style = Style.LINES,
        heading: String = "Battery History",
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ) = Data(BatteryForecast.forVisit(visit, history, today, profile), today, style, heading, profile.serviceLifeYears)

    /** Spreadsheet date serial of [d]. */
    private fun serial(d: LocalDate): Long = d.toEpochDay() - EPOCH_1900

    private fun num(d: Double): String = XlsxWriter.num(d)

    /**
     * The column style has its own bar-and-line layout; every other style is a scatter chart.
     */
    fun render(data: Data): String = if (data.style == Style.COLUMNS) renderColumns(data) else renderScatter(data)

    /**
     * Widths are in EMU. Alpha is in thousandths of a percent, so 85000 is 85% opaque; a null
     * alpha leaves the element out. Dashes take DrawingML preset names.
     */
    private fun line(colour: String, widthEmu: Int, dash: String = "solid", alpha: Int? = null): String {
        val a = alpha?.let { "<a:alpha val=\"$it\"/>" } ?: ""
        return "<c:spPr><a:ln w=\"$widthEmu\" cap=\"rnd\"><a:solidFill><a:srgbClr val=\"$colour\">$a</a:srgbClr></a:solidFill>" +
            "<a:prstDash val=\"$dash\"/><a:round/></a:ln></c:spPr>"
    }

    /**
     * A filled circle with a thin white rim, 5 points by default.
     */
    private fun marker(colour: String, size: Int = 5): String =
        "<c:marker><c:symbol val=\"circle\"/><c:size val=\"$size\"/><c:spPr><a:solidFill><a:srgbClr val=\"$colour\"/></a:solidFill>" +
            "<a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"FFFFFF\"/></a:solidFill></a:ln></c:spPr></c:marker>"

    /**
     * Shows each point's value at 6 pt, in the given number format. The position is "t" (above)
     * for scatter points and "outEnd" for columns.
     */
    private fun valueLabels(format: String, pos: String = "t"): String =
        "<c:dLbls><c:numFmt formatCode=\"${Xml.escape(format)}\" sourceLinked=\"0\"/><c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr>" +
            "<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"600\" b=\"0\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>" +
            "<c:dLblPos val=\"$pos\"/><c:showLegendKey val=\"0\"/><c:showVal val=\"1\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/>" +
            "<c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>"

    /**
     * Writes a cell reference with cached values. `ptCount` equals the list size and point indices
     * start at 0, so the cache and the reference must cover the same length.
     */
    private fun numCache(ref: String, values: List<Double>, format: String = "General"): String = buildString {
        append("<c:numRef><c:f>$ref</c:f><c:numCache><c:formatCode>${Xml.escape(format)}</c:formatCode><c:ptCount val=\"${values.size}\"/>")
        values.forEachIndexed { i, v -> append("<c:pt idx=\"$i\"><c:v>${num(v)}</c:v></c:pt>") }
        append("</c:numCache></c:numRef>")
    }

    /** Series index, order and name; the name cell is the sheet column after column A. */
    private fun serName(idx: Int, name: String): String =
        "<c:idx val=\"$idx\"/><c:order val=\"$idx\"/><c:tx><c:strRef><c:f>Sheet1!\$${'A' + idx + 1}\$1</c:f>" +
            "<c:strCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>${Xml.escape(name)}</c:v></c:pt></c:strCache></c:strRef></c:tx>"

    /**
     * Hidden legend entries are given by series index; those series are still drawn.
     */
    private fun chartSpace(title: String, plotArea: String, legendEntriesDeleted: List<Int>, legend: Boolean = true): String {
        val entries = legendEntriesDeleted.joinToString("") {
            "<c:legendEntry><c:idx val=\"$it\"/><c:delete val=\"1\"/></c:legendEntry>"
        }
        // The legend sits at the top and does not overlay the plot.
        val legendXml = if (legend)
            "<c:legend><c:legendPos val=\"t\"/>" + entries +
                "<c:overlay val=\"0\"/><c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"700\" baseline=\"0\"/></a:pPr>" +
                "<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr></c:legend>"
        else ""
        // `date1904` is 0, which matches the 1900 serials from `serial`. Blanks are shown as gaps.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
            """<c:chartSpace xmlns:c="http://schemas.openxmlformats.org/drawingml/2006/chart" xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships"><c:date1904 val="0"/><c:lang val="en-US"/><c:roundedCorners val="0"/><c:chart><c:title><c:tx><c:rich><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz="1197" b="0" i="0" baseline="0"/></a:pPr><a:r><a:rPr lang="en-US" sz="1197" b="0" i="0" baseline="0"/><a:t>""" +
            Xml.escape(title) +
            """</a:t></a:r></a:p></c:rich></c:tx><c:overlay val="0"/></c:title><c:autoTitleDeleted val="0"/><c:plotArea><c:layout/>""" +
            plotArea + """<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr></c:plotArea>""" + legendXml +
            """<c:plotVisOnly val="1"/><c:dispBlanksAs val="gap"/></c:chart><c:spPr><a:solidFill><a:srgbClr val="FFFFFF"/></a:solidFill><a:ln><a:noFill/></a:ln></c:spPr><c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz="800" b="1" i="0" u="none" strike="noStrike" baseline="0"><a:solidFill><a:srgbClr val="000000"/></a:solidFill><a:latin typeface="Arial"/><a:ea typeface="Arial"/><a:cs typeface="Arial"/></a:defRPr></a:pPr><a:endParaRPr lang="en-US"/></a:p></c:txPr></c:chartSpace>"""
    }

    /**
     * Tick labels in 7 pt; `rot` is passed straight to `bodyPr`.
     */
    private fun axisText(rot: Int = 0): String =
        "<c:txPr><a:bodyPr rot=\"$rot\" vert=\"horz\"/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"700\" b=\"0\"/></a:pPr>" +
            "<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>"

    /**
     * Rotated by -5400000 sixty-thousandths of a degree, which is -90°, so it reads upward.
     */
    private fun yAxisTitle(text: String): String =
        "<c:title><c:tx><c:rich><a:bodyPr rot=\"-5400000\" vert=\"horz\"/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"800\" b=\"0\"/></a:pPr>" +
            "<a:r><a:rPr lang=\"en-US\" sz=\"800\" b=\"0\"/><a:t>${Xml.escape(text)}</a:t></a:r></a:p></c:rich></c:tx><c:overlay val=\"0\"/></c:title>"

    /**
     * The axis bounds (`start`, `end`, `yMin`, `yMax`) are computed before any series, because
     * `curve` clips against `yMax` and the limit, today and service-life lines span those bounds.
     */
    private fun renderScatter(data: Data): String {
        val pts = data.points
        val style = data.style
        val reference = data.reference
        val percent = style == Style.PERCENT
        // On the percent chart each value is a percentage of its own test's reference.
        fun plotY(v: Double, pointRef: Double): Double = if (percent) v / pointRef * 100.0 else v
        // On the percent chart the limits are fixed at 125 and 150. Otherwise they scale with the
        // reference, e.g. 4.0 gives 5.0 and 6.0.
        val warning = if (percent) 125.0 else reference * 1.25
        val replace = if (percent) 150.0 else reference * 1.50

        // X axis: from January of the install (or first test) year to the January
        // after the latest end, capped eight years past the last test's year.
        val tests = data.tests
        // Both come from the sorted test dates and throw if there are none.
        val first = tests.first()
        val last = tests.last()
        val outlookNow = data.outlook
        // Without an outlook, the projection end defaults to one year after the last test.
        val projEnd = outlookNow?.projectionEnd ?: last.plusYears(1)
        // The service-life end only widens the axis for the lines, percent and spread styles; the
        // minimal style ignores it.
        val ageEnd = data.forecast.ageBasedEnd?.takeIf {
            style == Style.LINES || style == Style.PERCENT || style == Style.SPREAD
        }
        val start = LocalDate.of((data.forecast.installed ?: first).year, 1, 1)
        // Worked example: last test Jun 2024, projection Mar 2031, service-life end May 2035. The
        // latest is 2035, capped at 2024+8 = 2032, plus one, so the axis ends 1 Jan 2033.
        val end = LocalDate.of(
            minOf(maxOf(projEnd, ageEnd ?: first, last.plusYears(1)).year, last.year + 8) + 1,
            1, 1,
        )
        // The spread style sizes the axis by each point's max and min; the other styles use
        // `trendMax` only.
        val shown = pts.flatMap { p ->
            if (style == Style.SPREAD)
                listOf(plotY(p.max, p.reference), plotY(p.min, p.reference))
            else
                // The highest battery, not the average, sets how tall the axis reaches.
                listOf(plotY(p.trendMax, p.reference))
        }
        // The y axis is rounded to 10 points on the percent chart and to 0.5 mΩ otherwise.
        val step = if (percent) 10.0 else 0.5
        // 80% of the lowest value, floored to the step and never below zero, e.g. 4.2 → 3.36 →
        // 3.0. This throws if there are no points.
        val yMin = maxOf(0.0, (shown.min() * 0.8 / step).let { kotlin.math.floor(it) } * step)
        // 110% of the higher of the replace line and the tallest value, rounded up to the step,
        // e.g. max(6.0, 5.3) × 1.1 = 6.6 → 7.0.
        val yMax = (kotlin.math.ceil(max(replace, shown.max()) * 1.10 / step)) * step

        // Samples the outlook between two dates; past the top of the plot the
        // line is closed at the edge and sampling stops.
        fun curve(ol: OutlookCurve.Outlook, from: LocalDate, to: LocalDate): Pair<List<Double>, List<Double>> {
            // Converts the outlook samples to serial x and plotted y, keeping points until one
            // rises past `yMax`.
            val xs = mutableListOf<Double>()
            val ys = mutableListOf<Double>()
            for ((d, v) in ol.sample(from, to, 40)) {
                val y = plotY(v, ol.reference)
                val x = serial(d).toDouble()
                when {
                    // Samples at or below the top of the plot are kept as they are.
                    !(y > yMax) -> { xs.add(x); ys.add(y) }
                    ys.isNotEmpty() -> {
                        // Interpolates x where the segment meets `yMax`, e.g. (100, 6.6) to (130,
                        // 7.6) with a top of 7.0 gives x = 100 + 30 × 0.4 / 1.0 = 112.
                        xs.add(xs.last() + (x - xs.last()) * (yMax - ys.last()) / (y - ys.last()))
                        ys.add(yMax)
                        // Sampling stops at the first crossing, so a curve that later falls back
                        // is not drawn again.
                        break
                    }
                    else -> break
                }
            }
            // Returned as a pair of lists of equal length.
            return xs to ys
        }

        // The percent format appends a literal "%" without scaling, so 112 shows as "112%".
        val valFmt = if (percent) "0\"%\"" else "0.00"
        // `series`, `idx` and `deleted` are shared by every `ser` call below, so the order of
        // those calls fixes each series' index.
        val series = StringBuilder()
        // Next series index; starts at 0 and is raised by `ser`.
        var idx = 0
        // Indices of series hidden from the legend, passed to `chartSpace`.
        val deleted = mutableListOf<Int>()
        // Appends one scatter series. x always points at column A. The name and y values use the
        // column after A plus `idx`, e.g. idx 0 → B1 and B2:B(n+1), idx 2 → D.
        fun ser(
            name: String, xs: List<Double>, ys: List<Double>,
            spPr: String, marker: String, labels: Boolean = false,
            errBars: String = "", legend: Boolean = true,
        ) {
            // Recorded before `idx` is raised, so it names this series.
            if (!legend) deleted.add(idx)
            series.append("<c:ser>").append(serName(idx, name)).append(spPr).append(marker)
            if (labels) series.append(valueLabels(valFmt))
            series.append(errBars)
            series.append("<c:xVal>")
                .append(numCache("Sheet1!\$A\$2:\$A\$${xs.size + 1}", xs))
                .append("</c:xVal>")
            series.append("<c:yVal>")
                .append(numCache(
                    "Sheet1!\$${'A' + idx + 1}\$2:\$${'A' + idx + 1}\$${ys.size + 1}",
                    ys, valFmt))
                .append("</c:yVal><c:smooth val=\"0\"/></c:ser>")
            // Raising `idx` here keeps indices contiguous and unique.
            idx++
        }
        // Labels are sorted so that colours and series order do not depend on point order.
        val strings = pts.map { it.label }.distinct().sorted()
        // With one string the names drop the string label and value labels are shown.
        val single = strings.size == 1
        // Draws no connecting line, so only the markers appear.
        val none = "<c:spPr><a:ln><a:noFill/></a:ln></c:spPr>"

        // Per-style data series come first, then the shared limit lines, projection, service-life
        // line and today line.
        when (style) {
            // Each test date comes from `pts`, so the per-date filter is never empty and the `!!`
            // holds.
            Style.MINIMAL -> {
                // One series: the highest battery at each test, with value labels.
                val worst = tests.map { d ->
                    pts.filter { it.date == d }.maxByOrNull { plotY(it.trendMax, it.reference) }!!
                }
                // Value labels appear on this series.
                ser("Highest battery",
                    worst.map { serial(it.date).toDouble() },
                    worst.map { plotY(it.trendMax, it.reference) },
                    none, marker("1F4E79", 6), labels = true)
                // The curve is drawn only when the outlook has one; it is hidden from the legend.
                outlookNow?.takeIf { it.curve != null }?.let { ol ->
                    val (xs, ys) = curve(ol, ol.first, ol.last)
                    ser("Highest battery, curve", xs, ys,
                        line("1F4E79", 22225), NO_MARKER, legend = false)
                }
            }
            // One average series per string, each with its own range whisker.
            Style.SPREAD -> {
                strings.forEachIndexed { i, label ->
                    val sp = pts.filter { it.label == label }.sortedBy { it.date }
                    // The whisker lengths are distances from the average, e.g. avg 4.5, min 4.1,
                    // max 5.2 gives plus 0.7 and minus 0.4. Every string's whiskers reference
                    // columns Y and Z.
                    val c = stringColours[i % stringColours.size]
                    // A faint whisker for the range, a solid line for the average.
                    val eb = "<c:errBars><c:errDir val=\"y\"/><c:errBarType val=\"both\"/>" +
                        "<c:errValType val=\"cust\"/><c:noEndCap val=\"0\"/>" +
                        "<c:plus>${numCache("Sheet1!\$Y\$2:\$Y\$${sp.size + 1}",
                            sp.map { plotY(it.max, it.reference) - plotY(it.avg, it.reference) })}</c:plus>" +
                        "<c:minus>${numCache("Sheet1!\$Z\$2:\$Z\$${sp.size + 1}",
                            sp.map { plotY(it.avg, it.reference) - plotY(it.min, it.reference) })}</c:minus>" +
                        "<c:spPr><a:ln w=\"12700\"><a:solidFill><a:srgbClr val=\"$c\"><a:alpha val=\"70000\"/></a:srgbClr></a:solidFill></a:ln></c:spPr></c:errBars>"
                    // The whisker is drawn at 70% alpha, so it sits behind the solid average line.
                    ser(if (single) "String average (whisker: lowest to highest battery)"
                        else "String $label average",
                        sp.map { serial(it.date).toDouble() }, sp.map { plotY(it.avg, it.reference) },
                        line(c, 19050), marker(c), labels = single, errBars = eb)
                }
            }
            else -> {
                // Lines and percent: marker-only highest-battery points per string, each followed
                // by that string's clipped outlook curve.
                strings.forEachIndexed { i, label ->
                    val sp = pts.filter { it.label == label }.sortedBy { it.date }
                    val c = stringColours[i % stringColours.size]
                    // The markers have no line (`none`), so only the curve joins them.
                    ser(if (single) "Highest battery" else "String $label highest battery",
                        sp.map { serial(it.date).toDouble() }, sp.map { plotY(it.trendMax, it.reference) },
                        none, marker(c), labels = single)
                    // Each string gets its own outlook curve.
                    OutlookCurve.of(data.forecast, label)?.takeIf { it.curve != null }?.let { ol ->
                        val (xs, ys) = curve(ol, ol.first, ol.last)
                        // The per-string curve is hidden from the legend, so each string appears
                        // there once.
                        ser(if (single) "Highest battery, curve" else "String $label curve", xs, ys,
                            line(c, 19050), NO_MARKER, legend = false)
                    }
                }
                // The average across strings at each test, grey and dashed.
                val avg = tests.map { d -> d to pts.filter { it.date == d }.map { plotY(it.avg, it.reference) }.average() }
                // Each test's value is the plain mean of the string averages present at that date,
                // not weighted by battery count.
                ser(if (single) "String average" else "Average of all strings",
                    avg.map { serial(it.first).toDouble() }, avg.map { it.second },
                    line("7F7F7F", 12700, dash = "sysDash"), NO_MARKER)
            }
        }

        // The limit lines run flat across the whole x axis.
        val xs = listOf(serial(start).toDouble(), serial(end).toDouble())
        // On the percent chart, a grey reference line at 100%.
        if (percent) ser("Reference", xs, listOf(100.0, 100.0), line("7F7F7F", 12700), NO_MARKER)
        // Both limit lines are 28575 EMU (2.25 pt) wide at 85% alpha.
        ser("Warning", xs, listOf(warning, warning), line("FFC000", 28575, alpha = 85000), NO_MARKER)
        // Appended after the warning line, so it takes the next index.
        ser("Replace", xs, listOf(replace, replace), line("FF0000", 28575, alpha = 85000), NO_MARKER)

        // The dotted projection of the outlook, and where it reaches the replace line.
        val cross = outlookNow?.crossing
        // The projection is drawn only when the outlook has a dotted end and a curve.
        val dotted = outlookNow?.dottedTo
        if (outlookNow != null && dotted != null && outlookNow.curve != null) {
            // The projection runs from the last outlook date to `dotted`, clipped at `yMax` like
            // the solid curve.
            val (cx, cy) = curve(outlookNow, outlookNow.last, dotted)
            // With several strings, the name says whose outlook is projected.
            ser(if (single) "Projected" else "Projected (String ${outlookNow.label})",
                cx, cy, line("404040", 19050, dash = "sysDot"), NO_MARKER)
            // The crossing is named by its quarter.
            cross?.let { x ->
                ser("Reaches the replace line ${OutlookCurve.quarter(x)}",
                    listOf(serial(x).toDouble()), listOf(replace), none,
                    marker("FF0000", 7))
            }
        }

        // The end of service life, when it falls inside the axis.
        ageEnd?.takeIf { it.isAfter(start) && it.isBefore(end) }?.let { d ->
            ser("End of service life",
                listOf(serial(d).toDouble(), serial(d).toDouble()),
                listOf(yMin, yMax),
                line("7F7F7F", 12700, dash = "dash"), NO_MARKER)
        }

        // Today, on every style but the minimal one; kept out of the legend.
        if (style != Style.MINIMAL) {
            // A vertical line from `yMin` to `yMax` at today's serial, left out of the legend.
            ser("Today",
                listOf(serial(data.today).toDouble(), serial(data.today).toDouble()),
                listOf(yMin, yMax),
                line("BFBFBF", 9525, dash = "sysDash"), NO_MARKER, legend = false)
        }

        // Year ticks: every year, or every two years on long spans.
        val (axisMin, year) = yearAxis(start, end)

        // Both axes are value axes because x holds date serials; the `yyyy` format turns them into
        // year labels. Axis ids 501 and 502 tie the series to the axes and each axis to the other.
        val plot = "<c:scatterChart><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/>" +
            series +
            "<c:dLbls><c:showLegendKey val=\"0\"/><c:showVal val=\"0\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>" +
            """<c:axId val="501"/><c:axId val="502"/></c:scatterChart>""" +
            """<c:valAx><c:axId val="501"/><c:scaling><c:orientation val="minMax"/><c:max val="${serial(end)}"/><c:min val="${num(axisMin)}"/></c:scaling><c:delete val="0"/><c:axPos val="b"/><c:numFmt formatCode="yyyy" sourceLinked="0"/><c:majorTickMark val="out"/><c:minorTickMark val="none"/><c:tickLblPos val="low"/>${AXIS_LINE}${axisText()}<c:crossAx val="502"/><c:crosses val="autoZero"/><c:crossBetween val="midCat"/><c:majorUnit val="${num(year)}"/></c:valAx>""" +
            """<c:valAx><c:axId val="502"/><c:scaling><c:orientation val="minMax"/><c:max val="${num(yMax)}"/><c:min val="${num(yMin)}"/></c:scaling><c:delete val="0"/><c:axPos val="l"/>${GRID}${yAxisTitle(if (percent) "Percent of reference" else "Impedance (mΩ)")}<c:numFmt formatCode="${Xml.escape(valFmt)}" sourceLinked="0"/><c:majorTickMark val="out"/><c:minorTickMark val="none"/><c:tickLblPos val="nextTo"/>${AXIS_LINE}${axisText()}<c:crossAx val="501"/><c:crosses val="autoZero"/><c:crossBetween val="midCat"/></c:valAx>"""

        // The y axis title and format follow the percent flag; `deleted` hides the curve and today
        // entries.
        return chartSpace(title(style), plot, deleted)
    }

    /**
     * The time axis's minimum serial and major unit: yearly ticks, or every two
     * years when the span is over twelve years.
     */
    internal fun yearAxis(xMin: LocalDate, xMax: LocalDate): Pair<Double, Double> {
        // The span is counted in calendar years, e.g. 2016 to 2033 is 17.
        val span = xMax.year - xMin.year
        // More than 12 years gives ticks every 730.5 days; otherwise every 365.25 days, the
        // average year length, so ticks do not drift through leap years.
        return serial(xMin) + 1.5 to if (span > 12) 730.5 else 365.25
    }

    /**
     * The years the time axis will label, generated from [yearAxis].
     */
    internal fun yearLabels(xMin: LocalDate, xMax: LocalDate): List<Int> {
        // Uses the same minimum and unit as `renderScatter`, so these labels match the drawn
        // ticks.
        val (axisMin, unit) = yearAxis(xMin, xMax)
        val out = mutableListOf<Int>()
        var t = axisMin
        // The small tolerance keeps a tick that lands exactly on the axis end.
        while (t <= serial(xMax) + 1e-9) {
            // Floors the tick serial and adds the epoch offset back to get a date. E.g. 2020-01-01
            // to 2023-01-01 labels 2020, 2021 and 2022, because the fourth tick falls past the
            // end.
            out.add(LocalDate.ofEpochDay(kotlin.math.floor(t).toLong() + EPOCH_1900).year)
            t += unit
        }
        // Ticks come out oldest first.
        return out
    }

    /**
     * The column style has the same title as the fallback.
     */
    private fun title(style: Style) = when (style) {
        Style.SPREAD -> "Battery Impedance Trend (average and spread)"
        Style.PERCENT -> "Battery Impedance Trend (percent of reference)"
        Style.COLUMNS -> "Battery Impedance Trend"
        else -> "Battery Impedance Trend"
    }

    /**
     * One column per string at each test, with the warning and replace
     * thresholds drawn as flat lines over the columns.
     */
    private fun renderColumns(data: Data): String {
        // Category labels read from column A, one per test.
        fun cat(cats: List<String>): String {
            val sb = StringBuilder()
            sb.append("<c:cat><c:strRef><c:f>Sheet1!\$A\$2:\$A\$${cats.size + 1}</c:f><c:strCache><c:ptCount val=\"${cats.size}\"/>")
            for ((i, c) in cats.withIndex()) sb.append("<c:pt idx=\"$i\"><c:v>${Xml.escape(c)}</c:v></c:pt>")
            sb.append("</c:strCache></c:strRef></c:cat>")
            return sb.toString()
        }

        val pts = data.points
        val reference = data.reference
        // Thresholds are in mΩ here; the column chart has no percent variant.
        val warning = reference * 1.25
        val replace = reference * 1.50
        val tests = data.tests
        // Dates in one month of the same year give identical labels.
        val cats = tests.map { it.format(month) }
        val strings = pts.map { it.label }.distinct().sorted()
        val single = strings.size == 1

        // The value axis reaches 10% above the replace line or the tallest
        // column, whichever is higher, rounded up to the next half unit.
        val top = kotlin.math.ceil(max(replace, pts.maxOf { it.trendMax }) * 1.1 * 2) / 2

        // Columns and threshold lines share one pair of axes.
        var idx = 0
        val bars = buildString {
            // A string with no point at a test gets a 0.0 column there.
            strings.forEachIndexed { si, label ->
                val vals = tests.map { d -> pts.firstOrNull { it.label == label && it.date == d }?.trendMax ?: 0.0 }
                // A single string is green; otherwise the colour follows the scatter palette.
                val col = if (single) "00B050" else stringColours[si % stringColours.size]
                val ser = "<c:ser>" + serName(idx,
                    if (single) "Highest battery" else "String $label highest battery") +
                    "<c:spPr><a:solidFill><a:srgbClr val=\"$col\"/></a:solidFill><a:ln w=\"0\"><a:noFill/></a:ln></c:spPr>" +
                    "<c:invertIfNegative val=\"0\"/>" +
                    (if (single) valueLabels("0.00", pos = "outEnd") else "") +
                    cat(cats) +
                    "<c:val>" + numCache(
                        "Sheet1!\$${'A' + idx + 1}\$2:\$${'A' + idx + 1}\$${vals.size + 1}", vals, "0.00") + "</c:val></c:ser>"
                // A column over a line goes the limit's colour.
                append(ChartXml.colourImpedanceBars(ser, vals, warning, replace))
                // Bars take indices 0 to n-1, so the threshold lines continue from n.
                idx++
            }
        }
        // The thresholds as flat series across the tests.
        val lines = buildString {
            // Warning first, then replace, each repeating its value at every category.
            for ((name, v, c) in listOf(Triple("Warning", warning, "FFC000"), Triple("Replace", replace, "FF0000"))) {
                append("<c:ser>").append(serName(idx, name))
                append(line(c, 28575, alpha = 85000))
                append(NO_MARKER)
                append(cat(cats))
                // The value range covers one row per category, matching the bars.
                append("<c:val>").append(numCache(
                    "Sheet1!\$${'A' + idx + 1}\$2:\$${'A' + idx + 1}\$${cats.size + 1}",
                    List(cats.size) { v }, "0.00")).append("</c:val><c:smooth val=\"0\"/></c:ser>")
                idx++
            }
        }

        // Turns off value labels at chart level; the single-string bars keep their own labels from
        // `valueLabels`.
        val noLabels = "<c:dLbls><c:showLegendKey val=\"0\"/><c:showVal val=\"0\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/><c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>"
        // The bar and line charts share axis ids 601/602, so the thresholds overlay the columns on
        // the same scale. The gap between groups is narrower with several strings.
        val plot = "<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:varyColors val=\"0\"/>" +
            bars + noLabels + "<c:gapWidth val=\"${if (single) 120 else 60}\"/><c:axId val=\"601\"/><c:axId val=\"602\"/></c:barChart>" +
            "<c:lineChart><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/>" +
            lines + noLabels + "<c:marker val=\"1\"/><c:smooth val=\"0\"/><c:axId val=\"601\"/><c:axId val=\"602\"/></c:lineChart>" +
            """<c:catAx><c:axId val="601"/><c:scaling><c:orientation val="minMax"/></c:scaling><c:delete val="0"/><c:axPos val="b"/><c:numFmt formatCode="@" sourceLinked="0"/><c:majorTickMark val="out"/><c:minorTickMark val="none"/><c:tickLblPos val="nextTo"/>${AXIS_LINE}${axisText()}<c:crossAx val="602"/><c:crosses val="autoZero"/><c:auto val="0"/><c:lblAlgn val="ctr"/><c:lblOffset val="100"/><c:noMultiLvlLbl val="0"/></c:catAx>""" +
            """<c:valAx><c:axId val="602"/><c:scaling><c:orientation val="minMax"/><c:max val="${num(top)}"/><c:min val="0"/></c:scaling><c:delete val="0"/><c:axPos val="l"/>${GRID}${yAxisTitle("Impedance (mΩ)")}<c:numFmt formatCode="0.00" sourceLinked="0"/><c:majorTickMark val="out"/><c:minorTickMark val="none"/><c:tickLblPos val="nextTo"/>${AXIS_LINE}${axisText()}<c:crossAx val="601"/><c:crosses val="autoZero"/><c:crossBetween val="between"/></c:valAx>"""

        // No legend entries are hidden on this chart.
        return chartSpace("Battery Impedance Trend", plot, emptyList())
    }

}
