package com.rentania.upspm.core.report

import com.rentania.upspm.core.report.ParameterTableXml.Cell
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.PduLayout
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.UpsUnit

/**
 * The PDU report's tables, in place of the UPS parameter table: one table per PDU section with its
 * title, its load and balance figures, each reading of its layout that was taken, and its notes.
 */
object PduTables {

    /** Width of the label and the value column, in twips. */
    private const val LABEL_TW = 5220
    private const val VALUE_TW = 5220

    /** The sections' tables, an empty paragraph between two. */
    fun word(sections: List<PduSection>, unit: UpsUnit): String =
        sections.mapIndexed { i, s -> table(s, i, unit) }
            .joinToString("<w:p><w:pPr><w:spacing w:before=\"120\" w:after=\"120\"/></w:pPr></w:p>")

    private fun table(s: PduSection, index: Int, unit: UpsUnit): String {
        val title = listOf(s.serial, s.location).filter { it.isNotBlank() }
            .fold(PduLayout.title(s.title(index))) { acc, part -> "$acc · $part" }
        val rows = mutableListOf(listOf(Cell(title, bold = true, gridSpan = 2, shaded = true)))
        val figures = listOfNotNull(
            Pdu.loadPercent(s)?.let { "Load ${Pdu.fmt(it)}%" },
            Pdu.imbalancePercent(s)?.let { "Imbalance ${Pdu.fmt(it)}%" },
            if (s.needsAttention) "Needs attention" else null,
        )
        if (figures.isNotEmpty()) rows += listOf(Cell(figures.joinToString(" · "), bold = true, gridSpan = 2))
        for ((id, label) in PduTable.of(s, unit).fields) {
            val value = s.readings[id]?.trim().orEmpty()
            if (value.isNotEmpty()) rows += listOf(Cell(label), Cell(value, alignRight = true))
        }
        if (s.notes.isNotBlank()) rows += listOf(Cell(s.notes.trim(), gridSpan = 2))
        return ParameterTableXml.table(rows, listOf(LABEL_TW, VALUE_TW))
    }
}
