package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.Xml

/**
 * Cuts the parameter section out of a legacy report table that stacks checklist or notes sections
 * below it or beside it. [of] answers null whenever the table does not have that arrangement.
 */
object TableSection {

    // A row heading that ends the parameter section.
    private val stopRow = Regex(
        """(?i)^(service\s+checklist|additional\s+comments:?|service\s+notes|parts|scope\s+of\s+work|results\s+and\s+action\s+taken|summary\s+and\s+recommendations)$"""
    )

    // A heading of a section set beside the parameters; the columns are cut where it starts.
    private val sideHeading = Regex("""(?i)^(service\s+checklist|service\s+notes)$""")

    fun shared(rows: List<List<String>>): Boolean {
        val top = rows.firstOrNull().orEmpty().joinToString(" ").trim()
        // A table headed by customer details is not this arrangement.
        if (top.startsWith("Customer")) return false
        // The table must carry a title.
        if (ReportImporter.titleOf(rows).isBlank()) return false
        // Some cell must be a stop row or a side heading.
        return rows.flatten().map { it.trim() }.any {
            stopRow.matches(it) || sideHeading.matches(it) || it == "SERVICE  CHECKLIST"
        }
    }

    fun of(tableXml: String): String? {
        // Exactly one table; nested tables are not handled by the row regex.
        if ("<w:tbl>".toRegex().findAll(tableXml).count() != 1) return null
        val rows = rowRegex.findAll(tableXml).toList()
        // A header row plus at least one more is needed, since the search for the end of the
        // section starts at row 1.
        if (rows.size < 2) return null
        val cells = rows.map { r -> cellRegex.findAll(r.value).map { LegacyTables.cellText(it.value) }.toList() }
        if (!shared(cells)) return null
        // The section ends at the first row after the top one whose first worded cell is a stop
        // heading, or which has a "Recommendations" cell.
        val frame = (1 until rows.size).firstOrNull { r ->
            val lead = cells[r].firstOrNull { it.any(Char::isLetterOrDigit) }?.trim().orEmpty()
                .replace(Regex("\\s+"), " ")
            lead.matches(stopRow) || lead == "SERVICE CHECKLIST" ||
                cells[r].any { it.trim() == "Recommendations" }
        } ?: rows.size
        // The first column, past the first one, where a side heading starts marks where the
        // columns are cut.
        val cut = (0 until frame).firstNotNullOfOrNull { r ->
            starts(rows[r].value).zip(cells[r])
                .firstOrNull { (s, text) -> s.first > 0 && sideHeading.matches(text.trim().replace(Regex("\\s+"), " ")) }
                ?.first?.first
        }
        val head = tableXml.substring(0, rows.first().range.first)
        val grid = gridColRegex.findAll(head).map { it.groupValues[1].toInt() }.toList()
        // cutRow and cutHead read grid widths for columns below the cut, so the grid needs at
        // least that many gridCol entries. Otherwise subList would throw.
        if (cut != null && grid.size < cut) return null // the grid has fewer columns than the cut
        var kept = (0 until frame).mapNotNull { r ->
            if (cut == null) rows[r].value else cutRow(rows[r].value, cut, grid)
        }
        // Trailing rows with no text at all are dropped, keeping at least one row.
        while (kept.size > 1 && LegacyTables.cellTexts("<w:tbl>${kept.last()}</w:tbl>").flatten().all { cell -> cell.isBlank() }) {
            kept = kept.dropLast(1)
        }
        val table = (if (cut == null) head else cutHead(head, cut, grid)) + kept.joinToString("") + "</w:tbl>"
        // The cut table must still read as a parameter table.
        val cells2 = LegacyTables.cellTexts(table)
        if (!ReportImporter.looksLikeParameterTable(cells2.first().joinToString(" "), cells2.flatten().joinToString(" ")))
            return null
        return table
    }

    /**
     * The text of each cell of each row: paragraphs joined by newlines, tabs and breaks kept.
     */
    fun rows(tableXml: String): List<List<String>> =
        rowRegex.findAll(tableXml).toList().map { r ->
            cellRegex.findAll(r.value).toList().map { c ->
                paraRegex.findAll(c.value).joinToString("\n") { part ->
                    runText.findAll(part.value).joinToString("") { m ->
                        when {
                            // Only the self-closing tab form is matched. Leading and trailing tabs
                            // are lost to the trims below.
                            m.value.startsWith("<w:tab") -> "\t"
                            m.value.startsWith("<w:br") || m.value.startsWith("<w:cr") -> "\n"
                            else -> Xml.unescape(m.groupValues[1])
                        }
                    }.trim()
                }.trim()
            }
        }

