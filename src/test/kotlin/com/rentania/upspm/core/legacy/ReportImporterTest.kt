/*
 * Builds Word service reports in memory as OPC packages and checks what ReportImporter.import
 * reads back: a UPS report's site, unit, readings and battery string; a PDU report's blocks; and a
 * reimport whose parameter table has changed. A report is a header table, a readings table and,
 * for a battery string, a paragraph whose chart links through two relationship files to an
 * embedded workbook of jar readings. The file name also feeds the import, giving the customer,
 * unit nickname, job and contract.
 */
package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.report.ParameterTableXml
import com.rentania.upspm.core.report.Xml
import com.rentania.upspm.core.visit.UnitKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Legacy Word service reports, built here, read back into a visit, its unit and readings. */
class ReportImporterTest {
    private fun table(vararg rows: List<String>) =
        ParameterTableXml.table(rows.map { r -> r.map { ParameterTableXml.Cell(it) } }, List(rows.maxOf { it.size }) { 1000 })

    /**
     * The address cell splits into street, city, state and zip. "3/4/2025" is read month first, as
     * 4 March. "2 strings of 4" gives a battery quantity of 2 x 4 = 8.
     */
    private val header = table(
        listOf("Customer", "Acme Health (North DC)", "Date", "3/4/2025"),
        listOf("Address", "12 Main St\nSpringfield, IL 62704"),
        listOf("Contact 1", "Dana Lee", "Phone", "555-0100"),
        listOf("Make", "Liebert", "Model", "NX 30", "Serial #", "SN-88123"),
        listOf("kVA", "30", "kW", "27", "Phase", "3"),
        listOf("Batteries", "HX300", "Tot Qty", "2 strings of 4"),
    )
    /**
     * Each three-figure row maps to _a, _b and _c keys, while the one-figure frequency row gives
     * in_hz alone.
     */
    private val readings = listOf(listOf("UPS Parameters"), listOf("Output Voltage L-L", "480", "481", "479"),
        listOf("Output Load %", "45", "40", "42"), listOf("Input Frequency", "60.0"))

    /** A paragraph holding the chart whose workbook has a header row and one row per jar. */
    private val chart = """<w:p><w:r><w:t>String A</w:t></w:r><w:r><w:drawing><c:chart r:id="rId9"/></w:drawing></w:r></w:p>"""
    /**
     * Row 1 is a header. Jar i sits on row i + 1, with its number in A, impedance in B, 13.5 V in
     * C and 4.0 in D; the string's reference impedance is read from column D.
     */
    private fun workbook(vararg jars: Double) = OpcPackage().apply {
        fun cell(ref: String, v: String) = """<c r="$ref" t="inlineStr"><is><t>$v</t></is></c>"""
        put("xl/worksheets/sheet1.xml", "<worksheet><sheetData><row r=\"1\">" + cell("A1", "Jar") + cell("B1", "mOhm") + "</row>" +
            jars.mapIndexed { i, z -> "<row r=\"${i + 2}\">" + cell("A${i + 2}", "${i + 1}") +
                "<c r=\"B${i + 2}\"><v>$z</v></c><c r=\"C${i + 2}\"><v>13.5</v></c><c r=\"D${i + 2}\"><v>4.0</v></c></row>" }.joinToString("") +
            "</sheetData></worksheet>")
    }.toBytes()

    /** A .docx whose body holds [body] (tables and paragraphs), with the chart's parts. */
    private fun docx(vararg body: String) = OpcPackage().apply {
        put("word/document.xml", """<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" """ +
            """xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" """ +
            """xmlns:c="http://schemas.openxmlformats.org/drawingml/2006/chart"><w:body>${body.joinToString("")}</w:body></w:document>""")
        // rId9 ties the chart paragraph to chart1.xml, whose own relationships lead to the
        // workbook, so the import follows document, then chart, then workbook.
        put("word/_rels/document.xml.rels", """<Relationships><Relationship Id="rId9" Target="charts/chart1.xml"/></Relationships>""")
        put("word/charts/chart1.xml", "<c:chartSpace/>")
        put("word/charts/_rels/chart1.xml.rels", """<Relationships><Relationship Id="rId1" Target="../embeddings/book1.xlsx"/></Relationships>""")
        put("word/embeddings/book1.xlsx", workbook(4.1, 4.0, 9.0, 4.2))
    }.toBytes()

    private fun p(text: String) = "<w:p><w:r><w:t xml:space=\"preserve\">${Xml.wordText(text)}</w:t></w:r></w:p>"

