/*
 * Draws a battery resistance outlook as a Compose chart. The composable asks OutlookCurve for a
 * projected outlook, builds the title and caption, sizes a roughly 2:1 canvas, and puts the
 * caption beside or below it. drawTrend lays out the plot box and then draws the grid, the warning
 * and replace lines, the fitted curve, its projection, the crossings, the marks, the knee and the
 * note. Labels are placed greedily: each tries an ordered list of candidate rectangles and takes
 * the first one inside the plot that meets none of the rectangles in `taken`. Because each placed
 * label is added to `taken`, the drawing order sets which labels win space.
 */
package com.rentania.upspm.ui.tabs

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookAxis
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.battery.OutlookKnee
import com.rentania.upspm.ui.ohmeeColors
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max

/** The battery outlook: the highest resistance per test on a time axis,
 * drawn against the warning and replace lines, with the fitted curve, its
 * projection, and labels for the crossings, the knee and the marks. */
@Composable
fun TrendChartView(
    forecast: BatteryForecast.Forecast,
    trend: BatteryForecast.Trend,
    modifier: Modifier = Modifier,
    named: Boolean = false,
    showTitle: Boolean = true,
) {
    // Forwards to the label overload using the trend's label.
    TrendChartView(forecast, trend.label, modifier, named, showTitle)
}

/**
 * Draws nothing when no outlook can be projected, or when there are fewer than two tests, no curve
 * and the kind is ONE_TEST.
 */
@Composable
fun TrendChartView(
    forecast: BatteryForecast.Forecast,
    label: String,
    modifier: Modifier = Modifier,
    named: Boolean = false,
    showTitle: Boolean = true,
) {
    val outlook   = OutlookCurve.projected(forecast, label) ?: return
    val points    = outlook.points
    if (points.size < 2 && outlook.curve == null &&
        outlook.kind == OutlookCurve.Kind.ONE_TEST) return
    val text      = ohmeeColors()
    outlook.reference
    val warning   = outlook.warning
    val ceiling   = outlook.replace
    val textMuted = text.textMuted
    val rule      = text.tabRowRule
    val accent    = text.cyan
    val accentWarm = text.amber
    val critical  = text.red
    val t0    = outlook.first
    val yStep = outlook.yStep
    val yMax  = outlook.yHigh
    val yLow  = outlook.yLow
    val crossing = outlook.crossing
    val projEnd  = outlook.plotEnd
    // With no plot end, the span past the last test is stretched by 8% plus 0.15 years; a last
    // test 4 years after the first gives 4 × 1.08 + 0.15 = 4.47 years.
    val xEndYears = if (projEnd != null) years(t0, projEnd) else years(t0, outlook.last) * 1.08 + 0.15
    val axisStyle = MaterialTheme.typography.labelSmall.copy(
        fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 17.sp)
    // Left empty for a single test; five tests spanning 3.2 years give "5 tests over 3.2 years. ".
    val countLead = if (points.size < 2) "" else {
        String.format(Locale.US, "%d tests over %.1f years. ",
            points.size, years(t0, outlook.last))
    }
    val caption = countLead + outlook.caption +
        String.format(Locale.US, " Warning %.2f, replace %.2f m\u03A9.", warning, ceiling)
    val title = "Highest battery per test, string ${outlook.label} (m\u03A9)${if (named) ", the string the date comes from" else ""}"
    val modifier1 = modifier.fillMaxWidth()
    BoxWithConstraints(modifier1) {
        /* Roughly 2:1; the caption moves beside the chart when there is
         * enough width left for it. */
        val drawH = (maxWidth / 2).coerceIn(220.dp, 420.dp)
        val chartBox = minOf(maxWidth, drawH * 2)
        val gap = 24.dp
        // The caption goes beside the chart only if at least 220 dp remain after the chart and the
        // gap. At 1000 dp wide the chart is 840 dp and 136 dp remain, so the caption goes below.
        // At 1200 dp, 336 dp remain, so it goes beside.
        val sideBySide = maxWidth - chartBox - gap >= 220.dp
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (showTitle) Text(
                title, style = axisStyle, color = textMuted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                Canvas(Modifier.width(chartBox).height(drawH)) {
                    drawTrend(outlook, points, textMuted,
                        xEndYears, t0, accentWarm, yLow, yMax, yStep, rule,
                        warning, critical, ceiling, accent, projEnd, crossing)
                }
                // The caption takes whatever width is left in the row.
                if (sideBySide) Text(caption, Modifier.weight(1f).padding(top = 22.dp),
                    style = axisStyle, color = textMuted)
            }
            if (!sideBySide) Text(caption, style = axisStyle, color = textMuted)
        }
    }
}

