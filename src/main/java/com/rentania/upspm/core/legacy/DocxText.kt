package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.report.Xml
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * A flat reader for a .docx that keeps only what is needed to locate and lift content:
 *
 *  - the **tables as text grids**, in document order,
 *  - the body-level **paragraphs**, and
 *  - the **chart workbooks** (the embedded Excel parts behind the charts).
 *
 * [cleanXml] is the document with its tracked changes resolved (the final text).
 */
class DocxText private constructor(
    /** Table cells as text grids, in document order. (`w:tr` > `w:tc` > text.) */
    val tables: List<List<List<String>>>,
    /** Every body-level paragraph's text, in document order (table paragraphs not included). */
    val paragraphs: List<String>,
    /** The embedded chart workbooks, in chart order. */
    val chartWorkbooks: List<ByteArray>,
    /** The text of each body-level paragraph that holds a chart, in document order. */
    val chartCaptions: List<String>,
    /** The document XML with its tracked changes resolved. */
    val cleanXml: String,
    /**
     * The tables again, with each cell's grid column, its `w:gridSpan` and its
     * `w:vMerge` continuation state preserved. Parallel to [tables] (same order,
     * same row/cell structure).
     */
    val grids: List<List<List<GridCell>>> = emptyList(),
    /** Word's own "track changes" switch (settings.xml `w:trackRevisions` present
     *  and not off). */
    val trackChanges: Boolean = false,
) {
    /** A cell with its actual column span and vertical-merge state, as Word sees it. */
    data class GridCell(val text: String, val col: Int, val span: Int, val continued: Boolean)

    /**
     * Raw OOXML of every table (in [cleanXml]) whose FIRST row's text contains
     * [marker], in document order.
     */
    fun tableXmlsTitled(marker: String): List<String> = tableXmlsWhere { firstRow, _ -> firstRow.contains(marker) }

    /**
     * [tableXmlsTitled]'s general form: every table (in [cleanXml]) whose FIRST row and
     * WHOLE TABLE text (tags replaced by spaces, unescaped) satisfy [match], in
     * document order.
     */
    fun tableXmlsWhere(match: (firstRow: String, whole: String) -> Boolean): List<String> {
        val out = mutableListOf<String>()
        var from = 0
        while (true) {
            // Only a start tag written exactly as `<w:tbl>` is found. The block ends at the first
            // `</w:tbl>` after it.
            val s = cleanXml.indexOf("<w:tbl>", from)
            if (s < 0) break
            val e = cleanXml.indexOf("</w:tbl>", s)
            if (e < 0) break
            val block = cleanXml.substring(s, e + "</w:tbl>".length)
            val rowEnd = block.indexOf("</w:tr>")
            // Tags become spaces so text in adjacent cells doesn't run together. Unescaping comes
            // after tag removal so an escaped `&lt;` in text is never taken for a tag.
            val firstRow = Xml.unescape(block.substring(0, if (rowEnd >= 0) rowEnd else block.length).replace(Regex("<[^>]+>"), " "))
            val whole = Xml.unescape(block.replace(Regex("<[^>]+>"), " "))
            if (match(firstRow, whole)) out += block
            from = e + 1
        }
        return out
    }

    /**
     * The raw XML (from [cleanXml]) of the first table whose text contains [marker],
     * or null if there is none.
     */
    fun tableXmlContaining(marker: String): String? {
        var from = 0
        while (true) {
            val s = cleanXml.indexOf("<w:tbl>", from)
            if (s < 0) return null
            val e = cleanXml.indexOf("</w:tbl>", s)
            if (e < 0) return null
            val block = cleanXml.substring(s, e + "</w:tbl>".length)
            // Tags are removed with nothing in between, so a marker split across runs still
            // matches, unlike [tableXmlsWhere], which puts spaces in their place.
            if (block.replace(Regex("<[^>]+>"), "").contains(marker)) return block
            from = e + 1
        }
    }

    companion object {
        private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

        fun read(docx: ByteArray): DocxText {
            val pkg = OpcPackage.read(docx)
            val raw = pkg.text("word/document.xml")

            // Resolve tracked changes (the final text), then read.
            val xml = raw.replace(Regex("<w:(del|ins|moveFrom|moveTo)\\b[^>]*/>"), "")      // self-closing
                .replace(Regex("<w:del\\b[^>]*>.*?</w:del>", RegexOption.DOT_MATCHES_ALL), "") // deletions are dropped
                .replace(Regex("<w:moveFrom\\b[^>]*>.*?</w:moveFrom>", RegexOption.DOT_MATCHES_ALL), "")
                .replace(Regex("</?w:ins\\b[^>]*>"), "")                                    // insertions are kept
                .replace(Regex("</?w:moveTo\\b[^>]*>"), "")

            // Namespace awareness is required for the localName and namespaceURI checks below.
            val doc = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // No external entities or DTDs are loaded from the package.
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
                .newDocumentBuilder().parse(xml.toByteArray(Charsets.UTF_8).inputStream())
            val body = doc.getElementsByTagNameNS(W, "body").item(0) as Element

            val tables = mutableListOf<List<List<String>>>()
            val grids = mutableListOf<List<List<GridCell>>>()
            val paras = mutableListOf<String>()
            val captions = mutableListOf<String>()
            // Only direct children of the body are read. Tables and paragraphs nested deeper, such
            // as those inside content controls, are not listed.
            var n = body.firstChild
            while (n != null) {
                if (n is Element && n.namespaceURI == W) {
                    when (n.localName) {
                        "tbl" -> { tables += readTable(n); grids += readGrid(n) }
                        "p" -> {
                            val t = paragraphText(n); paras += t
                            if (hasChart(n)) captions += t
                        }
                    }
                }
                n = n.nextSibling
            }

            // Each chart's embedded workbook, in the charts' document order.
            val rels = pkg.text("word/_rels/document.xml.rels")
            // The search runs on the resolved XML, so charts inside deleted text are not counted.
            val chartRefs = Regex("<c:chart [^>]*r:id=\"([^\"]+)\"").findAll(xml).map { it.groupValues[1] }.toList()
            // A chart whose rels entry, chart rels part or embedded part can't be found is
            // dropped, so this list can be shorter than [chartCaptions] and indexes need not line
            // up.
            val workbooks = chartRefs.mapNotNull { rid ->
                val id = Regex.escape(rid)
                // Id and Target can come in either order within a Relationship element.
                val target = Regex("Id=\"$id\"[^>]*Target=\"([^\"]+)\"").find(rels)?.groupValues?.get(1)
                    ?: Regex("Target=\"([^\"]+)\"[^>]*Id=\"$id\"").find(rels)?.groupValues?.get(1)
                    ?: return@mapNotNull null
                // Example: "charts/chart1.xml" and "/word/charts/chart1.xml" both become
                // "word/charts/chart1.xml".
                val chartPart = "word/" + target.removePrefix("/word/").removePrefix("word/")
                // Example: "word/charts/chart1.xml" gives "word/charts/_rels/chart1.xml.rels".
                val chartRels = "word/charts/_rels/" + chartPart.substringAfterLast('/') + ".rels"
                if (!pkg.has(chartRels)) return@mapNotNull null
                val embedded = Regex("Target=\"([^\"]*embeddings/[^\"]+)\"").find(pkg.text(chartRels))
                    ?.groupValues?.get(1) ?: return@mapNotNull null
                // Example: "../embeddings/book1.xlsx" becomes "word/embeddings/book1.xlsx".
                val part = "word/" + embedded.removePrefix("../")
                if (pkg.has(part)) pkg.part(part) else null
            }

            // "Track Changes" is on only if settings.xml is present and holds a
            // w:trackRevisions element whose value is not false/0/off.
            val trackOn = pkg.has("word/settings.xml") &&
                Regex("""<w:trackRevisions\b(?![^>]*w:val="(false|0|off)")""").containsMatchIn(pkg.text("word/settings.xml"))

            return DocxText(tables, paras, workbooks, captions, xml, grids, trackOn)
        }

        private fun gridChild(e: Element, name: String): Element? {
            var c = e.firstChild
            while (c != null) {
                if (c is Element && c.localName == name && c.namespaceURI == W) return c
                c = c.nextSibling
            }
            return null
        }

        private fun gridIntVal(e: Element?): Int? =
            e?.getAttributeNS(W, "val")?.toIntOrNull()

        private fun readGrid(tbl: Element): List<List<GridCell>> {
            val rows = mutableListOf<List<GridCell>>()
            var r = tbl.firstChild
            while (r != null) {
                if (r is Element && r.localName == "tr" && r.namespaceURI == W) {
                    val trPr = gridChild(r, "trPr")
                    // Columns skipped by gridBefore shift the first cell. Example: gridBefore 2,
                    // spans 1 and 3 give cells at col 2 and col 3, and the row ends at 6.
                    var col = gridIntVal(trPr?.let { gridChild(it, "gridBefore") }) ?: 0
                    val row = mutableListOf<GridCell>()
                    var c = r.firstChild
                    while (c != null) {
                        if (c is Element && c.localName == "tc" && c.namespaceURI == W) {
                            val tcPr = gridChild(c, "tcPr")
                            // Span is at least 1, so `col` always advances, even for a gridSpan of
                            // 0 or a negative one.
                            val span = gridIntVal(tcPr?.let { gridChild(it, "gridSpan") })?.coerceAtLeast(1) ?: 1
                            // Any vMerge other than "restart" marks a continuation cell.
                            val vm = tcPr?.let { gridChild(it, "vMerge") }
                            // A DOM attribute that is absent reads as "", so a bare `<w:vMerge/>`
                            // counts as a continuation.
                            val continued = vm != null && vm.getAttributeNS(W, "val") != "restart"
                            row += GridCell(cellText(c), col, span, continued)
                            col += span
                        }
                        c = c.nextSibling
                    }
                    rows += row
                }
                r = r.nextSibling
            }
            return rows
        }

        private fun readTable(tbl: Element): List<List<String>> {
            val rows = mutableListOf<List<String>>()
            var r = tbl.firstChild
            while (r != null) {
                if (r is Element && r.localName == "tr" && r.namespaceURI == W) {
                    val cells = mutableListOf<String>()
                    var c = r.firstChild
                    while (c != null) {
                        if (c is Element && c.localName == "tc" && c.namespaceURI == W) cells += cellText(c)
                        c = c.nextSibling
                    }
                    rows += cells
                }
                r = r.nextSibling
            }
            return rows
        }

        private fun cellText(tc: Element): String {
            val sb = mutableListOf<String>()
            var p = tc.firstChild
            while (p != null) {
                if (p is Element && p.localName == "p" && p.namespaceURI == W) sb += paragraphText(p)
                p = p.nextSibling
            }
            // A cell's paragraphs are joined by newlines. Only direct w:p children are read, so
            // tables nested in a cell add nothing.
            return sb.joinToString("\n").trim()
        }

        private fun paragraphText(p: Element): String {
            val sb = StringBuilder()
            fun walk(n: Node) {
                if (n is Element && n.namespaceURI == W) when (n.localName) {
                    "t" -> sb.append(n.textContent)
                    "br", "cr" -> sb.append('\n')
                    "tab" -> sb.append('\t')
                    "drawing", "pict" -> return
                }
                var c = n.firstChild
                while (c != null) { walk(c); c = c.nextSibling }
            }
            walk(p)
            // Trimming also strips leading and trailing tabs and breaks.
            return sb.toString().trim()
        }

        private fun hasChart(p: Element): Boolean =
            p.getElementsByTagNameNS("http://schemas.openxmlformats.org/drawingml/2006/chart", "chart").length > 0

        /**
         * The first worksheet part of an xlsx as rows of cells keyed by column letter:
         * values, inline strings and shared strings, nothing else.
         */
        fun sheetRows(xlsx: ByteArray): List<Map<String, String>> {
            val pkg = OpcPackage.read(xlsx)
            val ss = if (pkg.has("xl/sharedStrings.xml")) sharedStrings(pkg.text("xl/sharedStrings.xml")) else emptyList()
            // The map's iteration order decides which worksheet this is. The order in workbook.xml
            // is not consulted.
            val sheetName = pkg.parts.keys.firstOrNull { it.startsWith("xl/worksheets/sheet") } ?: return emptyList()
            val sheet = pkg.text(sheetName)
            val rows = mutableListOf<Map<String, String>>()
            var at = 0
            while (true) {
                val r0 = sheet.indexOf("<row", at)
                if (r0 < 0) break
                val rEnd = sheet.indexOf('>', r0)
                if (rEnd < 0) break
                // An empty map keeps the row's position. Row numbers from `r` are not used, so
                // gaps between rows close up.
                if (sheet[rEnd - 1] == '/') { at = rEnd + 1; rows += emptyMap(); continue }
                val rClose = sheet.indexOf("</row>", rEnd)
                rows += cellsOf(sheet, rEnd + 1, if (rClose < 0) sheet.length else rClose, ss)
                // 6 is the length of "</row>".
                at = (if (rClose < 0) sheet.length else rClose) + 6
            }
            return rows
        }

        private fun sharedStrings(xml: String): List<String> {
            // Each <si> is one string; concatenate its <t> runs.
            val out = mutableListOf<String>()
            var at = 0
            while (true) {
                val s = xml.indexOf("<si>", at); if (s < 0) break
                val e = xml.indexOf("</si>", s); if (e < 0) break
                out += texts(xml, s, e)
                // 5 is the length of "</si>".
                at = e + 5
            }
            return out
        }

        private fun texts(xml: String, from: Int, to: Int): String {
            val sb = StringBuilder()
            var at = from
            while (true) {
                val t = xml.indexOf("<t", at); if (t < 0 || t >= to) break
                val gt = xml.indexOf('>', t); if (gt < 0 || gt >= to) break
                // A self-closing `<t/>` adds nothing.
                if (xml[gt - 1] == '/') { at = gt + 1; continue }
                val c = xml.indexOf("</t>", gt); if (c < 0 || c > to) break
                sb.append(Xml.unescape(xml.substring(gt + 1, c)))
                at = c + 4
            }
            return sb.toString()
        }

        private fun cellsOf(sheet: String, from: Int, to: Int, shared: List<String>): Map<String, String> {
            val out = mutableMapOf<String, String>()
            var at = from
            while (true) {
                val c = sheet.indexOf("<c ", at); if (c < 0 || c >= to) break
                val gt = sheet.indexOf('>', c); if (gt < 0 || gt >= to) break
                val open = sheet.substring(c, gt)
                val ref = cellRef.find(open)?.groupValues?.get(1)
                val selfClosing = sheet[gt - 1] == '/'
                var inner = ""
                if (selfClosing) at = gt + 1
                else {
                    val cl = sheet.indexOf("</c>", gt)
                    // An unclosed cell is read to the end of its row.
                    val end = if (cl < 0 || cl > to) to else cl
                    inner = sheet.substring(gt + 1, end)
                    at = end + 4
                }
                // A cell without a letters+digits `r` is skipped only after `at` has moved past
                // it, so the loop still advances.
                if (ref == null) continue
                val vStart = inner.indexOf("<v>")
                val vEnd = if (vStart >= 0) inner.indexOf("</v>", vStart) else -1
                val v = if (vStart >= 0 && vEnd >= 0) inner.substring(vStart + 3, vEnd) else null
                val isStart = inner.indexOf("<is>")
                val isText = if (isStart >= 0) texts(inner, isStart, inner.length) else null
                val value = when {
                    // Inline-string text takes precedence over any `<v>`.
                    isText != null -> isText
                    // A non-numeric or out-of-range shared index falls back to the raw value.
                    v != null && open.contains("t=\"s\"") -> shared.getOrNull(v.toIntOrNull() ?: -1) ?: v
                    v != null -> v
                    else -> ""
                }
                out[ref] = value
            }
            return out
        }

        /**
         * Only the column letters are kept: "AB12" becomes "AB".
         */
        private val cellRef = Regex("r=\"([A-Z]+)\\d+\"")
    }
}