    @Test
    fun aUpsReportGivesTheSiteUnitReadingsAndString() {
        val r = ReportImporter.import(docx(header, p("Readings"), table(*readings.toTypedArray()), chart),
            "Acme Health - North DC - 12345-A1.docx")
        val v = r.visit
        assertEquals(emptyList<String>(), r.warnings)
        // The id is built from the job number taken from the file name, hence the "imp-12345-"
        // prefix.
        assertTrue(v.id, v.id.startsWith("imp-12345-"))
        assertEquals(listOf("12345", "A1", "2025-03-04T00:00"), listOf(v.jobNumber, v.contractNumber, v.startedAt))
        assertEquals(listOf("Acme Health", "12 Main St", "Springfield", "IL", "62704", "Dana Lee", "555-0100"),
            with(v.site) { listOf(customerName, address, city, state, zip, contacts[0].name, contacts[0].phone) })
        assertEquals(listOf("North DC", "Liebert", "NX 30", "SN-88123", "generic", v.unitId),
            with(v.unit) { listOf(nickname, make, model, serialNumber, parameterLayout, id) })
        assertEquals(Triple(30.0, 27.0, 3), Triple(v.unit.kva, v.unit.kw, v.unit.phases))
        assertEquals("HX300" to 8, v.unit.battery.model to v.unit.battery.totalQuantity)
        assertEquals(mapOf("out_vll_a" to "480", "out_vll_b" to "481", "out_vll_c" to "479", "out_load_percent_a" to "45",
            "out_load_percent_b" to "40", "out_load_percent_c" to "42", "in_hz" to "60.0"), v.parameters)
        // Only the readings table is kept as the visit's parameter table; the header table and the
        // "Readings" paragraph are not.
        assertEquals(readings, LegacyTables.cellTexts(v.parameterTablesXml.single()))
        val s = v.stringTests.single()
        // The label comes from the chart paragraph's text "String A", and the reference from
        // column D.
        assertEquals("A" to 4.0, s.label to s.referenceImpedanceMilliOhm)
        assertEquals(listOf(4.1, 4.0, 9.0, 4.2), s.jars.map { it.impedanceMilliOhm })
        assertEquals((1..4).toList(), s.jars.map { it.jar })
    }

    @Test
    fun aPduReportGivesOneSectionPerBlockWithItsReadingsAndCells() {
        // The title gives the PDU's id and name. The two halves hold output and input readings
        // side by side, "Hz 60.0" in the N column gives out_hz, and the last row gives serial 77
        // and location "Room B".
        val block = table(
            listOf("PDU System Parameters - PDU 1"),
            listOf("Parameter", "A", "B", "C", "N", "Parameter", "A", "B", "C", "N"),
            listOf("Output", "", "", "", "", "Input", "", "", "", ""),
            listOf("V L-L", "208", "207", "209", "Hz 60.0", "V L-L", "480", "479", "481", "60.0"),
            listOf("S/N 77 · Room B"),
        )
        val r = ReportImporter.import(docx(header, block), "Acme Health - PDU 1 - 12346-A1.docx")
        val v = r.visit
        assertTrue(r.warnings.toString(), "Read as a PDU visit with 1 PDU from its readings blocks" in r.warnings)
        assertEquals(UnitKind.PDU.id, v.unit.kind)
        // A PDU visit keeps its readings on each PDU, so the visit's own parameters stay empty.
        assertEquals(emptyMap<String, String>(), v.parameters)
        val pdu = v.pdus.single()
        assertEquals(listOf("pdu1", "PDU 1", "77", "Room B"), listOf(pdu.id, pdu.name, pdu.serial, pdu.location))
        assertEquals(mapOf("out_vll_a" to "208", "out_vll_b" to "207", "out_vll_c" to "209", "out_hz" to "60.0",
            "in_vll_a" to "480", "in_vll_b" to "479", "in_vll_c" to "481", "in_hz" to "60.0"), pdu.readings)
        // Keys count from zero: row 3 is the "V L-L" row, and column 4 is the cell "Hz 60.0" that
        // out_hz came from.
        assertEquals("hz:out_hz", pdu.officeCells["3_4"])
    }

    @Test
    fun aReimportCutsTheParametersFromAStackedTableAndNamesWhatItLost() {
        // The old visit holds the full readings table, load row included.
        val old = ReportImporter.import(docx(header, table(*readings.toTypedArray()), chart), "Acme Health - North DC - 12345-A1.docx").visit
        // The later copy of the report stacks the checklist under the parameters, and the load row is gone.
        val stacked = table(readings[0], readings[1], readings[3], listOf("Service Checklist"), listOf("Fans", "OK"))
        val doc = docx(header, stacked, chart)
        // ParamsReimport.fileName rebuilds a name from the old visit and its Dropbox path. The
        // fresh import therefore gets the same identity, and identityChanges finds nothing.
        val fresh = ReportImporter.import(doc, ParamsReimport.fileName(old.copy(dropboxSourcePath = "/Reports/Acme Health - North DC - 12345-A1.docx"))).visit
        // The parameter section ends at the "Service Checklist" row, so only the three reading
        // rows are kept.
        assertEquals(listOf(readings[0], readings[1], readings[3]), LegacyTables.cellTexts(fresh.parameterTablesXml.single()))
        // TableSection.besides returns the texts left outside the cut, here the checklist's three.
        assertEquals(setOf("Service Checklist", "Fans", "OK"), TableSection.besides(doc))

        // narrow takes the fresh parameters onto the old visit. changed is true because the load
        // readings went.
        val narrowed = ParamsReimport.narrow(old, fresh)
        assertTrue(ParamsReimport.changed(old, narrowed))
        assertEquals(fresh.parameters, narrowed.parameters)
        assertFalse(narrowed.parameters.containsKey("out_load_percent_a"))
        // Each dropped key maps to its old value and Lost.READING, so every lost reading can be
        // named.
        assertEquals(mapOf("out_load_percent_a" to ("45" to ParamsReimport.Lost.READING), "out_load_percent_b" to ("40" to ParamsReimport.Lost.READING),
            "out_load_percent_c" to ("42" to ParamsReimport.Lost.READING)), ParamsReimport.lost(old, fresh))
        assertEquals(listOf<String>(), ParamsReimport.identityChanges(old, fresh))
    }
}
