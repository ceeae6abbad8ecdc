package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.visit.StringTest
import kotlin.math.ceil
import kotlin.math.max

/**
 * Rewrites the "Impedance and Voltage" chart from the spreadsheet template for one UPS string.
 *
 * The voltage series (column C) is dropped together with any axis only it used. The impedance bars
 * (column B), the warning line (column E, 125% of the reference) and the replace line (column F,
 * 150% of the reference) are refilled from the string. Bars at or past a line are coloured. The
 * value axis and the bar gap are then fitted to the string. The numbers in the chart match the
 * sheet written by [workbook].
 */
object ChartXml {

    private val serRegex   = Regex("""<c:ser>.*?</c:ser>""", RegexOption.DOT_MATCHES_ALL)
    private val catRegex   = Regex("""<c:cat>.*?</c:cat>""", RegexOption.DOT_MATCHES_ALL)
    private val valRegex   = Regex("""<c:val>.*?</c:val>""", RegexOption.DOT_MATCHES_ALL)
    /**
     * A series is recognised only by a name that refers to row 1 of a column from A to F.
     */
    private val txColRegex = Regex("""<c:tx><c:strRef><c:f>Sheet1!\$([A-F])\$1</c:f>""")
    // One capturing group: groupValues[1] is the format code itself, not the whole tag.
    private val formatRegex = Regex("<c:formatCode>([^<]*)</c:formatCode>")
    private val gapRegex   = Regex("""<c:gapWidth val="\d+"/>""")

    // Chart groups and axes of the template, and the axis ids that tie one to the other.
    private val groupRegex  = Regex("""<c:(barChart|lineChart|scatterChart|areaChart)>.*?</c:\1>""", RegexOption.DOT_MATCHES_ALL)
    private val axisRegex   = Regex("""<c:(catAx|valAx|dateAx|serAx)>.*?</c:\1>""", RegexOption.DOT_MATCHES_ALL)
    private val axIdRegex   = Regex("""<c:axId val="(\d+)"/>""")

    const val TITLE = "Impedance Measurements"

    // Horizontal position of the title once the voltage part is dropped from it.
    private const val TITLE_X = "0.365"

    const val WARNING_FILL = "FFFF00"
    const val REPLACE_FILL = "FF0000"