    /**
     * The cell texts of the document's tables that fall outside the parameter sections [of] keeps.
     * Empty when the document already has a plain parameter table.
     */
    fun besides(docx: ByteArray): Set<String> {
        fun squash(s: String) = s.trim().replace(Regex("\\s+"), " ")

        val doc = DocxText.read(docx)
        if (doc.tableXmlsWhere(ReportImporter::looksLikeParameterTable).isNotEmpty()) return emptySet()
        return doc.tableXmlsWhere { _, _ -> true }.flatMap { tbl ->
            val section = of(tbl) ?: return@flatMap emptyList()
            // Texts are squashed on both sides because rows keeps tabs and newlines. A cell whose
            // text also appears in the kept section is left out wherever it occurs.
            val sid = rows(section).flatten().map(::squash).toSet()
            rows(tbl).flatten().map(::squash)
                .filter { it.isNotEmpty() && it !in sid }
        }.toSet()
    }

    // Start column and span of each cell in a row, counted after any gridBefore offset.
    private fun starts(row: String): List<Pair<Int, Int>> {
        // A row with gridBefore 1 puts its first cell at column 1, so later starts line up with
        // the grid.
        var col = beforeRegex.find(row.substringBefore("<w:tc"))?.groupValues?.get(1)?.toInt() ?: 0
        return cellRegex.findAll(row).map { it.value }.map { cell ->
            val span = tcPrRegex.find(cell)?.let { spanRegex.find(it.value)?.groupValues?.get(1)?.toInt() } ?: 1
            (col to span).also { col += span }
        }.toList()
    }

    // Drops the cells starting at or past the cut. A cell straddling the cut is narrowed to the
    // columns before it.
    private fun cutRow(row: String, cut: Int, grid: List<Int>): String? {
        val cells = cellRegex.findAll(row).toList()
        // A row with no cells is kept whole.
        if (cells.isEmpty()) return row
        // Example: a cell that starts at column 2 with span 3, and a cut at 4. The cell keeps span
        // 2 and a width of grid[2] + grid[3].
        val kept = cells.zip(starts(row)).filter { it.second.first < cut }.map { (m, s) ->
            val (start, span) = s
            if (start + span <= cut) m.value
            else narrow(m.value, cut - start, grid.subList(start, cut).sum())
        }
        // A row whose cells all start at or past the cut becomes null, and mapNotNull in of drops
        // it.
        if (kept.isEmpty()) return null
        // Trailing-column declarations before the first cell no longer apply.
        val head = Regex("""<w:(gridAfter|wAfter)\b[^>]*/>""").replace(row.substring(0, cells.first().range.first), "")
        // Markup before the first cell (row properties) and after the last cell (the closing tag)
        // is kept.
        return head + kept.joinToString("") + row.substring(cells.last().range.last + 1)
    }

    // Sets a cell's span and width to the given values.
    private fun narrow(cell: String, span: Int, width: Int): String {
        val tcPr = tcPrRegex.find(cell) ?: return cell
        val trimmed = tcPr.value
            .let { if (span > 1) spanRegex.replace(it, """<w:gridSpan w:val="$span"/>""") else spanRegex.replace(it, "") }
            .replace(Regex("""<w:tcW\b[^>]*w:type="dxa"[^>]*/>"""), """<w:tcW w:w="$width" w:type="dxa"/>""")
        return cell.replaceRange(tcPr.range, trimmed)
    }

    private fun cutHead(head: String, cut: Int, grid: List<Int>): String {
        var i = 0
        // Keeps the first cut gridCol entries in document order and drops the rest.
        val cols = gridColRegex.replace(head) { if (i++ < cut) it.value else "" }
        // The table width becomes the sum of the kept columns. For example, columns 2000, 3000 and
        // 4000 cut at 2 give 5000.
        return cols.replace(Regex("""<w:tblW\b[^>]*w:type="dxa"[^>]*/>"""), """<w:tblW w:w="${grid.take(cut).sum()}" w:type="dxa"/>""")
    }

    /**
     * Each match ends at the first closing tag, so a nested element of the same name would end it
     * early. This is why of insists on exactly one table.
     */
    private val rowRegex = Regex("<w:tr\\b.*?</w:tr>", setOf(RegexOption.DOT_MATCHES_ALL))
    private val cellRegex = Regex("<w:tc\\b.*?</w:tc>", setOf(RegexOption.DOT_MATCHES_ALL))
    private val tcPrRegex = Regex("<w:tcPr\\b.*?</w:tcPr>", setOf(RegexOption.DOT_MATCHES_ALL))
    private val spanRegex = Regex("""<w:gridSpan\s+w:val="(\d+)"\s*/>""")
    private val beforeRegex = Regex("""<w:gridBefore\s+w:val="(\d+)"\s*/>""")
    private val gridColRegex = Regex("""<w:gridCol\b[^>]*?w:w="(\d+)"[^>]*/>""")
    private val paraRegex = Regex("<w:p\\b.*?</w:p>", setOf(RegexOption.DOT_MATCHES_ALL))
    private val runText = Regex("<w:t(?:\\s[^>]*)?>(.*?)</w:t>|<w:tab/>|<w:(?:br|cr)\\b[^>]*/>", setOf(RegexOption.DOT_MATCHES_ALL))
}
