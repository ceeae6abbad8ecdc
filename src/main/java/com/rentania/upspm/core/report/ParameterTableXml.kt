package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit

/**
 * Word (WordprocessingML) tables for the readings: any table from rows of [Cell]s, and the unit's
 * parameter table drawn from its layout and filled with the visit's readings.
 */
object ParameterTableXml {

    /** One table cell; [gridSpan] is how many grid columns it covers. */
    data class Cell(
        val text: String,
        val bold: Boolean = false,
        val gridSpan: Int = 1,
        val shaded: Boolean = false,
        val alignRight: Boolean = false,
    )

    /** Fill of shaded cells: light grey. */
    private const val SHADE = "D9D9D9"

    /** Width of the label column and of all value columns together, in twips. */
    private const val LABEL_TW = 4440
    private const val VALUES_TW = 6000

    private val MENU_ID = Regex("m\\d{3}")

    /** A bordered, fixed-layout table of [rows] over grid columns [widths] twips wide. */
    fun table(rows: List<List<Cell>>, widths: List<Int>): String = buildString {
        append("<w:tbl><w:tblPr><w:tblW w:w=\"${widths.sum()}\" w:type=\"dxa\"/><w:tblBorders>")
        for (side in listOf("top", "left", "bottom", "right", "insideH", "insideV"))
            append("<w:$side w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>")
        append("</w:tblBorders><w:tblLayout w:type=\"fixed\"/></w:tblPr><w:tblGrid>")
        widths.forEach { append("<w:gridCol w:w=\"$it\"/>") }
        append("</w:tblGrid>")
        for (row in rows) {
            append("<w:tr>")
            var col = 0
            for (c in row) {
                // A spanning cell is as wide as the grid columns it covers.
                val w = widths.drop(col).take(c.gridSpan).sum()
                col += c.gridSpan
                append("<w:tc><w:tcPr><w:tcW w:w=\"$w\" w:type=\"dxa\"/>")
                if (c.gridSpan > 1) append("<w:gridSpan w:val=\"${c.gridSpan}\"/>")
                if (c.shaded) append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"$SHADE\"/>")
                append("</w:tcPr><w:p>")
                if (c.alignRight) append("<w:pPr><w:jc w:val=\"right\"/></w:pPr>")
                append("<w:r>")
                if (c.bold) append("<w:rPr><w:b/></w:rPr>")
                append("<w:t xml:space=\"preserve\">").append(Xml.wordText(c.text)).append("</w:t></w:r></w:p></w:tc>")
            }
            append("</w:tr>")
        }
        append("</w:tbl>")
    }

    /**
     * The unit's parameter table: the layout's title, a heading row per group, and each layout
     * row with the visit's values in its columns (phases A, B, C when the layout has several).
     * Menu-coded layouts add the menu readings that are not layout fields.
     */
    fun render(visit: Visit): String {
        val layout = visit.unit.parameterLayout
        val grid = ParameterLayouts.labelGrid(layout)
        val columns = grid.maxOfOrNull { it.ids.size } ?: 1
        val widths = listOf(LABEL_TW) + List(columns) { VALUES_TW / columns }
        val rows = mutableListOf(listOf(Cell(ParameterLayouts.title(layout), bold = true, gridSpan = columns + 1, shaded = true)))
        if (columns > 1) rows += listOf(Cell("")) + List(columns) { Cell("${'A' + it}", bold = true, alignRight = true) }
        var group = ""
        for (r in grid) {
            if (r.group != group) {
                group = r.group
                rows += listOf(Cell(group, bold = true, gridSpan = columns + 1))
            }
            rows += listOf(Cell(r.label)) + List(columns) { i ->
                Cell(r.ids.getOrNull(i)?.let { visit.parameters[it] }.orEmpty().trim(), alignRight = true)
            }
        }
        if (ParameterLayouts.isMenuCoded(layout)) {
            val known = grid.flatMap { it.ids }.toSet()
            visit.parameters.filter { (id, v) -> MENU_ID.matches(id) && id !in known && v.isNotBlank() }
                .toSortedMap().forEach { (id, v) ->
                    rows += listOf(Cell(ParameterLayouts.label(layout, id, visit.parameterLabels)), Cell(v.trim(), alignRight = true)) +
                        List(columns - 1) { Cell("") }
                }
        }
        return table(rows, widths)
    }
}
