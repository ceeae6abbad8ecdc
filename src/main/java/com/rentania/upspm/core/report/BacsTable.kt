package com.rentania.upspm.core.report

import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsCell
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.generex.BacsLine
import com.rentania.upspm.core.generex.BacsLook
import com.rentania.upspm.core.generex.BacsPage
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The Generex BACS page redrawn for reports: a blue title, an optional free-text block, one
 * table per battery string (coloured label bar, header, rows and the Σ Voltage / Target Voltage
 * footers), then an Information table and a dated caption. Built both as Word XML and as HTML
 * pages.
 *
 *   • the left columns are No. · Volt. [V] · Temp. [°F/°C] · Ri. [mΩ]
 *   • a value the look marks red prints red (BacsLook.red)
 *   • Status is a coloured dot
 *   • Equalize is a row of bars, the lit ones green
 *   • Charge is a bar filled to its percentage, with the figure on it
 *   • Charge, Equalize and Status only show when some row has them
 */
object BacsTable {

    class Block(
        /** Text of the string's coloured title bar. */
        val label: String,
        /** Temperature unit shown in the header, e.g. F or C. */
        val tempUnit: String,
        val rows: List<Row>,
        val sumVoltage: String,
        val targetVoltage: String,
        /** Colour name of the title bar. */
        val barColor: String = "",
    )

    class Row(
        val no: Int,
        val volts: String,
        val temp: String,
        val ri: String,
        /** Charge text; blank when the page shows none. */
        val charge: String,
        val look: BacsLook = BacsLook(),
    )

    class Data(
        val title: String,
        val blocks: List<Block>,
        val info: List<Pair<String, String>>,
        val caption: String,
        /** The page's free-text block above the strings, one entry per line, in page order. */
        val lines: List<BacsLine> = emptyList(),
    ) {
        /** Whether any row has a charge figure. */
        val hasCharge: Boolean get() = blocks.any { b -> b.rows.any { it.charge.isNotBlank() } }

        /** Whether any row has an equalize state. */
        val hasEqualize: Boolean get() = blocks.any { b -> b.rows.any { it.look.eqLit != null || it.look.eqActive != null } }

        /** Whether any row has a status colour. */
        val hasStatus: Boolean get() = blocks.any { b -> b.rows.any { it.look.status.isNotBlank() } }
    }

    /** The columns a report can show, in page order. */
    internal enum class Col { NO, VOLTS, TEMP, RI, CHARGE, EQ, STATUS }

    /**
     * Order comes from the enum declaration, so Word and HTML both follow it.
     */
    internal fun cols(d: Data): List<Col> = Col.entries.filter {
        when (it) {
            Col.CHARGE -> d.hasCharge
            Col.EQ     -> d.hasEqualize
            Col.STATUS -> d.hasStatus
            else       -> true
        }
    }

    /** Table header, as Generex prints it. */
    private fun head(c: Col, b: Block): String = when (c) {
        Col.NO     -> "No."
        Col.VOLTS  -> "Volt.\n[V]"
        Col.TEMP   -> "Temp.\n[°${b.tempUnit}]"
        Col.RI     -> "Ri.\n[mΩ]"
        Col.CHARGE -> "Charge\n[%]"
        Col.EQ     -> "Equalize"
        Col.STATUS -> "Status"
    }

    /** A text cell's value and whether it prints red. */
    private fun value(c: Col, r: Row): Pair<String, Boolean> = when (c) {
        Col.NO     -> r.no.toString() to false
        Col.VOLTS  -> r.volts to ("volts" in r.look.red)
        Col.TEMP   -> r.temp to ("temp" in r.look.red)
        Col.RI     -> r.ri to ("ri" in r.look.red)
        else       -> "" to false
    }

    /** The Charge figure as shown: a plain number gets a "%", anything else stays as it is. */
    internal fun chargeShown(v: String): String =
        if (v.isBlank() || v.toDoubleOrNull() == null) v else "$v%"

    /** The first number in [v], clamped to 0..100. */
    private fun chargePct(v: String): Double? =
        Regex("""(\d+(?:\.\d+)?)""").find(v)?.value?.toDoubleOrNull()?.coerceIn(0.0, 100.0)

    private fun footers(b: Block): List<String> {
        val sum = b.sumVoltage.takeIf { it.isNotBlank() }
        val target = b.targetVoltage.takeIf { it.isNotBlank() }
        return listOfNotNull(
            sum?.let { "Σ Voltage $it V" },
            target?.let { "$it [V] Target Voltage" },
        )
    }

    /** The row's equalize bars, or null when it has no equalize state. Bars default to 5 and are
     *  kept to 1..8; the lit count is kept within the bars. */
    internal fun eqOf(l: BacsLook): Eq? {
        // This must agree with Data.hasEqualize, or a column could show with no bars or hide bars.
        if (l.eqLit == null && l.eqActive == null) return null
        val bars = (l.eqBars ?: 5).coerceIn(1, 8)
        val lit = (l.eqLit ?: 0).coerceIn(0, bars)
        // A missing active flag counts as active. Only an explicit false greys the bars.
        return Eq(bars, lit, l.eqActive != false)
    }

    /**
     * An inactive row is all grey, whatever its lit count.
     */
    private fun eqColor(e: Eq, i: Int) = if (!e.active) EQ_INACTIVE else if (i < e.lit) EQ_LIT else EQ_OFF

    class Eq(val bars: Int, val lit: Int, val active: Boolean)