    /**
     * Re-styles the Impedance-and-Voltage chart for one reading of one string.
     *
     * The warning and replace lines are placed at 125% and 150% of [span]'s reference. Without a
     * positive reference there are no lines to draw, so their series (columns E and F) are removed.
     * The value axis is sized from [scale]'s usable readings so that the replace line and the
     * highest real bar both fit. [stretched] moves and shrinks the title for the wider layout.
     */
    fun render(
        templateChartXml: String,
        test: StringTest,
        scale: StringTest = test,
        span: ReadingSpan = ReadingSpan.SINGLE,
        stretched: Boolean = false,
    ): String {
        val jars = test.jars
        val worst = span.reference(test)
        // These factors must match the ones in workbook, so that the chart caches agree with the
        // sheet.
        val warning = worst * 1.25
        val replace = worst * 1.50

        val noVolts = dropVoltage(templateChartXml)
        // With no positive reference, warning and replace are zero, so series E and F are removed
        // rather than drawn along zero.
        var out = if (worst > 0.0) noVolts else serRegex.replace(noVolts) { m ->
            if (txColRegex.find(m.value)?.groupValues?.get(1) in setOf("E", "F")) "" else m.value
        }

        val columns = mapOf(
            'B' to jars.map { it.impedanceMilliOhm },
            'E' to List(jars.size) { warning },
            'F' to List(jars.size) { replace },
        )
        val labels = jars.map { (if (span.multi) "R" else "B") + it.jar }

        // Replaces the category and value caches of each series with this string's data.
        out = serRegex.replace(out) { series ->
            val col = txColRegex.find(series.value)?.groupValues?.get(1)?.firstOrNull()
                ?: return@replace series.value
            // Only columns B, E and F are refilled. Any other series keeps its template data.
            val ys = columns[col] ?: return@replace series.value
            // The template's own value format is kept for the new cache. It falls back to
            // "General" when there is none.
            val numberFormat = valRegex.find(series.value)
                ?.value?.let { formatRegex.find(it)?.groupValues?.get(1) } ?: "General"
            val xs = buildString {
                // Row 1 holds the headers, so n jars fill rows 2 to n+1. For example, 8 jars give
                // $A$2:$A$9.
                append("<c:cat><c:strRef><c:f>Sheet1!\$A\$2:\$A\$${jars.size + 1}</c:f>")
                append("<c:strCache><c:ptCount val=\"${jars.size}\"/>")
                labels.forEachIndexed { i, l -> append("<c:pt idx=\"$i\"><c:v>$l</c:v></c:pt>") }
                append("</c:strCache></c:strRef></c:cat>")
            }
            val vs = buildString {
                append("<c:val><c:numRef>")
                append("<c:f>Sheet1!\$$col\$2:\$$col\$${jars.size + 1}</c:f>")
                append(
                    "<c:numCache><c:formatCode>${Xml.escape(numberFormat)}</c:formatCode>" +
                        "<c:ptCount val=\"${jars.size}\"/>",
                )
                ys.forEachIndexed { i, v ->
                    append("<c:pt idx=\"$i\"><c:v>${XlsxWriter.num(v)}</c:v></c:pt>")
                }
                append("</c:numCache></c:numRef></c:val>")
            }
            // The caches contain '$' cell references, which a regex replacement would otherwise
            // read as group references.
            catRegex.replace(series.value, Regex.escapeReplacement(xs))
                .replace(valRegex, Regex.escapeReplacement(vs))
                .let { if (col == 'B') colourImpedanceBars(it, jars.map { j -> j.impedanceMilliOhm }, warning, replace) else it }
                .let {
                    // Value labels on the impedance bars, inside the bar at its base.
                    if (col == 'B') valueLabels(
                        it,
                        jars.size,
                        impedanceFormat(jars.map { j -> j.impedanceMilliOhm }),
                        "inBase",
                    ) else it
                }
        }

        // This must run after dropVoltage, which has already moved the title to TITLE_X.
        if (stretched) out = shortTitle(out)

        // Only readings that look real count towards the axis: no suspect jar, at least 1 V and a
        // positive impedance.
        val open = scale.suspectJars().toSet()
        val real = scale.jars.filter { it.jar !in open && it.voltage >= 1.0 && it.impedanceMilliOhm > 0.0 }
        // The axis reaches at least 1.5 times the replace line and 10% above the highest real bar,
        // rounded up to the next 0.5. For example, replace 3.0 and a highest real bar of 4.2 give
        // max(4.5, 4.62) = 4.62, and ceil(9.24) / 2 = 5.0. With no real readings, only the replace
        // line counts.
        val axisMax = ceil(max(replace * 1.5, 1.1 * (real.maxOfOrNull { it.impedanceMilliOhm } ?: 0.0)) * 2.0) / 2.0 // to the next 0.5 mOhm
        // Only a template axis maximum of exactly 6 is replaced, and only by a positive maximum.
        // Otherwise the template's maximum stays.
        if (axisMax > 0.0) out = out.replaceFirst(
            "<c:max val=\"6\"/>",
            "<c:max val=\"${XlsxWriter.num(axisMax)}\"/>"
        )
        // And match the format to the axis, so the figures are not finer than the scale deserves.
        val digits = axisFormat(axisMax)
        // The trailing majorTickMark selects the axis number format rather than a label format.
        // This only takes effect if the template holds exactly this format.
        out = out.replaceFirst(
            "<c:numFmt formatCode=\"#,##0.000\" sourceLinked=\"0\"/><c:majorTickMark",
            "<c:numFmt formatCode=\"$digits\" sourceLinked=\"0\"/><c:majorTickMark"
        )
        // For example, 6 jars give (2.2 - 1) * 100 = 120. 12 jars give 10, which is raised to 50.
        // 2 jars give 560, which is cut to 500.
        out = gapRegex.replace(out, "<c:gapWidth val=\"${gapWidth(jars.size)}\"/>")
        return out
    }

