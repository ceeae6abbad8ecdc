package com.rentania.upspm.core.report

import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDateTime
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WordReportTest {

    private val photo = BacsImage.png(ArgbImage(4, 3, IntArray(12) { 0xFF336699.toInt() }))

    /** A PM visit with a site, readings, two strings of eight jars, checklist findings and a photo. */
    private fun visit() = Visit(
        id = "v-2026-03",
        unitId = "u1",
        startedAt = "2026-03-02T09:30",
        site = Site(customerName = "Harbor Mill Bakery", address = "12 Quay St", city = "Springfield", state = "IL", zip = "62701"),
        unit = UpsUnit(id = "u1", make = "Eaton", model = "93PM", serialNumber = "EA93-4471", kva = 50.0, kw = 45.0, phases = 3),
        engineers = listOf("Sam Ortiz"),
        parameters = mapOf("in_vll_a" to "481.7", "out_load_percent_a" to "42"),
        stringTests = listOf("A" to 4.10, "B" to 4.30).mapIndexed { i, (label, base) ->
            StringTest(label, i + 1, "2026-03-02T10:00", 4.0, (1..8).map { JarResult(it, base + it / 100.0, 13.55) })
        },
        checklist = listOf(
            ChecklistEntry("air_filters", "Filters clogged, replaced.", flagged = true),
            ChecklistEntry("batt_connections", "Torqued"),
        ),
        photos = listOf(Photo("p1", PhotoKind.UPS_UNIT, "photos/p1.png", caption = "Front of the UPS")),
    )

    private fun generate(v: Visit) = ReportGenerator.default().generate(
        v, photos = mapOf("p1" to ReportGenerator.ReportImage(photo, 4, 3, "image/png")),
    )

    private fun text(docx: ByteArray) = OpcPackage.read(docx).text("word/document.xml")

    @Test
    fun reportCarriesSiteReadingsJarChartsChecklistAndPhoto() {
        val pkg = OpcPackage.read(generate(visit()))
        // Every XML part still parses.
        val parser = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        pkg.parts.keys.filter { it.endsWith(".xml") || it.endsWith(".rels") }.forEach { parser.parse(pkg.part(it).inputStream()) }

        val doc = pkg.text("word/document.xml")
        assertTrue(doc.contains("Harbor Mill Bakery"))
        assertTrue(doc.contains("481.7"))
        assertTrue(doc.contains("Filters clogged, replaced."))
        assertFalse(Regex("""\{\{[a-z0-9_.]+\}\}""").containsMatchIn(doc))

        // One impedance chart per string, each with its jars and its own workbook.
        assertTrue(doc.contains("String A") && doc.contains("String B"))
        val second = pkg.text("word/charts/chart2.xml")
        assertTrue(second.contains("Impedance Measurements"))
        assertTrue(second.contains("<c:v>B8</c:v>") && second.contains("<c:v>4.38</c:v>"))
        assertTrue(pkg.text("[Content_Types].xml").contains("/word/charts/chart2.xml"))
        assertTrue(pkg.has("word/embeddings/Microsoft_Excel_Worksheet2.xlsx"))

        // The photo is stored, related and drawn, with its caption.
        val media = pkg.parts.keys.single { it.startsWith("word/media/") }
        assertArrayEquals(photo, pkg.part(media))
        val rid = Regex("""Id="([^"]+)"[^>]*Target="${media.removePrefix("word/")}"""")
            .find(pkg.text("word/_rels/document.xml.rels"))!!.groupValues[1]
        assertTrue(doc.contains("r:embed=\"$rid\""))
        assertTrue(doc.contains("Front of the UPS"))
    }

    @Test
    fun revisedReportCarriesTrackedChangesAgainstTheFirst() {
        val first = generate(visit())
        val revised = generate(visit().copy(revision = 1, trackChanges = true, actionRequired = "Replace the fan bearing"))
        assertTrue(OpcPackage.read(revised).text("word/settings.xml").contains("<w:trackRevisions/>"))

        val redlined = text(TrackedChanges.redline(first, revised, at = LocalDateTime.of(2026, 3, 9, 8, 0)))
        assertTrue(redlined.contains("<w:ins "))
        assertTrue(redlined.contains("<w:del "))
        assertTrue(Regex("<w:delText[^>]*>No ").containsMatchIn(redlined))
        assertTrue(redlined.contains("fan bearing"))
    }

    @Test
    fun templateCheckNamesATokenTheTemplateLacks() {
        val bundled = TemplateCheck.check(ReportGenerator.templateBytes())
        assertTrue(bundled.ok)
        assertFalse("visit.contract" in bundled.unused)

        val pkg = OpcPackage.read(ReportGenerator.templateBytes())
        pkg.put("word/document.xml", pkg.text("word/document.xml").replace("{{visit.contract}}", ""))
        assertTrue("visit.contract" in TemplateCheck.check(pkg.toBytes()).unused)
    }

    @Test
    fun reportCheckHoldsAReportWithoutReadings() {
        val bare = visit().copy(parameters = emptyMap(), stringTests = emptyList(), photos = emptyList())
        val check = ReportCheck.check(bare, ReportGenerator.default().generate(bare), photoIds = emptySet())
        assertEquals(bare.id, check.visitId)
        assertTrue(check.red.any { "no readings" in it.text })

        val full = ReportCheck.check(visit(), generate(visit()), photoIds = setOf("p1"))
        assertTrue(full.red.isEmpty())
    }
}