    /** The Charge bar's fill colour. */
    fun chargeHex(c: String) = when (c) {
        "blue"   -> "5B9BD5"
        "yellow" -> "F0C419"
        "orange" -> "F08A24"
        "red"    -> "E0452B"
        "grey"   -> "ADACAC"
        else     -> CHARGE_GREEN
    }

    // ── Word: rebuild the table with real Word columns ──────────────────────

    /** Every BACS string table carries this <w:tblCaption>, so [isWordTable] can recognise it. */
    const val WORD_CAPTION = "Generex BACS"

    /**
     * This needs the exact self-closing element that tblPr writes. wordInfo's table carries the
     * caption as well.
     */
    fun isWordTable(table: String): Boolean = "<w:tblCaption w:val=\"$WORD_CAPTION\"/>" in table

    /** Word measures in twips (1/20 pt); the pixel figures are for the HTML pages. */
    private const val TW = 15                        // twips per px
    private const val PAGE_PX  = 880
    private const val ROW_PX   = 17
    private const val LINE_PX  = 18                  // each free-text line
    private const val HEAD_PX  = 53                  // table bar and header
    private const val TITLE_PX = 34
    private const val CAPTION_PX = 24
    private const val GAP_PX   = 8

    const val PAGE_TW = 12800
    const val ROW_TW = 240
    const val HEAD_TW = 420
    const val BAR_TW = 300
    const val TITLE_TW = 400
    const val LINE_TW = 270
    const val GAP_TW = 120
    const val CAPTION_TW = 320
    const val PIC_PX = 14
    private const val BODY_SZ = 17                   // 8.5pt in half-points
    private const val CHARGE_SZ = 16                 // 8pt
    const val CHARGE_W_TW = 810
    const val CHARGE_H_TW = 190
    const val CHARGE_GREEN = "67CC22"
    const val CHARGE_EDGE  = "3E8E1E"                // the bar's frame

    const val EQ_LIT      = "0FAA20"
    const val EQ_OFF      = "D2D2D2"
    const val EQ_INACTIVE = "9A9A9A"

    const val TITLE_BLUE = "3A7BBF"
    const val GRID = "D6D6D6"
    const val FOOTER = "EDEDED"
    const val INK = "333333"
    const val RED_TEXT = "D9381E"
    const val BAR = "8C8C8C"

    fun barHex(c: String) = when (c) {
        "blue"   -> "3A7BBF"
        "green"  -> "53B14B"
        "yellow" -> "E6B800"
        "orange" -> "E8822A"
        "red"    -> "D24D25"
        else     -> BAR
    }

    /** Status dot colour, or null for no dot. */
    fun dotHex(c: String) = when (c) {
        "blue"   -> "3A7BBF"
        "green"  -> "2DBE3C"
        "grey"   -> "ADACAC"
        "yellow" -> "F0C419"
        "orange" -> "F08A24"
        "red"    -> "E0452B"
        else     -> null
    }

    fun interface Pictures {
        /** A run showing the picture [png] registered under [key], lowered by [downPt] points. */
        fun run(key: String, widthPx: Double, heightPx: Double, downPt: Double, png: () -> ByteArray): String
    }

    /** The visit's BACS capture as report data, or null when no string has rows. */
    fun of(visit: Visit): Data? {
        val c = visit.generexCapture
        val page = c.page ?: return null
        if (page.strings.all { it.rows.isEmpty() }) return null
        // When acceptedAt is blank, the pull time dates the caption.
        return of(page, c.title, c.acceptedAt.ifBlank { visit.generexPulledAt })
    }

    /** A cell's trimmed text, empty when missing. */
    private fun cellText(c: BacsCell?): String = c?.value?.trim().orEmpty()

    fun of(page: BacsPage, title: String, readAt: String): Data {
        // Empty strings are dropped before numbering, so "String n" counts only the strings shown.
        val blocks = page.strings.filter { it.rows.isNotEmpty() }.mapIndexed { i, s ->
            Block(
                label = s.label.trim().ifBlank { "String ${i + 1}" },
                tempUnit = s.tempUnit.trim().uppercase().ifBlank { "F" },
                // rows in No. order
                rows = s.rows.sortedBy { it.no }.map { r ->
                    Row(r.no, cellText(r.volts), cellText(r.temp), cellText(r.ri), cellText(r.charge), r.look)
                },
                sumVoltage = cellText(s.sumVoltage),
                targetVoltage = cellText(s.targetVoltage),
                barColor = s.barColor,
            )
        }
        return Data(
            title = title.trim(),
            blocks = blocks,
            info = page.info.map { (k, c) -> k.trim() to cellText(c) }.filter { it.first.isNotBlank() && it.second.isNotBlank() },
            caption = caption(readAt),
            lines = page.lines.filter { it.text.isNotBlank() },
        )
    }

    fun caption(readAt: String): String {
        val day = dateOf(readAt)
        return "Generex BACS readings, transcribed from the card's BACS page" +
            (if (day.isNotBlank()) " on $day." else ".")
    }