    /**
     * Removes the voltage series (column C). A chart group left without series is removed as well,
     * and so is every axis that no remaining group refers to. The title loses its voltage part and
     * is moved to [TITLE_X].
     */
    internal fun dropVoltage(xml: String): String {
        val dropAxes = HashSet<String>()
        var out = groupRegex.replace(xml) { g ->
            val kept = serRegex.replace(g.value) { m ->
                if (txColRegex.find(m.value)?.groupValues?.get(1) == "C") "" else m.value
            }
            if (serRegex.containsMatchIn(kept)) {
                kept
            } else {
                // Axis ids of a group left without series become candidates for removal.
                dropAxes.addAll(axIdRegex.findAll(g.value).map { it.groupValues[1] })
                ""
            }
        }
        val used = groupRegex.findAll(out)
            .flatMap { g -> axIdRegex.findAll(g.value).map { it.groupValues[1] } }
            .toSet()
        // An axis that a kept group still refers to stays, even if a removed group also used it.
        val gone = dropAxes - used
        if (gone.isNotEmpty()) {
            out = axisRegex.replace(out) { a ->
                if (axIdRegex.find(a.value)?.groupValues?.get(1) in gone) "" else a.value
            }
        }
        // The title edits apply only where the template holds these exact strings.
        return out
            .replace("Impedance and Voltage Measurements", TITLE)
            .replace(
                "<c:x val=\"0.29147774776328139\"/><c:y val=\"4.253506339876529E-2\"/>",
                "<c:x val=\"$TITLE_X\"/><c:y val=\"4.253506339876529E-2\"/>",
            )
    }

    // Label font size in hundredths of a point, smaller as the bars get narrower.
    internal fun labelSize(jars: Int) = when { jars <= 12 -> 800; jars <= 24 -> 700; else -> 600 }

    // Past 12 bars the labels are turned upright.
    internal fun labelsUpright(jars: Int) = jars > 12

    /**
     * Below 1 mOhm three decimals are shown, otherwise two. An empty list gives "0.000".
     */
    internal fun impedanceFormat(values: List<Double>): String =
        if ((values.maxOrNull() ?: 0.0) < 1.0) "0.000" else "0.00"
    /**
     * An axis of 20 or more shows whole numbers, 2 to 20 one decimal, and below 2 two decimals.
     */
    internal fun axisFormat(axisMax: Double): String =
        if (axisMax >= 20) "0" else if (axisMax >= 2) "0.0" else "0.00"

    /**
     * Replaces the series' first `<c:dLbls>` with value labels in [format] at [position]. A series
     * without labels in the template is returned unchanged.
     */
    internal fun valueLabels(ser: String, jars: Int, format: String, position: String): String {
        // Rotation is in 60000ths of a degree, so -5400000 turns the labels a quarter turn.
        val rot = if (labelsUpright(jars)) " rot=\"-5400000\" vert=\"horz\"" else ""
        val dLbls = "<c:dLbls><c:numFmt formatCode=\"${Xml.escape(format)}\" sourceLinked=\"0\"/>" +
            "<c:spPr><a:noFill/><a:ln><a:noFill/></a:ln></c:spPr>" +
            "<c:txPr><a:bodyPr$rot/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"${labelSize(jars)}\" " +
            "b=\"0\" i=\"0\" baseline=\"0\"><a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill>" +
            "<a:latin typeface=\"Arial Narrow\"/></a:defRPr></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>" +
            "<c:dLblPos val=\"$position\"/>" +
            "<c:showLegendKey val=\"0\"/><c:showVal val=\"1\"/><c:showCatName val=\"0\"/><c:showSerName val=\"0\"/>" +
            "<c:showPercent val=\"0\"/><c:showBubbleSize val=\"0\"/></c:dLbls>"
        // Only the first label block is replaced.
        return if (dLblsRegex.containsMatchIn(ser)) dLblsRegex.replaceFirst(ser, Regex.escapeReplacement(dLbls)) else ser
    }
    private val dLblsRegex = Regex("""<c:dLbls>.*?</c:dLbls>""", RegexOption.DOT_MATCHES_ALL)

