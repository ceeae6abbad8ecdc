package com.rentania.upspm.core.report

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.Visit
import java.util.Locale

/**
 * Turns the carried Office-format client tables into ROW/COLUMN HTML — not text — for the print
 * snapshot. Every row keeps its own cells and column widths come from the grid, so blank places
 * stay blank and nothing carries on by position.
 */
internal object OfficeTables {

    // Width of one character and height of one row in print pixels, and the printable page width.
    private const val CHAR_PX = 4.3
    private const val PAGE_PX = 720.0
    private const val ROW_PX = 13.0

    private val rowRegex = Regex("""<w:tr\b.*?</w:tr>""", RegexOption.DOT_MATCHES_ALL)
    private val cellRegex = Regex("""<w:tc\b.*?</w:tc>""", RegexOption.DOT_MATCHES_ALL)
    private val colRegex = Regex("""<w:gridCol\b[^>]*w:w="(\d+)"""")
    private val spanRegex = Regex("""<w:gridSpan\b[^>]*w:val="(\d+)"""")
    private val beforeRegex = Regex("""<w:gridBefore\b[^>]*w:val="(\d+)"""")
    /**
     * Only continuation cells match, either the bare vMerge or val="continue". The cell that
     * starts a merge ("restart") keeps its text.
     */
    private val mergedRegex = Regex("""<w:vMerge(\s*/>|\s+w:val="continue")""")
    /**
     * The "[ >]" excludes longer tags that also begin with w:p, such as w:pPr.
     */
    private val paraRegex = Regex("""<w:p[ >].*?</w:p>""", RegexOption.DOT_MATCHES_ALL)
    private val pieceRegex = Regex(
        """<w:t\b[^>]*>(.*?)</w:t>|<w:br\b[^>]*/>|<w:tab/>|<w:cr/>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    class Printed(val html: String, val height: Double)

    class Cell(val text: String, val span: Int, val merged: Boolean)

    /** The carried tables, patched with today's values, as one block. */
    fun of(visit: Visit, history: List<Visit> = emptyList()): Printed? {
        val layout = visit.unit.parameterLayout
        val carried = LegacyTables.carriedTables(visit, history)
        if (carried.isEmpty()) return null

        val today = LegacyTables.todays(visit, history)
        val html = StringBuilder()
        var height = 0.0
        carried.forEachIndexed { i, raw ->
            val (markup, tableHeight) = table(LegacyTables.patch(raw, layout, today, i))
            html.append(markup)
            // A variable-height block; the page-fill accounting only needs a sane estimate.
            height += tableHeight + 14
        }
        return Printed(html.toString(), height)
    }

    /** A cell's text — its paragraphs joined, breaks and tabs kept as spaces. */
    internal fun text(cellXml: String): String =
        paraRegex.findAll(cellXml)
            .map { paragraph ->
                pieceRegex.findAll(paragraph.value).joinToString("") {
                    when {
                        // Breaks, tabs and carriage returns have no captured text, so this check
                        // turns them into a space instead of nothing.
                        it.value.startsWith("<w:t>") || it.value.startsWith("<w:t ") ->
                            Xml.unescape(it.groupValues[1])
                        else -> " "
                    }
                }
            }
            .filter { it.isNotBlank() }
            .joinToString(" ") { it.trim() }
            .replace(Regex("\\s+"), " ")
            .trim()

    internal fun rows(tableXml: String): List<List<Cell>> =
        rowRegex.findAll(tableXml).map { row ->
            val head = row.value.substringBefore("<w:tc")
            val offset = beforeRegex.find(head)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val cells = cellRegex.findAll(row.value).map { tc ->
                Cell(
                    text = text(tc.value),
                    span = spanRegex.find(tc.value)?.groupValues?.get(1)?.toIntOrNull() ?: 1,
                    merged = mergedRegex.containsMatchIn(tc.value),
                )
            }.toList()
            // A grid offset renders as a blank cell, so the columns stay put.
            (if (offset > 0) listOf(Cell("", offset, false)) else emptyList()) + cells
        }.toList()

    /**
     * One table as row/column HTML.
     *
     * Returns the markup and an estimate of how tall it prints, for the page-fill accounting.
     */
    internal fun table(tableXml: String): Pair<String, Double> {
        val grid = colRegex.findAll(tableXml.substringBefore("</w:tblGrid>"))
            .map { it.groupValues[1].toDouble() }.toList()
        val parsed = rows(tableXml)
        val columns = grid.size.takeIf { it > 0 } ?: (parsed.maxOfOrNull { row -> row.sumOf { it.span } } ?: 1)
        // With no grid, each column weighs 1.0, so the shares come out equal. With a grid of 2000,
        // 3000 and 5000, the total is 10000 and the columns print at 20.00%, 30.00% and 50.00%.
        val total = grid.sum().takeIf { it > 0 }?.toDouble() ?: columns.toDouble()
        val widths = if (grid.isNotEmpty()) grid else List(columns) { 1.0 }

        // A first row without numbers that holds the table's name becomes a caption rather
        // than a row. The name is a "Parameter"/"Measurement" cell, or else the single filled
        // cell whatever its column, as long as it is words rather than a number.
        var caption = ""
        var body = parsed
        if (body.isNotEmpty()) {
            val first = body.first()
            // A digit inside a "Parameter" cell (e.g. "Parameter 1") does not make the row
            // numeric.
            val looksNumeric = first.any { it.text.any(Char::isDigit) && !it.text.contains("Parameter", true) }
            if (!looksNumeric) {
                val named = first.indexOfFirst {
                    it.text.contains("Parameter", ignoreCase = true) ||
                        it.text.contains("Measurement", ignoreCase = true)
                }
                val sole = first.filter { it.text.isNotBlank() }
                val titleAt = when {
                    named >= 0 -> named
                    // At least four letters keeps a short code or unit from being taken for a
                    // title.
                    sole.size == 1 && sole[0].text.count(Char::isLetter) >= 4 -> first.indexOf(sole[0])
                    else -> -1
                }
                if (titleAt >= 0) {
                    caption = first[titleAt].text
                    val stripped = first.mapIndexed { i, c ->
                        if (i == titleAt) Cell("", c.span, c.merged) else c
                    }
                    // If taking the title empties the row, the row is dropped instead of kept
                    // blank.
                    body = if (stripped.all { it.text.isBlank() }) body.drop(1)
                    else listOf(stripped) + body.drop(1)
                }
            }
        }

        // Blank rows are removed only after the caption check, so a blank first row means no
        // caption.
        body = body.filter { it.any { c -> c.text.isNotBlank() } }
        val out = StringBuilder("<div>")
        if (caption.isNotBlank()) out.append("<div class=\"k\">").append(OhmeeReport.esc(caption)).append("</div>")
        out.append("<table class=\"t of\"><colgroup>")
        // Locale.US keeps a decimal point in the CSS whatever the default locale.
        widths.forEach { out.append("<col style=\"width:").append("%.2f".format(Locale.US, it / total * 100)).append("%\">") }
        out.append("</colgroup><tbody>")

        var height = (if (caption.isNotBlank()) 22.0 else 0.0) + 4
        body.forEach { row ->
            // A row with no numbers is painted as a header.
            val isHeader = row.none { c -> c.text.any(Char::isDigit) }
            var lines = 1
            out.append("<tr>")
            var at = 0
            row.forEach { cell ->
                val span = cell.span
                // How wide this cell is, so a long note that wraps is counted for what it occupies.
                var px = 0.0
                // The clamp and getOrElse let a span that runs past the grid count only the
                // columns that exist.
                for (i in at until minOf(columns, at + span)) px += widths.getOrElse(i) { 0.0 }
                // A cell spanning 2000 of 10000 grid units gets 144 px.
                px = px / total * PAGE_PX
                if (cell.text.isNotBlank() && px > 0) {
                    // 50 characters at 4.3 px each make 215 px. Divided by 138 px usable (144
                    // minus 6), that gives 1.56, rounded up to 2 lines. The 8 px floor keeps
                    // narrow cells from dividing by zero or a negative width.
                    val chars = (cell.text.length * CHAR_PX / maxOf(px - 6, 8.0)).let { Math.ceil(it).toInt() }
                    lines = maxOf(lines, chars)
                }
                // Data cells holding digits are marked as numeric.
                val numeric = !isHeader && cell.text.any(Char::isDigit)
                val cls = listOfNotNull(
                    if (isHeader) "h" else null,
                    if (cell.merged) "m" else null,
                    if (numeric) "c" else null,
                ).joinToString(" ")
                out.append("<td")
                if (span > 1) out.append(" colspan=\"").append(span).append("\"")
                if (cls.isNotEmpty()) out.append(" class=\"").append(cls).append("\"")
                out.append(">")
                // Cells continuing a vertical merge print blank, not a copy of the value above.
                out.append(if (cell.merged) "" else OhmeeReport.esc(cell.text)).append("</td>")
                at += span
            }
            out.append("</tr>")
            // Each wrapped line past the first adds 10.5 px, so a 2-line row counts 23.5 px.
            height += (lines - 1) * 10.5 + ROW_PX
        }
        out.append("</tbody></table></div>")
        return out.toString() to height
    }

}