    /** An ISO date-time or date as MM/dd/yyyy; empty when it can't be read. */
    private val usDate = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US)
    private fun dateOf(iso: String): String {
        val s = iso.trim()
        if (s.isBlank()) return ""
        // A value with an offset or zone fails the first parse and is read by its first ten
        // characters. Anything unreadable gives "".
        return runCatching { LocalDateTime.parse(s).toLocalDate().format(usDate) }
            .recoverCatching { LocalDate.parse(s.take(10)).format(usDate) }
            .getOrDefault("")
    }

    // ── building the table XML ──────────────────────────────────────────────

    fun titleOf(d: Data) = d.title.ifBlank { "BACS" }

    /** The free-text lines, one row each, with a dot when the line has one. */
    private fun wordLines(d: Data, pics: Pictures): String {
        // maxOf throws on an empty list, so this runs only when there are lines.
        val tw = d.lines.maxOf { textTw(it.text, 19) } + 165 + 200
        val sb = StringBuilder("<w:tbl>").append(tblPr(tw, null, mar(0, 0), false))
            .append("<w:tblGrid><w:gridCol w:w=\"$tw\"/></w:tblGrid>")
        d.lines.forEach { l ->
            val dot = dotHex(l.dot)?.let { dotRun(pics, it, downPt = 1.0) + run("\u00A0\u00A0", 19) } ?: ""
            sb.append(row(cell(tw, dot + run(l.text, 19), jc = "left"), LINE_TW, keepNext = true))
        }
        return sb.append("</w:tbl>").toString()
    }

    private fun wordTitle(d: Data): String {
        val t = titleOf(d)
        val tw = textTw(t, 24) + 420 + 120   // both 210-twip side margins, plus a gap
        return "<w:tbl>" + tblPr(tw, null, mar(0, 210), false) + "<w:tblGrid><w:gridCol w:w=\"$tw\"/></w:tblGrid>" +
            row(cell(tw, run(t, 24, color = "FFFFFF"), fill = TITLE_BLUE), TITLE_TW, keepNext = true) + "</w:tbl>"
    }

    /** Estimated width of [s] in twips at half-point size [sz], from rough Arial advance widths. */
    internal fun textTw(s: String, sz: Int, bold: Boolean = false): Int {
        var em = 0.0
        for (c in s) em += when {
            c in "il.,:;'|!" -> .25
            c in "fjtrI[]()- \u00A0" -> .32
            c in "mwMW" -> .84
            c.isUpperCase() -> .68
            c.isDigit() -> .556
            else -> .53
        }
        // sz is in half-points, so em·sz·10 is em·points·20, in twips. E.g. "BACS" at 24 is 4·0.68
        // = 2.72 em, which is 653 twips.
        return Math.round(sz * em * 10 * (if (bold) 1.06 else 1.0)).toInt()
    }

    private fun run(text: String, size: Int = BODY_SZ, bold: Boolean = false, color: String = INK, italic: Boolean = false, font: String = "Arial"): String {
        val props = buildString {
            append("<w:rFonts w:ascii=\"$font\" w:hAnsi=\"$font\" w:cs=\"$font\"/>")
            if (bold) append("<w:b/><w:bCs/>")
            if (italic) append("<w:i/><w:iCs/>")
            append("<w:color w:val=\"$color\"/><w:sz w:val=\"$size\"/><w:szCs w:val=\"$size\"/>")
        }
        return "<w:r><w:rPr>$props</w:rPr><w:t xml:space=\"preserve\">${Xml.wordText(text)}</w:t></w:r>"
    }

    /** A paragraph with single line spacing and no space before or after unless asked. */
    private fun para(
        runs: String, jc: String = "center", keepNext: Boolean = false,
        before: Int = 0, after: Int = 0, pageBreak: Boolean = false,
        indLeft: Int = 0, indRight: Int = 0, markSz: Int = 17,
    ) = "<w:p><w:pPr>${if (keepNext) "<w:keepNext/>" else ""}${if (pageBreak) "<w:pageBreakBefore/>" else ""}" +
        "<w:spacing w:before=\"$before\" w:after=\"$after\" w:line=\"240\" w:lineRule=\"auto\"/>" +
        (if (indLeft != 0 || indRight != 0) "<w:ind w:left=\"$indLeft\" w:right=\"$indRight\"/>" else "") +
        "<w:jc w:val=\"$jc\"/><w:rPr><w:sz w:val=\"$markSz\"/><w:szCs w:val=\"$markSz\"/></w:rPr></w:pPr>$runs</w:p>"

    /** An empty paragraph exactly [tw] twips tall, with a tiny mark. */
    private fun spacer(tw: Int) = "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"$tw\" w:lineRule=\"exact\"/>" +
        "<w:jc w:val=\"center\"/><w:rPr><w:sz w:val=\"2\"/><w:szCs w:val=\"2\"/></w:rPr></w:pPr></w:p>"

    /** The 1-pt spacer that follows a Charge bar. */
    private val TINY_PARA = spacer(20)

    private fun cellXml(width: Int, body: String, fill: String? = null, span: Int = 1, vAlign: String = "center") =
        "<w:tc><w:tcPr><w:tcW w:w=\"$width\" w:type=\"dxa\"/>" +
            (if (span > 1) "<w:gridSpan w:val=\"$span\"/>" else "") +
            (if (fill != null) "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"$fill\"/>" else "") +
            "<w:vAlign w:val=\"$vAlign\"/></w:tcPr>$body</w:tc>"

    /** A cell holding one paragraph of [content]. */
    private fun cell(
        width: Int, content: String, fill: String? = null, span: Int = 1,
        jc: String = "center", vAlign: String = "center",
        markSz: Int = BODY_SZ,
    ) = cellXml(width, para(content, jc, markSz = markSz), fill, span, vAlign)

    /**
     * The exact height clips taller content. Header rows repeat at the top of each page a table
     * runs onto.
     */
    private fun row(cells: String, height: Int, header: Boolean = false, keepNext: Boolean = false) =
        "<w:tr><w:trPr><w:cantSplit/><w:trHeight w:val=\"$height\" w:hRule=\"exact\"/>" +
            (if (header) "<w:tblHeader/>" else "") + "</w:trPr>" +
            (if (keepNext) withKeepNext(cells) else cells) + "</w:tr>"

    /** Adds keepNext to the cells' plain paragraphs, holding the row with the next one. */
    private fun withKeepNext(cells: String) = cells.replace(
        "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"240\"",
        "<w:p><w:pPr><w:keepNext/><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"240\"",
    )

    /** Table properties; with no [borders] every border is nil. */
    private fun tblPr(widthTw: Int, borders: String?, mar: String, caption: Boolean = true) =
        "<w:tblPr><w:tblW w:w=\"$widthTw\" w:type=\"dxa\"/><w:jc w:val=\"center\"/><w:tblBorders>" +
            (borders ?: listOf("top", "left", "bottom", "right", "insideH", "insideV").joinToString("") { "<w:$it w:val=\"nil\"/>" }) +
            "</w:tblBorders><w:tblLayout w:type=\"fixed\"/><w:tblCellMar>$mar</w:tblCellMar>" +
            (if (caption) "<w:tblCaption w:val=\"$WORD_CAPTION\"/>" else "") + "</w:tblPr>"

    private fun mar(top: Int, side: Int) =
        "<w:top w:w=\"$top\" w:type=\"dxa\"/><w:left w:w=\"$side\" w:type=\"dxa\"/>" +
        "<w:bottom w:w=\"$top\" w:type=\"dxa\"/><w:right w:w=\"$side\" w:type=\"dxa\"/>"

    /**
     * In OOXML, border sz is in eighths of a point, so 4 is half a point.
     */
    private fun grid(color: String, sz: Int = 4) = listOf("top", "left", "bottom", "right", "insideH", "insideV")
        .joinToString("") { "<w:$it w:val=\"single\" w:sz=\"$sz\" w:space=\"0\" w:color=\"$color\"/>" }

    // ── the charge bar ──────────────────────────────────────────────────────

    /** The Charge bar as a framed one-row nested table: a filled cell sized to the percentage and
     *  a white remainder, the figure placed in whichever part has room for it. */
    internal fun wordCharge(v: String, color: String): String {
        // A blank charge still returns a paragraph, so the cell keeps its required paragraph.
        if (v.isBlank()) return para("")
        val shown = chargeShown(v)
        val w = CHARGE_W_TW
        val f = chargeFillTw(v).coerceIn(0, w)
        val tw = textTw(shown, CHARGE_SZ) + 20
        val text = run(shown, CHARGE_SZ, color = "222222")
        fun p(t: String, l: Int = 0, r: Int = 0) = para(t, indLeft = l, indRight = r, markSz = CHARGE_SZ)
        val cells = when {
            // A full or an empty bar is a single cell; a second cell would have no width.
            f >= w -> listOf(Triple(w, chargeHex(color), p(text)))
            f <= 0 -> listOf(Triple(w, "FFFFFF", p(text)))
            // The figure goes in the filled part when that part is wider than the white one by at
            // least the figure's width. The left indent of w - f then centres it on the whole bar.
            // E.g. "75" gives f = 608, leaving 2·608 - 810 = 406 twips, which is more than the 283
            // that "75%" needs.
            f * 2 - w >= tw -> listOf(Triple(f, chargeHex(color), p(text, w - f)), Triple(w - f, "FFFFFF", p("")))
            // This is the mirror case. A right indent of f centres the text in the white cell on
            // the whole bar as well.
            w - f * 2 >= tw -> listOf(Triple(f, chargeHex(color), p("")), Triple(w - f, "FFFFFF", p(text, r = f)))
            // When neither part has room, the figure sits in the wider part, centred on that part
            // alone.
            f >= w - f -> listOf(Triple(f, chargeHex(color), p(text)), Triple(w - f, "FFFFFF", p("")))
            else -> listOf(Triple(f, chargeHex(color), p("")), Triple(w - f, "FFFFFF", p(text)))
        }

        val sb = StringBuilder("<w:tbl>")
        sb.append(tblPr(w,
            "<w:top w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"$CHARGE_EDGE\"/>" +
                "<w:left w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"$CHARGE_EDGE\"/>" +
                "<w:bottom w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"$CHARGE_EDGE\"/>" +
                "<w:right w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"$CHARGE_EDGE\"/>" +
                "<w:insideH w:val=\"nil\"/><w:insideV w:val=\"nil\"/>",
            mar(0, 0), false))
        sb.append("<w:tblGrid>")
        cells.forEach { sb.append("<w:gridCol w:w=\"${it.first}\"/>") }
        sb.append("</w:tblGrid>")
        sb.append("<w:tr><w:trPr><w:cantSplit/><w:trHeight w:val=\"$CHARGE_H_TW\" w:hRule=\"exact\"/></w:trPr>")
        cells.forEach { (cw, fill, body) -> sb.append(cellXml(cw, body, fill)) }
        sb.append("</w:tr></w:tbl>")
        // An OOXML table cell must end with a paragraph, so the nested bar cannot be the last
        // thing in its cell.
        return sb.toString() + TINY_PARA
    }

    /** The Charge bar's fill width in twips. */
    internal fun chargeFillTw(v: String) = Math.round((chargePct(v) ?: 0.0) / 100.0 * CHARGE_W_TW).toInt()

    /** The equalize bars as a PNG, [scale] image pixels per CSS pixel. */
    internal fun eqPng(e: Eq, scale: Int = 4): ByteArray {
        // Each bar is 3 px wide with a 1 px gap, so bars·4 - 1 px. The picture is at least PIC_PX
        // wide; 8 bars give 31 px. eqWidthPx must give the same figure.
        val w = kotlin.math.max(PIC_PX, e.bars * 3 + (e.bars - 1)) * scale
        val h = scale * PIC_PX
        val left = (w - (e.bars * 4 - 1) * scale) / 2
        // At scale 4 this is (44 + 56) / 2 = 50, so the bars end 12.5 px down and the tallest
        // starts at 1.5 px.
        val bottom = (scale * 11 + h) / 2       // the tallest bar is 11 px, centred in the height
        // -1 is opaque white, the background behind the bars.
        val img = IntArray(w * h) { -1 }
        for (i in 0 until e.bars) {
            // Integer division. Five bars give 3, 5, 7, 9, 11 px. A single bar divides by 1 and is
            // 3 px.
            val bh = i * 8 / kotlin.math.max(1, e.bars - 1) + 3   // heights run from 3 to 11 px
            // The alpha byte is set so the colour is opaque.
            val argb = eqColor(e, i).toInt(16) or 0xFF000000.toInt()
            for (y in bottom - bh * scale until bottom) for (x in left + i * 4 * scale until left + (i * 4 + 3) * scale) img[y * w + x] = argb
        }
        return BacsImage.png(ArgbImage(w, h, img))
    }

    /** The equalize picture's width in CSS pixels. */
    internal fun eqWidthPx(e: Eq): Double = kotlin.math.max(PIC_PX, e.bars * 3 + (e.bars - 1)).toDouble()

    /** A status dot of [px] CSS pixels as a PNG, [scale] image pixels per CSS pixel. */
    internal fun dotPng(hex: String, px: Int = 11, scale: Int = 4): ByteArray {
        // E.g. an 11 px dot at scale 4 is drawn in a 56-pixel square with a radius of 22. The
        // square never goes below PIC_PX, matching the box in dotRun.
        val n = kotlin.math.max(px, PIC_PX) * scale
        val c = n / 2.0
        val r = px * scale / 2.0
        val base = hex.toInt(16)
        val out = IntArray(n * n)
        // 4×4 supersampling for the edge, with a light inner shade towards the lower right
        val ss = 4
        for (y in 0 until n) for (x in 0 until n) {
            var cover = 0
            var shade = 0.0
            for (sy in 0 until ss) for (sx in 0 until ss) {
                val px0 = x + (sx + 0.5) / ss
                val py0 = y + (sy + 0.5) / ss
                if (kotlin.math.hypot(px0 - c, py0 - c) <= r) {
                    cover++
                    val d2 = kotlin.math.hypot(px0 - (c - scale * 2), py0 - (c - scale * 2))
                    // The darkening is measured from a point 2 px up and left of centre. It ramps
                    // over 3 px towards the rim, to at most 18%.
                    shade += ((d2 - (r - scale * 1.5)) / (scale * 3.0)).coerceIn(0.0, 1.0) * 0.18
                }
            }
            val a = cover.toDouble() / (ss * ss)
            val k = if (cover == 0) 1.0 else 1.0 - shade / cover
            // Partly covered pixels blend towards white by their coverage, so the dot suits a
            // white cell. Every pixel is opaque.
            fun ch(sh: Int): Int = (255 * (1 - a) + (base shr sh and 0xFF) * k * a).toInt().coerceIn(0, 255)
            out[y * n + x] = (ch(16) shl 16) or 0xFF000000.toInt() or (ch(8) shl 8) or ch(0)
        }
        return BacsImage.png(ArgbImage(n, n, out))
    }

    private fun dotRun(pics: Pictures, hex: String, px: Int = 11, downPt: Double = 0.0): String {
        val box = kotlin.math.max(px, PIC_PX).toDouble()
        // The key holds the size and the colour, so equal dots give the same key.
        return pics.run("dot$px-$hex", box, box, downPt) { dotPng(hex, px) }
    }

    private fun eqRun(pics: Pictures, e: Eq): String =
        pics.run("eq-${e.bars}-${e.lit}-${e.active}", eqWidthPx(e), 14.0, 0.0) { eqPng(e) }

    /** Estimated height of a block in twips: its rows and footers, header and bar. */
    private fun blockTw(b: Block, rows: Int = b.rows.size) = (footers(b).size + rows) * ROW_TW + HEAD_TW + BAR_TW

    /** Estimated height of the title, its gap and the free-text lines in twips. */
    private fun titleTw(d: Data) = TITLE_TW + GAP_TW + if (d.lines.isEmpty()) 0 else d.lines.size * LINE_TW + GAP_TW

    /** Whether the block, behind the title if asked, fits on one page. */
    internal fun fitsPage(d: Data, b: Block, withTitle: Boolean) =
        blockTw(b) + (if (withTitle) titleTw(d) else 0) <= PAGE_TW

    /** One string as a table: the coloured bar, the header, its rows and its footers. */
    internal fun wordTable(d: Data, b: Block, pics: Pictures, whole: Boolean): String {
        val cs = cols(d)
        val w = cs.map { width(it) }
        val total = w.sum()
        val sb = StringBuilder("<w:tbl>")
        sb.append(tblPr(total, grid(GRID), mar(0, 75)))
        sb.append("<w:tblGrid>")
        w.forEach { sb.append("<w:gridCol w:w=\"$it\"/>") }
        sb.append("</w:tblGrid>")
        sb.append(row(cell(total, run(b.label, 19, bold = true, color = "FFFFFF"), fill = barHex(b.barColor), span = w.size), BAR_TW, header = true, keepNext = true))
        val head = cs.mapIndexed { i, c ->
            cell(w[i], run(head(c, b), BODY_SZ, bold = true), jc = if (c == Col.NO || c == Col.EQ || c == Col.STATUS) "center" else "left", vAlign = "top")
        }.joinToString("")
        sb.append(row(head, HEAD_TW, header = true, keepNext = true))
        val foot = footers(b)
        b.rows.forEachIndexed { k, r ->
            val cells = cs.mapIndexed { i, c ->
                when (c) {
                    // The spacer lowers the bar 25 twips inside the top-aligned cell.
                    Col.CHARGE -> cellXml(w[i], spacer(25) + wordCharge(r.charge, r.look.chargeColor), vAlign = "top")
                    Col.EQ -> cell(w[i], eqOf(r.look)?.let { eqRun(pics, it) } ?: "", markSz = 2)
                    Col.STATUS -> cell(w[i], dotHex(r.look.status)?.let { dotRun(pics, it) } ?: "", markSz = 2)
                    else -> value(c, r).let { (v, red) -> cell(w[i], run(v, BODY_SZ, color = if (red) RED_TEXT else INK), jc = if (c == Col.NO) "center" else "left") }
                }
            }.joinToString("")
            val last = k == b.rows.lastIndex
            // a whole table holds together; a split one only keeps its last row with the footers
            val keep = if (whole) !last || foot.isNotEmpty() else last && foot.isNotEmpty()
            sb.append(row(cells, ROW_TW, keepNext = keep))
        }
        foot.forEachIndexed { i, f ->
            sb.append(row(cell(total, run(f, BODY_SZ, bold = true), fill = FOOTER, span = w.size, jc = "left"), ROW_TW, keepNext = i < foot.lastIndex))
        }
        sb.append("</w:tbl>")
        return sb.toString()
    }

    /** A column's width in twips. */
    private fun width(c: Col) = widthPx(c) * TW

    /** A column's width in CSS pixels. */
    private fun widthPx(c: Col) = when (c) {
        Col.NO -> 34; Col.VOLTS -> 56; Col.TEMP -> 56; Col.RI -> 56
        Col.CHARGE -> 72; Col.EQ -> 64; Col.STATUS -> 50
    }

    /** The page's Information entries as a two-column table; empty when there are none. */
    internal fun wordInfo(d: Data): String {
        if (d.info.isEmpty()) return ""
        val w = listOf(2850, 3450)
        val sb = StringBuilder("<w:tbl>")
        sb.append(tblPr(w.sum(), grid(GRID), mar(0, 75)))
        sb.append("<w:tblGrid>")
        w.forEach { sb.append("<w:gridCol w:w=\"$it\"/>") }
        sb.append("</w:tblGrid>")
        sb.append(row(cell(w.sum(), run("Information", BODY_SZ, bold = true), fill = FOOTER, span = w.size, jc = "left"), ROW_TW, header = true, keepNext = true))
        d.info.forEach { (k, v) ->
            sb.append("<w:tr><w:trPr><w:cantSplit/><w:trHeight w:val=\"$ROW_TW\"/></w:trPr>" +
                cell(w[0], run(k), jc = "left") + cell(w[1], run(v), jc = "left") + "</w:tr>")
        }
        sb.append("</w:tbl>")
        return sb.toString()
    }

    /** The whole BACS section as Word body XML: title, lines, one table per string, information
     *  and caption, with page breaks placed from the estimated heights. */
    fun word(d: Data, pics: Pictures): String = buildString {
        var used: Int? = null
        val first = d.blocks.firstOrNull()
        val titleH = titleTw(d)
        // a first block that can't share a page with the title is counted as bar, header and four rows
        val firstH = if (first != null) { if (fitsPage(d, first, true)) blockTw(first) else 1680 } else 0
        // The title moves to a new page when it and the first table take more than half a page.
        // E.g. a title with no lines is 400 + 120 = 520, and a table of 20 rows with 2 footers is
        // 22·240 + 420 + 300 = 6000. 6520 is more than 6400, so the break comes first.
        val breakFirst = titleH + firstH > PAGE_TW / 2
        append(para("", keepNext = true, before = if (breakFirst) 0 else GAP_TW, after = GAP_TW, pageBreak = breakFirst, markSz = 2))
        if (breakFirst) used = 0
        append(wordTitle(d))
        if (d.lines.isEmpty()) {
            append(para("", keepNext = true, after = 60, markSz = 8))
        } else {
            append(para("", keepNext = true, after = 60, markSz = 2))
            append(wordLines(d, pics))
            append(para("", keepNext = true, after = 60, markSz = 2))
        }
        // the page height used so far, known only once a page break has been placed
        used = used?.let { it + titleTw(d) }
        d.blocks.forEachIndexed { i, b ->
            val whole = fitsPage(d, b, false)
            val h = blockTw(b)
            if (i > 0) {
                val u = used
                // Only a table that fits on one page may force a break. While the page position is
                // unknown, a break comes only when the table is taller than half a page.
                val breakHere = whole && (if (u == null) h > PAGE_TW / 2 else u + GAP_TW + h > PAGE_TW)
                append(para("", keepNext = true, before = if (breakHere) 0 else GAP_TW, pageBreak = breakHere, markSz = 2))
                used = if (breakHere) 0 else u?.plus(GAP_TW)
            }
            append(wordTable(d, b, pics, whole))
            if (whole) {
                used = used?.plus(h)
            } else {
                // a split table: what is left of it on its last page
                val perPage = 50
                // What is left of a split table on its last page. The first page takes (PAGE_TW -
                // used - BAR_TW - HEAD_TW) / ROW_TW rows and footers, then each later page takes
                // 50, which is what a fresh page holds: (12800 - 720) / 240 = 50. E.g. 80 rows and
                // 2 footers from the top of a page leave 82 - 50 = 32, so used becomes 32·240 +
                // 720 = 8400. The bar and header are counted again because header rows repeat on
                // each page.
                val over = (b.rows.size + footers(b).size - ((PAGE_TW - (used ?: 0) - BAR_TW - HEAD_TW) / ROW_TW).coerceAtLeast(0)) % perPage
                used = over * ROW_TW + HEAD_TW + BAR_TW
            }
        }
        wordInfo(d).takeIf { it.isNotBlank() }?.let {
            append(para("", keepNext = true, before = 60, markSz = 2))
            append(it)
        }
        append(para(run(d.caption, 16, color = "666666", italic = true), before = 80, after = 120))
    }

    // ── the table as HTML, one block per page ──────────────────────────────

    private fun esc(s: String) = OhmeeReport.esc(s).replace("\n", "<br>")

    private fun dot(hex: String) = "<span class=\"dot\" style=\"background:#$hex\"></span>"

    private fun chargeBox(v: String, color: String): String {
        if (v.isBlank()) return ""
        val pct = chargePct(v)
        // Locale.US keeps a decimal comma out of the CSS width. With no number, the figure shows
        // without any fill.
        val fill = pct?.let { "<i style=\"width:${"%.0f".format(Locale.US, it)}%;background:#${chargeHex(color)}\"></i>" }.orEmpty()
        return "<span class=\"chg\">$fill<b>${esc(chargeShown(v))}</b></span>"
    }

    private fun eqBars(e: Eq) = buildString {
        append("<span class=\"eq\">")
        for (i in 0 until e.bars)
            append("<i style=\"height:${i * 8 / kotlin.math.max(1, e.bars - 1) + 3}px;background:#${eqColor(e, i)}\"></i>")
        append("</span>")
    }

    /** One string's table for [rows], with its footers when [withFooter]. */
    private fun htmlTable(d: Data, b: Block, rows: List<Row>, withFooter: Boolean): String {
        val cs = cols(d)
        val widths = cs.map { widthPx(it) }
        val w = widths.sum()
        return buildString {
            append("<table style=\"width:${w}px\"><colgroup>${widths.joinToString("") { "<col style=\"width:${it}px\">" }}</colgroup><thead>")
            append("<tr class=\"sbar\"><th colspan=\"${widths.size}\" style=\"background:#${barHex(b.barColor)}\">${esc(b.label)}</th></tr><tr>")
            cs.forEach { c ->
                val cl = if (c == Col.NO || c == Col.EQ || c == Col.STATUS) " class=\"c\"" else ""
                append("<th$cl>${esc(head(c, b))}</th>")
            }
            append("</tr></thead><tbody>")
            rows.forEach { r ->
                append("<tr>")
                cs.forEach { c ->
                    when (c) {
                        Col.CHARGE -> append("<td class=\"c\">${chargeBox(r.charge, r.look.chargeColor)}</td>")
                        Col.EQ -> append("<td class=\"c\">${eqOf(r.look)?.let { eqBars(it) } ?: ""}</td>")
                        Col.STATUS -> append("<td class=\"c\">${dotHex(r.look.status)?.let { dot(it) } ?: ""}</td>")
                        else -> {
                            val (v, red) = value(c, r)
                            append("<td${(listOfNotNull(if (c == Col.NO) "c" else null, if (red) "red" else null).joinToString(" ")).let { cl -> if (cl.isNotBlank()) " class=\"$cl\"" else "" }}>${esc(v)}</td>")
                        }
                    }
                }
                append("</tr>")
            }
            if (withFooter) footers(b).forEach { f -> append("<tr class=\"ft\"><td colspan=\"${widths.size}\">${esc(f)}</td></tr>") }
            append("</tbody></table>")
        }
    }

    private fun htmlInfo(d: Data): String = buildString {
        append("<table class=\"info\" style=\"width:420px\"><colgroup><col style=\"width:190px\"><col style=\"width:230px\"></colgroup><tbody><tr class=\"ft\"><td colspan=\"2\">Information</td></tr>")
        d.info.forEach { (k, v) -> append("<tr><td>${esc(k)}</td><td>${esc(v)}</td></tr>") }
        append("</tbody></table>")
    }

    /** The free-text above the strings, one line per row with its dot. */
    private fun htmlLines(d: Data): String = buildString {
        append("<div class=\"lines\">")
        d.lines.forEach { append("<div>${dotHex(it.dot)?.let(::dot) ?: ""}<span>${esc(it.text)}</span></div>") }
        append("</div>")
    }

    /** The BACS body split into HTML pages of at most PAGE_PX estimated height. */
    fun htmlPages(d: Data): List<String> {
        val pages = ArrayList<String>()
        var cur = StringBuilder(); var used = 0
        // Only a non-empty page is kept, so a flush at the top of a page adds nothing.
        fun flush() { if (cur.isNotEmpty()) pages += cur.toString(); cur = StringBuilder(); used = 0 }

        cur.append("<div class=\"ttl\">${esc(titleOf(d))}</div>"); used += TITLE_PX
        if (d.lines.isNotEmpty()) { cur.append(htmlLines(d)); used += d.lines.size * LINE_PX + GAP_PX }

        d.blocks.forEach { b ->
            var left = b.rows; val footPx = footers(b).size * ROW_PX
            while (left.isNotEmpty()) {
                // start a new page rather than open a table with fewer than four rows
                if ((PAGE_PX - used - GAP_PX - HEAD_PX) / ROW_PX < kotlin.math.min(4, left.size)) flush()
                // When the rows don't all fit, room rows are taken. From a fresh page, room is
                // (880 - 61) / 17 = 48.
                val space = PAGE_PX - used - GAP_PX - HEAD_PX
                val room = space / ROW_PX
                // the whole table when it fits with its footers; when only the rows fit, the last
                // one moves on with the footers
                val take = when {
                    // Case one: all rows plus footers fit. Case two: only the rows fit, so one row
                    // is held back to open the next page with the footers. E.g. with the title
                    // above, space is 880 - 34 - 8 - 53 = 785. Then 45 rows and 2 footers need
                    // 799, so 44 are taken here.
                    left.size * ROW_PX + footPx <= space -> left.size
                    left.size <= room -> kotlin.math.max(1, left.size - 1)
                    else -> room
                }
                val part = left.take(take); left = left.drop(take)
                cur.append(htmlTable(d, b, part, left.isEmpty()))
                // The gap is counted for every table, including the first on a page.
                used += part.size * ROW_PX + GAP_PX + HEAD_PX + if (left.isEmpty()) footPx else 0
                if (left.isNotEmpty()) flush()
            }
        }
        if (d.info.isNotEmpty()) {
            // The extra row is the Information heading.
            val infoPx = (d.info.size + 1) * ROW_PX
            if (used + GAP_PX + infoPx > PAGE_PX) flush()
            cur.append(htmlInfo(d)); used += infoPx + GAP_PX
        }
        if (used + CAPTION_PX > PAGE_PX) flush()
        cur.append("<div class=\"cap\">${esc(d.caption)}</div>")
        flush()
        // Each page carries its own styles, so any page can be shown alone.
        return pages.map { "$CSS<div class=\"bacs\">$it</div>" }
    }

    /** Styles for the HTML pages. */
    private const val CSS =
        "<style>\n" +
        ".bacs{font-family:Arial,Helvetica,sans-serif;color:#333333;display:flex;flex-direction:column;align-items:center;gap:8px}\n" +
        ".bacs .ttl{background:#3A7BBF;color:#fff;font-size:17px;padding:4px 14px;border-radius:3px}\n" +
        ".bacs .lines{display:flex;flex-direction:column;gap:2px;font-size:13px}\n" +
        ".bacs .lines div{height:16px;line-height:16px;display:flex;align-items:center;gap:7px}\n" +
        ".bacs table{border-collapse:collapse;font-size:12px;table-layout:fixed;margin:0}\n" +
        ".bacs td,.bacs th{border:1px solid #D6D6D6;padding:0 5px;height:16px;line-height:16px;text-align:left;white-space:nowrap;font-family:Arial,Helvetica,sans-serif;letter-spacing:0;text-transform:none;color:#333333}\n" +
        ".bacs th{font-weight:bold;font-size:12px;line-height:1.1;height:30px;vertical-align:top;padding-top:2px}\n" +
        ".bacs td.c,.bacs th.c{text-align:center}\n" +
        ".bacs td.red{color:#D9381E}\n" +
        ".bacs .sbar th{color:#fff;font-size:13.5px;text-align:center;height:20px;line-height:20px;vertical-align:middle;padding:0}\n" +
        ".bacs .ft td{background:#EDEDED;font-weight:bold}\n" +
        ".bacs .chg{display:inline-block;position:relative;width:54px;height:12px;border:1px solid #3E8E1E;border-radius:2px;background:#fff;vertical-align:middle;text-align:center;font-size:11px;line-height:12px;overflow:hidden}\n" +
        ".bacs .chg i{position:absolute;left:0;top:0;bottom:0}\n" +
        ".bacs .chg b{position:relative;font-weight:normal;color:#222}\n" +
        ".bacs .eq{display:inline-flex;align-items:flex-end;gap:1px;height:11px;vertical-align:middle}\n" +
        ".bacs .eq i{display:inline-block;width:3px}\n" +
        ".bacs .dot{display:inline-block;flex:none;width:11px;height:11px;border-radius:50%;vertical-align:middle;box-shadow:inset -2px -2px 3px rgba(0,0,0,.18)}\n" +
        ".bacs .info td{white-space:normal}\n" +
        ".bacs .cap{font-size:11px;color:#666;font-style:italic;margin-top:2px}\n" +
        "</style>"
}
