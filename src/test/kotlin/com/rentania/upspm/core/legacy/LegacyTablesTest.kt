/*
 * Checks how legacy parameter tables steer reading labels, and how LegacyTables.patch writes
 * readings into a table's cells. Tables are built with ParameterTableXml, with one 1000-wide
 * column for each cell of the longest row, and labels are read back through ReadingReview.
 */
package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ParameterTableXml
import com.rentania.upspm.core.visit.ReadingReview
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.Assert.assertEquals
import org.junit.Test

class LegacyTablesTest {
    private fun table(vararg rows: List<String>) =
        ParameterTableXml.table(rows.map { r -> r.map { ParameterTableXml.Cell(it) } }, List(rows.maxOf { it.size }) { 1000 })

    private fun visit(vararg tables: String, phases: Int = 3, parameters: Map<String, String> = emptyMap()) =
        Visit(id = "v1", unitId = "u1", unit = UpsUnit("u1", phases = phases), parameters = parameters,
            parameterTablesXml = tables.toList())

    private fun label(v: Visit, id: String) = ReadingReview.rows(v, null).first { it.id == id }.label

    @Test
    fun theThirdColumnIsATotalUnderATotalHeadingOrWhenTheFirstTwoFiguresAddUp() {
        val headed = visit(table(listOf("Output", "L1", "L2", "Total"), listOf("Output Current", "10", "12", "")))
        // A "Total" heading makes the third column a total for the row the table holds. out_vll_c
        // has no row and keeps "(C)".
        assertEquals("Output Current (Total)", label(headed, "out_amps_c"))
        assertEquals("Output Voltage L-L (C)", label(headed, "out_vll_c"))
        val summed = visit(table(listOf("", "A", "B", "C"), listOf("Amps", "10", "12", "21.5")))
        // 21.5 lies close to 10 + 12 = 22, so the third figure is read as their total.
        assertEquals("Output kW (Total)", label(summed, "out_kw_c"))
        val measured = visit(table(listOf("", "A", "B", "C"), listOf("Output kW", "10", "11", "12")), phases = 1)
        // Here 10 + 11 = 21 is far from 12, on a one-phase unit, and the third column stays phase
        // C.
        assertEquals("Output kW (C)", label(measured, "out_kw_c"))
    }

    @Test
    fun patchWritesEachReadingUnderItsLabelPastTheUnitCellAndStopsAtTheNextLabel() {
        val xml = table(listOf("UPS Parameters"), listOf("Output Current", "A", "", "", ""),
            listOf("Output kW", "Output kVA", "", ""))
        val patched = LegacyTables.cellTexts(LegacyTables.patch(xml, "generic",
            mapOf("out_amps_a" to "40", "out_amps_b" to "42", "out_kw_a" to "30", "out_kva_a" to "33")))
        // After the unit cell "A", the two current readings fill the next blanks. With no
        // out_amps_c, the last cell stays empty.
        assertEquals(listOf("Output Current", "A", "40", "42", ""), patched[1])
        // "Output kW" is followed straight by the next label, so its 30 has nowhere to go, while
        // 33 goes after "Output kVA".
        assertEquals(listOf("Output kW", "Output kVA", "33", ""), patched[2])
    }
}