    /**
     * Shrinks the title font from 11.97pt to 10pt and moves the title and the plot area up for the
     * stretched layout.
     */
    internal fun shortTitle(xml: String) = xml
        .replace(
            "<a:defRPr sz=\"1197\" b=\"0\" i=\"0\" baseline=\"0\"/>",
            "<a:defRPr sz=\"1000\" b=\"0\" i=\"0\" baseline=\"0\"/>",
        )
        .replace(
            "<a:rPr lang=\"en-US\" sz=\"1197\" b=\"0\" i=\"0\" baseline=\"0\"/>",
            "<a:rPr lang=\"en-US\" sz=\"1000\" b=\"0\" i=\"0\" baseline=\"0\"/>",
        )
        .replace(
            "<c:x val=\"$TITLE_X\"/><c:y val=\"4.253506339876529E-2\"/>",
            "<c:x val=\"0.385\"/><c:y val=\"0.012\"/>",
        )
        .replace("<c:y val=\"0.13080507190122362\"/>", "<c:y val=\"0.125\"/>")

    // Gap between bars in percent of a bar's width, kept within 50..500.
    internal fun gapWidth(jars: Int): Int =
        Math.round((13.2 / max(1, jars) - 1) * 100).toInt().coerceIn(50, 500)

    private val dPtRegex = Regex("<c:dPt>.*?</c:dPt>", RegexOption.DOT_MATCHES_ALL)

    /**
     * Colours each bar at or above [replace] red and each bar at or above [warning] yellow. The
     * template's own data points are removed first; the new ones go before the first of the
     * elements that must follow them in a series.
     */
    internal fun colourImpedanceBars(ser: String, impedances: List<Double>, warning: Double, replace: Double): String {
        // Template colours are removed first so they do not stay on bars that no longer reach a
        // line.
        val cleaned = dPtRegex.replace(ser, "")
        val points = buildString {
            impedances.forEachIndexed { i, imp ->
                val fill = when {
                    // The positive guards stop bars from being coloured when the reference is
                    // zero, since every impedance would then be at or above a zero line.
                    replace > 0.0 && imp >= replace -> REPLACE_FILL
                    warning > 0.0 && imp >= warning -> WARNING_FILL
                    else -> null
                }
                if (fill != null) {
                    append(
                        "<c:dPt><c:idx val=\"$i\"/><c:invertIfNegative val=\"0\"/><c:bubble3D val=\"0\"/>" +
                            "<c:spPr><a:solidFill><a:srgbClr val=\"$fill\"/></a:solidFill>" +
                            "<a:ln><a:solidFill><a:srgbClr val=\"$fill\"/></a:solidFill></a:ln></c:spPr></c:dPt>",
                    )
                }
            }
        }
        // When no bar reaches a line, the series is returned without any coloured points.
        if (points.isEmpty()) return cleaned
        // A series must list its data points before its labels, trendline, error bars and
        // categories, so the points go in front of whichever of these comes first. With none
        // present, the bars stay uncoloured.
        val anchor = listOf("<c:dLbls>", "<c:trendline>", "<c:errBars>", "<c:cat>")
            .map { it to cleaned.indexOf(it) }
            .filter { it.second >= 0 }
            .minByOrNull { it.second }
            ?: return cleaned
        return cleaned.substring(0, anchor.second) + points + cleaned.substring(anchor.second)
    }

    /** The chart's data sheet: one row per jar with its reference, warning and replace figures. */
    fun workbook(test: StringTest, span: ReadingSpan = ReadingSpan.SINGLE): ByteArray {
        val ref = span.reference(test)
        // Each row carries the reference and the 1.25 and 1.5 multiples used by render.
        return XlsxWriter.chartWorkbook(test.jars.map {
            XlsxWriter.Row(it.jar, it.impedanceMilliOhm, it.voltage, ref, 1.25 * ref, 1.5 * ref)
        })
    }
}