/**
 * Fractional years from t0, using 365.25-day years; the result is negative for dates before t0.
 */
private fun years(t0: LocalDate, d: LocalDate): Double =
    ChronoUnit.DAYS.between(t0, d) / 365.25

/**
 * The fraction is shifted by x0 so that t0 sits x0 years in from the left edge, and it is clamped
 * so dates outside the span pin to the edges. With x0 = 0, xEndYears = 4 and yrs = 1, the point
 * sits a quarter of w right of padL.
 */
private fun xPos(padL: Float, x0: Double, xEndYears: Double, w: Float, yrs: Double): Float {
    val f = ((yrs + x0) / (xEndYears + x0)).toFloat().coerceIn(0f, 1f)
    return padL + w * f
}

/**
 * Inverts the fraction because canvas y grows downward, so yMax maps to padT and yMin to padT + h;
 * values out of range pin to those edges.
 */
private fun yPos(padT: Float, yMin: Double, yMax: Double, h: Float, v: Double): Float {
    val f = ((v - yMin) / (yMax - yMin)).toFloat().coerceIn(0f, 1f)
    return padT + h * (1f - f)
}

private fun DrawScope.drawTrend(
    outlook: OutlookCurve.Outlook,
    points: List<BatteryForecast.Point>,
    textMuted: Color,
    xEndYears: Double,
    t0: LocalDate,
    accentWarm: Color,
    yLow: Double, yMax: Double, yStep: Double,
    rule: Color,
    warning: Double,
    critical: Color,
    ceiling: Double,
    accent: Color,
    projEnd: LocalDate?,
    crossing: LocalDate?,
) {
    // Serves both for measuring and for drawing the axis labels; the other paints here copy it and
    // then change colour, weight or size.
    val measureText = Paint().apply {
        isAntiAlias = true
        this.textSize = 11.dp.toPx()
        this.color = textMuted.toArgb()
        typeface = Typeface.MONOSPACE
    }
    // The left gutter is as wide as a sample value label plus 10 dp, so the y labels fit to the
    // left of the plot.
    val gutter = measureText.measureText("10.0 m\u03A9") + 10.dp.toPx()
    val right  = 12.dp.toPx()
    val top    = 22.dp.toPx()
    val w      = size.width - gutter - right
    // With a single test, a left margin of 8% of the span is added so the lone point does not sit
    // on the axis. For xEndYears = 1, x0 = 0.08 and the point lands at 0.08 / 1.08 ≈ 7.4% of w.
    val x0 = if (points.size >= 2) 0.0 else xEndYears * 0.08
    // Converts the plot's left and right edges back to dates, so OutlookAxis.ticks can choose date
    // ticks that fit the pixel width at the given label widths.
    val xFirst = t0.minusDays(Math.round(x0 * 365.25))
    val xLast2 = t0.plusDays(Math.round(xEndYears * 365.25))
    val ticks = OutlookAxis.ticks(xFirst, xLast2, w.toDouble(), { measureText.measureText(it).toDouble() },
        12.dp.toPx().toDouble(), (gutter - 2.dp.toPx()).toDouble(), (right - 2.dp.toPx()).toDouble())
    /* The knee's quarter sits in the tick row; when it would run into a
     * date tick it moves to a second row below. */
    val kneeMark = OutlookKnee.of(outlook)
    val kneeRow = Paint(measureText).apply {
        color = accentWarm.toArgb()
        isFakeBoldText = true
    }
    val kneeLabel = kneeMark?.quarter
    // The knee quarter is centred under the knee's x and kept within the canvas width.
    val ktLeft = if (kneeMark != null && kneeLabel != null) {
        val kx = xPos(gutter, x0, xEndYears, w, years(t0, kneeMark.date))
        (kx - kneeRow.measureText(kneeLabel) / 2).coerceIn(0f, size.width - kneeRow.measureText(kneeLabel))
    } else 0f
    val kRightEdge = if (kneeLabel != null) kneeRow.measureText(kneeLabel) else 0f

    val ktRightEdge = ktLeft + kRightEdge
    // Reports a collision when the knee quarter comes within 12 dp of any tick label. The larger
    // of the two signed gaps is negative when the labels overlap. For a knee at 100–140 and a tick
    // at 150–190, the gaps are 10 and −90, and 10 < 12, so the knee moves to row two.
    fun wouldCollide(ks: Boolean): Boolean {
        if (!ks) return false
        val clear = 12.dp.toPx()
        return ticks.any { t ->
            val tw = measureText.measureText(t.label)
            val tx = xPos(gutter, x0, xEndYears, w, years(t0, t.date)) - tw / 2
            maxOf(tx - ktRightEdge, ktLeft - (tx + tw)) < clear
        }
    }
    val row2 = wouldCollide(kneeMark != null)
    // The bottom padding grows from 26 to 42 dp to make room for the second row; h2 is the plot
    // height that remains.
    val padB = if (row2) 42.dp.toPx() else 26.dp.toPx()
    val h2 = size.height - top - padB

    /* Horizontal grid with a value label at each step. */
    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
    val hair = 1.dp.toPx()
    // Starts at the first multiple of yStep at or above yLow, so yLow 3.3 with step 0.5 starts at
    // 3.5. The 1e-9 slack keeps the yMax line despite drift from repeated addition.
    var y = ceil(yLow / yStep) * yStep
    while (y <= yMax + 1e-9) {
        drawLine(rule.copy(alpha = 0.55f), Offset(gutter, yPos(top, yLow, yMax, h2, y)),
            Offset(gutter + w, yPos(top, yLow, yMax, h2, y)), hair)
        // The decimal count follows the step: 1.0 gives "%.0f", 0.5 gives "%.1f" and 0.25 gives
        // "%.2f".
        val lbl = String.format(
            Locale.US,
            if (yStep == floor(yStep)) "%.0f m\u03A9" else
                if (yStep * 10 == floor(yStep * 10)) "%.1f m\u03A9" else "%.2f m\u03A9", y)
        val nativeCanvas = drawContext.canvas.nativeCanvas
        // Right-aligned 8 dp left of the plot; adding a third of the text size drops the baseline
        // so the text centres on the grid line.
        nativeCanvas.drawText(lbl,
            gutter - 8.dp.toPx() - measureText.measureText(lbl),
            yPos(top, yLow, yMax, h2, y) + measureText.textSize / 3, measureText)
        y += yStep
    }
    /* Vertical grid and a date label at each tick. */
    val tickRow = 20.dp.toPx()
    for (t in ticks) {
        val tx = xPos(gutter, x0, xEndYears, w, years(t0, t.date))
        drawLine(rule.copy(alpha = 0.55f), Offset(tx, top), Offset(tx, top + h2), hair)
        // Each date label is centred on its tick, one tick row below the plot.
        drawContext.canvas.nativeCanvas.drawText(t.label, tx - measureText.measureText(t.label) / 2,
            top + h2 + tickRow, measureText)
    }
    // Draws the warning line and then the replace line, both dashed, across the full plot width.
    drawLine(accentWarm, Offset(gutter, yPos(top, yLow, yMax, h2, warning)),
        Offset(gutter + w, yPos(top, yLow, yMax, h2, warning)), 1.5.dp.toPx(), pathEffect = dash)
    drawLine(critical, Offset(gutter, yPos(top, yLow, yMax, h2, ceiling)),
        Offset(gutter + w, yPos(top, yLow, yMax, h2, ceiling)), 1.5.dp.toPx(), pathEffect = dash)

    // The solid measured curve runs only from the first to the last test and needs at least two
    // tests.
    if (outlook.curve != null && points.size >= 2)
        drawCurve(outlook, yMax, accent, t0, gutter, x0, xEndYears, w, top, yLow, h2,
            outlook.first, outlook.last, null)
    /* Areas already covered by ink; later labels must not overlap them. */
    val lp = Paint(measureText).apply {
        color = critical.toArgb()
        isFakeBoldText = true
    }
    // Collects every placed label and inked region; each later label is tested against all of
    // them, so earlier entries have priority.
    val taken = ArrayList<RectF>()
    if (projEnd != null && outlook.curve != null) {
        /* Dotted projection from the last test to the end of the plot. */
        drawCurve(outlook, yMax, accent, t0, gutter, x0, xEndYears, w, top, yLow, h2,
            outlook.last, projEnd, PathEffect.dashPathEffect(floatArrayOf(0.1f, 6.dp.toPx())))
        // Samples of the projection are reserved as 6 px boxes; samples above yMax are skipped,
        // since drawCurve stops at the top.
        val mark = 3f
        for (pr in outlook.sample(outlook.last, projEnd, 48)) {
            if (pr.second > yMax) continue
            val mx = xPos(gutter, x0, xEndYears, w, years(t0, pr.first))
            val my = yPos(top, yLow, yMax, h2, pr.second)
            taken.add(RectF(mx - mark, my - mark, mx + mark, my + mark))
        }
    }
    // When already over the replace line, a fixed warning word is placed next to the last test
    // instead of a crossing dot.
    if (outlook.kind == OutlookCurve.Kind.OVER) {
        val word = "Over the replace line now"
        val fx = xPos(gutter, x0, xEndYears, w, years(t0, outlook.last))
        // The text is set to end 10 dp left of the last test but never starts left of the gutter.
        val bx = (fx - lp.measureText(word) - 10.dp.toPx()).coerceAtLeast(gutter)
        // These keep-out boxes apply only to this label: 3 dp bands around both lines and the
        // measured curve.
        val keep = ArrayList<RectF>()
        val tolarance = 3.dp.toPx()
        for (v in listOf(warning, ceiling)) {
            val vy = yPos(top, yLow, yMax, h2, v)
            keep.add(RectF(gutter, vy - tolarance, gutter + w, vy + tolarance))
        }
        if (outlook.curve != null && points.size >= 2)
            for (pr in outlook.sample(outlook.first, outlook.last, 240)) {
                val mx = xPos(gutter, x0, xEndYears, w, years(t0, pr.first))
                val my = yPos(top, yLow, yMax, h2, pr.second)
                keep.add(RectF(mx - 3.dp.toPx(), my - 3.dp.toPx(), 3.dp.toPx() + mx, my + 3.dp.toPx()))
            }
        val fy0 = yPos(top, yLow, yMax, h2, points.last().max)
        /* The first candidate row beside the last test that stays inside
         * the plot and clear of the lines and the curve. */
        var ly = lp.textSize.let { fy0 + it / 3 }
        for (c in floatArrayOf(ly, fy0 + 20.dp.toPx(), fy0 - 12.dp.toPx(),
            fy0 + 34.dp.toPx(), fy0 - 26.dp.toPx())) {
            // Approximates the text box from the baseline minus the text size down to 2 px below
            // the baseline.
            val box = RectF(bx, c - lp.textSize, bx + lp.measureText(word), c + 2)
            if (box.top >= top && box.bottom <= top + h2 &&
                keep.none { RectF.intersects(it, box) }) { ly = c; break }
        }
        drawContext.canvas.nativeCanvas.drawText(word, bx, ly, lp)
        taken.add(RectF(bx, ly - lp.textSize, bx + lp.measureText(word), ly + 2))
    } else if (crossing != null && projEnd != null && outlook.curve != null) {
        /* A dot where the projection reaches the replace line, with its
         * quarter written to the left above it. */
        val dot = 4.dp.toPx()
        // The dot and its quarter are drawn without checking `taken`. The quarter sits 10 dp above
        // the replace line and ends 8 dp left of the dot, clamped inside the plot.
        drawCircle(critical, dot, Offset(
            xPos(gutter, x0, xEndYears, w, years(t0, crossing)),
            yPos(top, yLow, yMax, h2, ceiling)))
        val word = OutlookCurve.quarter(crossing)
        val fx = xPos(gutter, x0, xEndYears, w, years(t0, crossing))
        val lx = (fx - lp.measureText(word) - 8.dp.toPx())
            .coerceIn(gutter, gutter + w - lp.measureText(word))
        val replace = yPos(top, yLow, yMax, h2, ceiling)
        val ly = replace - 10.dp.toPx()
        drawContext.canvas.nativeCanvas.drawText(word, lx, ly, lp)
        taken.add(RectF(lx, ly - lp.textSize,
            lx + lp.measureText(word), ly + 2))
    }

    /* The test points, the measured curve and the knee line are ink too. */
    val midtone = 6f
    // Every test point reserves a 12 px square, wider than the dot drawn at the end.
    for (q in points) {
        val fx = xPos(gutter, x0, xEndYears, w, years(t0, q.date))
        val fy = yPos(top, yLow, yMax, h2, q.max)
        taken.add(RectF(fx - midtone, fy - midtone, fx + midtone, fy + midtone))
    }
    if (outlook.curve != null && points.size >= 2)
        for (pr in outlook.sample(outlook.first, outlook.last, 48)) {
            val mx = xPos(gutter, x0, xEndYears, w, years(t0, pr.first))
            val my = yPos(top, yLow, yMax, h2, pr.second)
            val lowmark = 3f
            taken.add(RectF(mx - lowmark, my - lowmark, mx + lowmark, my + lowmark))
        }
    // The knee's dotted line is reserved from the knee value down to the axis.
    if (kneeMark != null) {
        val kx = xPos(gutter, x0, xEndYears, w, years(t0, kneeMark.date))
        taken.add(RectF(kx - 2, yPos(top, yLow, yMax, h2, kneeMark.value), kx + 2, top + h2))
    }
    /* A dot and a quarter label where the curve crosses the warning or
     * replace line. The curve is walked in small steps so a label cannot
     * slip between two samples and sit on it. */
    val crossings = if (outlook.curve != null && projEnd != null)
        // Crossings are looked for only when there is both a curve and a projection end.
        OutlookAxis.crossings(outlook) else emptyList()
    if (crossings.isNotEmpty()) {
        // `dense` walks the curve from the first test to the projection end in steps of at most 2
        // dp and reserves a 6 dp box at each step. Two samples 10 dp apart give ceil(10 / 2) = 5
        // boxes, so no gap can hold a label. The walk stops once the curve reaches yMax.
        val dense = ArrayList<RectF>()
        val denseMark = 3.dp.toPx()
        val denseMark2 = 2.dp.toPx()
        var cPrevX: Float? = null
        var cPrevY: Float? = null
        for (pr in outlook.sample(outlook.first, projEnd ?: outlook.last, 240)) {
            val mx = xPos(gutter, x0, xEndYears, w, years(t0, pr.first))
            val capped = pr.second.coerceAtMost(yMax)
            val my = yPos(top, yLow, yMax, h2, capped)
            val ox = cPrevX ?: mx
            val oy = cPrevY ?: my
            val steps = max(1, ceil(
                hypot((mx - ox).toDouble(), (my - oy).toDouble()) / denseMark2).toInt())
            for (i in 1..steps) {
                val sx = ox + (mx - ox) * i / steps
                val sy = oy + (my - oy) * i / steps
                dense.add(RectF(sx - denseMark, sy - denseMark, sx + denseMark, sy + denseMark))
            }
            cPrevX = mx
            cPrevY = my
            if (pr.second >= yMax) break
        }
        for (co in crossings) {
            // Replace crossings use the critical colour; warning crossings use the warm accent.
            val colour = if (co.line == OutlookAxis.Line.REPLACE) critical else accentWarm
            val fx = xPos(gutter, x0, xEndYears, w, years(t0, co.date))
            val fy = yPos(top, yLow, yMax, h2, co.value)
            drawCircle(colour, 3.dp.toPx(), Offset(fx, fy))
            val crossing = measureText.let { Paint(it).apply {
                this.color = colour.toArgb(); isFakeBoldText = true } }
            val wd = crossing.measureText(co.quarter)
            // Five distances times four corners give 20 candidates, tried in order.
            val pads = listOf(0f, 6f, 12f, 20f, 30f).map { it.dp.toPx() }
            /* Above left, below right, above right, below left, each
             * stepping further out. */
            val spots = pads.flatMap { pad -> listOf(
                (fx - 6.dp.toPx() - pad - wd) to (fy - 6.dp.toPx()),
                (6.dp.toPx() + fx + pad) to (fy + 6.dp.toPx() + crossing.textSize),
                (6.dp.toPx() + fx + pad) to (fy - 6.dp.toPx()),
                (fx - 6.dp.toPx() - pad - wd) to (fy + 6.dp.toPx() + crossing.textSize),
            ) }
            // Takes the first candidate inside the plot and clear of `taken` and `dense`. If none
            // fits, the quarter is not drawn, but the dot still is and is still reserved.
            val ok = spots.map { (sx, sy) -> RectF(sx, sy - crossing.textSize, sx + wd, sy + 2) }
                .firstOrNull { r ->
                    r.left >= gutter && r.right <= gutter + w && r.top >= top &&
                        r.bottom <= top + h2 - 2 &&
                        taken.none { RectF.intersects(it, r) } &&
                        dense.none { zone -> RectF.intersects(zone, r) }
                }
            if (ok != null) {
                drawContext.canvas.nativeCanvas.drawText(co.quarter, ok.left, ok.bottom - 2, crossing)
                taken.add(ok)
            }
            /* The dot itself stays clear of later labels. */
            taken.add(RectF(fx - 4.dp.toPx(), fy - 4.dp.toPx(), 4.dp.toPx() + fx, fy + 4.dp.toPx()))
        }
    }
    /* Mark labels: near the mark first; a new set that finds no room there
     * gets a label on a free row with a dotted leader to the mark. */
    if (outlook.marks.isNotEmpty()) {
        // Builds its own keep-out set for the marks, with the same dense curve walk as the
        // crossings plus 3 dp bands around the warning and replace lines.
        val keep = ArrayList<RectF>()
        if (outlook.curve != null) {
            val keepMark = 3.dp.toPx()
            val keepStep = 2.dp.toPx()
            var kPrevX: Float? = null
            var kPrevY: Float? = null
            for (pr in outlook.sample(outlook.first, projEnd ?: outlook.last, 240)) {
                val mx = xPos(gutter, x0, xEndYears, w, years(t0, pr.first))
                val my = yPos(top, yLow, yMax, h2, pr.second.coerceAtMost(yMax))
                val ox = kPrevX ?: mx
                val oy = kPrevY ?: my
                val steps = max(1, ceil(
                    hypot((mx - ox).toDouble(), (my - oy).toDouble()) / keepStep).toInt())
                for (i in 1..steps) {
                    val sx = ox + (mx - ox) * i / steps
                    val sy = oy + (my - oy) * i / steps
                    keep.add(RectF(sx - keepMark, sy - keepMark, sx + keepMark, sy + keepMark))
                }
                kPrevX = mx
                kPrevY = my
                if (pr.second >= yMax) break
            }
        }
        for (v in listOf(warning, ceiling)) {
            val vy = yPos(top, yLow, yMax, h2, v)
            keep.add(RectF(gutter, vy - 3.dp.toPx(), gutter + w, vy + 3.dp.toPx()))
        }
        val mp = Paint(measureText).apply { textSize = 10.dp.toPx() }
        val plotBottom = top + h2
        // A label fits only inside the plot, at least 2 px above its bottom, and clear of both
        // `taken` and `keep`.
        fun fits(r: RectF): Boolean {
            if (r.left < gutter || r.right > gutter + w || r.top < top ||
                r.bottom > plotBottom - 2) return false
            for (o in taken) if (RectF.intersects(o, r)) return false
            for (o in keep) if (RectF.intersects(o, r)) return false
            return true
        }
        marks@ for (m in outlook.marks) {
            val mx = xPos(gutter, x0, xEndYears, w, years(t0, m.date))
            val my = yPos(top, yLow, yMax, h2, m.value)
            val ww = mp.measureText(m.text)
            val steps = listOf(0, 4, 8, 12, 16).map { it.dp.toPx() }
            val side = listOf(
                (8.dp.toPx() + mx) to (my + 4.dp.toPx()),
                (mx - 8.dp.toPx() - ww) to (my + 4.dp.toPx()))
            val under = steps.flatMap { s -> listOf(
                (mx - ww / 2) to (my + 18.dp.toPx() + s),
                (8.dp.toPx() + mx) to (my + 14.dp.toPx() + s),
                (mx - 8.dp.toPx() - ww) to (my + 14.dp.toPx() + s)) }
            val over = steps.flatMap { s -> listOf(
                (mx - ww / 2) to (my - 10.dp.toPx() - s),
                (8.dp.toPx() + mx) to (my - 8.dp.toPx() - s),
                (mx - 8.dp.toPx() - ww) to (my - 8.dp.toPx() - s)) }
            // DIP marks try spots below the mark and then beside it; other kinds try above, then
            // below, then beside. Within each distance the order is centred, then right, then
            // left.
            val near = ((if (m.kind == OutlookCurve.MarkKind.DIP) under else over + under) + side)
                .map { (sx, sy) -> RectF(sx, sy - mp.textSize, sx + ww, sy + 2) }
                .firstOrNull { fits(it) }
            if (near != null) {
                drawContext.canvas.nativeCanvas.drawText(m.text, near.left, near.bottom - 2, mp)
                taken.add(near)
                continue
            }
            // Only NEW_SET marks get a leader fallback; any other mark that found no near spot is
            // left unlabelled.
            if (m.kind == OutlookCurve.MarkKind.NEW_SET) {
                val lineH = mp.textSize + 3.dp.toPx()
                // Candidate rows start one text height below the plot top and step by the text
                // size plus 3 dp.
                val rows = generateSequence(mp.textSize + top) { it + lineH }
                    .takeWhile { it + 2 <= plotBottom - 2 }.toList()
                // Rows above the mark are tried nearest first, then rows below from the plot
                // bottom upward.
                val above = rows.filter { it < my - 10.dp.toPx() }.reversed()
                val below = rows.filter { it - mp.textSize > my + 10.dp.toPx() }.reversed()
                for (ry in above + below) {
                    // The leader runs from the middle of the label row to within 5 dp of the mark.
                    // A row is skipped when that 2 px strip crosses anything in `taken`.
                    val (y1, y2) = if (ry < my) (ry - mp.textSize / 2) to (my - 5.dp.toPx())
                    else (my + 5.dp.toPx()) to (ry - mp.textSize / 2)
                    val lead = RectF(mx - 1, y1, mx + 1, y2)
                    if (taken.any { RectF.intersects(it, lead) }) continue
                    // The label goes 4 dp to the right of the leader, or else 4 dp to its left.
                    val r = listOf(4.dp.toPx() + mx, mx - 4.dp.toPx() - ww)
                        .map { lx -> RectF(lx, ry - mp.textSize, lx + ww, ry + 2) }
                        .firstOrNull { fits(it) } ?: continue
                    drawLine(textMuted, Offset(mx, y1), Offset(mx, y2), hair, StrokeCap.Round,
                        PathEffect.dashPathEffect(floatArrayOf(0.1f, 3.dp.toPx())))
                    drawContext.canvas.nativeCanvas.drawText(m.text, r.left, r.bottom - 2, mp)
                    taken.add(r)
                    taken.add(lead)
                    continue@marks
                }
            }
        }
    }

    /* The knee: a dotted line down to the axis, its quarter in the tick
     * row, and its label placed next to the line clear of the curve. */
    if (kneeMark != null && kneeLabel != null) {
        val kx = xPos(gutter, x0, xEndYears, w, years(t0, kneeMark.date))
        val ky = yPos(top, yLow, yMax, h2, kneeMark.value)
        // Starts 4 dp below the knee value so the dotted line does not cover the point itself.
        drawLine(accentWarm, Offset(kx, 4.dp.toPx() + ky), Offset(kx, top + h2), hair, StrokeCap.Round,
            PathEffect.dashPathEffect(floatArrayOf(0.1f, 3.dp.toPx())))
        // Draws the quarter at the left edge worked out earlier, in the tick row or on the second
        // row 6 dp above the canvas bottom.
        drawContext.canvas.nativeCanvas.drawText(kneeLabel, ktLeft,
            if (row2) size.height - 6.dp.toPx() else top + h2 + tickRow, kneeRow)
        taken.add(RectF(kx - 2, ky, kx + 2, top + h2))
        // Keep-out boxes for the knee label: the dense curve, the two line bands and each crossing
        // dot.
        val curveBoxes = ArrayList<RectF>()
        if (outlook.curve != null) {
            val boxMark = 3.dp.toPx()
            val boxStep = 2.dp.toPx()
            var bPrevX: Float? = null
            var bPrevY: Float? = null
            for (pr in outlook.sample(outlook.first, projEnd ?: outlook.last, 240)) {
                val mx = xPos(gutter, x0, xEndYears, w, years(t0, pr.first))
                val my = yPos(top, yLow, yMax, h2, pr.second.coerceAtMost(yMax))
                val ox = bPrevX ?: mx
                val oy = bPrevY ?: my
                val steps = max(1, ceil(
                    hypot((mx - ox).toDouble(), (my - oy).toDouble()) / boxStep).toInt())
                for (i in 1..steps) {
                    val sx = ox + (mx - ox) * i / steps
                    val sy = oy + (my - oy) * i / steps
                    curveBoxes.add(RectF(sx - boxMark, sy - boxMark, sx + boxMark, sy + boxMark))
                }
                bPrevX = mx
                bPrevY = my
                if (pr.second >= yMax) break
            }
        }
        for (v in listOf(warning, ceiling)) {
            val vy = yPos(top, yLow, yMax, h2, v)
            curveBoxes.add(RectF(gutter, vy - 3.dp.toPx(), gutter + w, vy + 3.dp.toPx()))
        }
        for (co in crossings) {
            val cx = xPos(gutter, x0, xEndYears, w, years(t0, co.date))
            val cy = yPos(top, yLow, yMax, h2, co.value)
            curveBoxes.add(RectF(cx - 4.dp.toPx(), cy - 4.dp.toPx(), 4.dp.toPx() + cx, 4.dp.toPx() + cy))
        }
        val sp = Paint(measureText).apply {
            color = accentWarm.toArgb()
            textSize = 10.dp.toPx()
        }
        val kGap = 4.dp.toPx()
        val plotBottom = top + h2
        val reach = 48.dp.toPx()
        // Candidate baselines below the knee run at 14, 18, 22 … dp, up to 48 dp and the plot
        // bottom. Those above run at −6, −10, −14 and −18 dp, which stays within 20 dp.
        val downs = generateSequence(14) { it + 4 }.map { it.dp.toPx() + ky }
            .takeWhile { it <= plotBottom - 2 && it <= ky + reach }.toList()
        val ups = generateSequence(-6) { it - 4 }.map { it.dp.toPx() + ky }
            .takeWhile { it >= ky - 20.dp.toPx() }.toList()
        // Tries right of the line at every depth, then left, then 10, 20 and 32 dp further out at
        // the first five depths, and finally above the knee on the left.
        fun spots(ww: Float): List<Pair<Float, Float>> =
            downs.map { (kx + kGap) to it } + downs.map { (kx - kGap - ww) to it } +
                listOf(10, 20, 32).map { it.dp.toPx() }.flatMap { dx ->
                    downs.take(5).flatMap { d -> listOf((kx + kGap + dx) to d, (kx - kGap - dx - ww) to d) }
                } +
                ups.map { (kx - kGap - ww) to it }
        // Tries the full label first and falls back to the short one; if neither fits anywhere, no
        // knee text is drawn.
        val pick = listOf(OutlookKnee.label(kneeMark.date, outlook.last),
            OutlookKnee.shortLabel(kneeMark.date, outlook.last)).firstNotNullOfOrNull { s ->
            val ww = sp.measureText(s)
            spots(ww).map { (sx, sy) -> RectF(sx, sy - sp.textSize, sx + ww, sy + 2) }
                .firstOrNull { r ->
                    r.left >= gutter && r.right <= gutter + w && r.top >= top &&
                        r.bottom <= plotBottom - 2 &&
                        taken.none { RectF.intersects(it, r) } &&
                        curveBoxes.none { RectF.intersects(it, r) }
                }
                ?.let { s to it }
        }
        if (pick != null) {
            val (s, r) = pick
            drawContext.canvas.nativeCanvas.drawText(s, r.left, r.bottom - 2, sp)
            taken.add(r)
        }
    }

    /* A wrapped note in the band above the replace line, where it fits. */
    val ap = Paint(measureText).apply { textSize = 10.dp.toPx() }
    // Wraps greedily to 60% of the plot width, and a line ending with a colon always breaks there,
    // so the text after "line:" starts a new line.
    val wrapW = w * 0.6f
    val lines = ArrayList<String>()
    for (word in "Past the replace line: rising risk of failure and thermal runaway".split(" ")) {
        val last = lines.lastOrNull()
        if (last != null && ap.measureText("$last $word") <= wrapW && !last.endsWith(":")) {
            lines[lines.size - 1] = "$last $word"
            continue
        }
        lines.add(word)
    }
    val lh = ap.textSize * 1.25f
    val blockW = lines.maxOf { ap.measureText(it) }
    val blockH = lh * lines.size
    val bandTop = top + 2.dp.toPx()
    // The band runs from 2 dp below the plot top to 4 dp above the replace line. If the line sits
    // too high, or every spot overlaps `taken`, the note is left out.
    val bandBottom = yPos(top, yLow, yMax, h2, ceiling) - 4.dp.toPx()
    // Tries the block centred in the band and then at its top, each first at the left and then at
    // the right.
    val tops = listOf((bandTop + bandBottom - blockH) / 2, bandTop)
    val lefts = listOf(gutter + 6.dp.toPx(), gutter + w - blockW - 4.dp.toPx())
    val spot = tops.flatMap { t -> lefts.map { l -> RectF(l, t, l + blockW, t + blockH) } }
        .firstOrNull { r ->
            r.top >= bandTop - 1 && r.bottom <= bandBottom + 1 &&
                taken.none { RectF.intersects(it, r) }
        }
    if (spot != null) {
        lines.forEachIndexed { i, line ->
            drawContext.canvas.nativeCanvas.drawText(line, spot.left,
                spot.top + (i + 1) * lh - ap.textSize * 0.25f, ap)
        }
    }

    // Dots are drawn last so they sit on top of every line and label.
    for (q in points)
        drawCircle(accent, 5.dp.toPx(), Offset(
            xPos(gutter, x0, xEndYears, w, years(t0, q.date)),
            yPos(top, yLow, yMax, h2, q.max)))

}

/** Draws the fitted curve between two dates, stopping where it reaches
 * the top of the plot. */
private fun DrawScope.drawCurve(
    outlook: OutlookCurve.Outlook,
    yMax: Double, accent: Color,
    t0: LocalDate, gutter: Float,
    x0: Double, xEndYears: Double, w: Float, top: Float, yLow: Double, h: Float,
    from: LocalDate, to: LocalDate, effect: PathEffect?,
) {
    val path = Path()
    var open = false
    // The first sample starts the path and later ones extend it. The loop breaks at the first
    // sample at or above yMax, whose y was clamped to the top, so the path ends on the top edge.
    for (pr in outlook.sample(from, to, 48)) {
        val px = xPos(gutter, x0, xEndYears, w, years(t0, pr.first))
        val py = yPos(top, yLow, yMax, h, pr.second.coerceAtMost(yMax))
        if (!open) { path.moveTo(px, py); open = true } else path.lineTo(px, py)
        if (pr.second >= yMax) break
    }
    drawPath(path, accent,
        style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, pathEffect = effect))
}
