package com.rentania.upspm.core.report

/**
 * How the report's body flows over pages.
 */
object PageFlow {

    /**
     * Keeps each table of [xml] on one page where it fits: every paragraph of every row but the
     * last gets `<w:keepNext/>`, which is how Word holds a table together. The last row keeps
     * no mark, so a table is not tied to what follows it. Tables nested in a cell are kept with
     * their outer table.
     */
    fun keepTablesTogether(xml: String): String {
        val out = StringBuilder(xml.length + 1024)
        var pos = 0
        for ((start, end) in topTables(xml)) {
            out.append(xml, pos, start)
            // The last row starts at the last <w:tr> at depth 1 within the table.
            val table = xml.substring(start, end)
            val lastRow = lastTopRow(table)
            out.append(if (lastRow > 0) keepNext(table.substring(0, lastRow)) + table.substring(lastRow) else table)
            pos = end
        }
        return out.append(xml, pos, xml.length).toString()
    }

    private val TABLE_TAG = Regex("<w:tbl>|</w:tbl>|<w:tr\\b")

    /** The [start, end) ranges of the tables that are not inside another table. */
    private fun topTables(xml: String): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        var depth = 0
        var start = -1
        for (m in TABLE_TAG.findAll(xml)) {
            when (m.value) {
                "<w:tbl>" -> if (depth++ == 0) start = m.range.first
                "</w:tbl>" -> if (depth > 0 && --depth == 0) out += start to m.range.last + 1
            }
        }
        return out
    }

    /** Index in [table] of its last row of its own (not of a nested table); -1 without rows. */
    private fun lastTopRow(table: String): Int {
        var depth = 0
        var last = -1
        for (m in TABLE_TAG.findAll(table)) {
            when (m.value) {
                "<w:tbl>" -> depth++
                "</w:tbl>" -> depth--
                else -> if (depth == 1) last = m.range.first
            }
        }
        return last
    }

    /**
     * Every paragraph of [xml] with `<w:keepNext/>`, placed after any `<w:pStyle>` as the schema
     * orders it. A keepNext already there, switched off or not, gives way to the plain one.
     */
    private fun keepNext(xml: String): String =
        PARAGRAPH.replace(xml) { m ->
            val open = m.groupValues[1]
            when {
                m.groupValues[2] == "/" -> "$open><w:pPr><w:keepNext/></w:pPr></w:p>"
                m.groupValues[3].isNotEmpty() -> "$open><w:pPr>${m.groupValues[4]}<w:keepNext/>"
                else -> "$open><w:pPr><w:keepNext/></w:pPr>"
            }
        }

    /**
     * A paragraph's start tag (group 1 without its `>`, group 2 the `/` of a self-closing one), with
     * the start of its properties when they come: `<w:pPr/>`, or `<w:pPr>` (group 3) with its style
     * (group 4) and its keepNext.
     */
    private val PARAGRAPH = Regex(
        "(<w:p\\b[^>]*?)(/?)>(?:<w:pPr/>|(<w:pPr>)((?:<w:pStyle\\b[^>]*/>)?)(?:<w:keepNext\\b[^>]*/>)?)?",
    )
}
