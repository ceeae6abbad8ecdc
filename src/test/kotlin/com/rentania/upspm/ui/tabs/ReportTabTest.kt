package com.rentania.upspm.ui.tabs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.ui.ReportState
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Report tab's jobs, from MainActivity: the Word report, its check, share, compare, revision and the HTML looks. */
@RunWith(RobolectricTestRunner::class)
class ReportTabTest {
    @get:Rule val app = AppRun()

    /** Two strings of eight jars against a 4.0 mΩ reference; [weak] is jar B5's reading when given. */
    private fun strings(b: Double = 4.30, weak: Double? = null) = listOf("A" to 4.10, "B" to b).mapIndexed { i, (label, base) ->
        StringTest(label, i + 1, "2026-03-02T10:00", 4.0,
            (1..8).map { JarResult(it, if (label == "B" && it == 5 && weak != null) weak else base + it / 100.0, 13.55) })
    }

    private val unit = UpsUnit(id = "u1", make = "Eaton", model = "93PM", serialNumber = "EA93-4471", kva = 50.0)

    /** The last visit of the unit, a year before; no carried recommendations (their pattern is an emptied literal). */
    private val previous = Visit(id = "v-2025-03", unitId = "u1", startedAt = "2025-03-03T09:00", unit = unit,
        customerRecommendations = "", parameters = mapOf("output_load_percent" to "30%"), stringTests = strings())

    /** A visit with a site, readings, two strings of eight jars, checklist findings, a PDU and a photo. */
    private val visit = previous.copy(
        id = "v-2026-03", startedAt = "2026-03-02T09:30",
        site = Site(customerName = "Smith & Sons <Data>", city = "Springfield"),
        parameters = mapOf("in_vll_a" to "481.7", "output_load_percent" to "45%"),
        checklist = listOf(ChecklistEntry("batt_condition", "Slight swelling on B5", flagged = true),
            ChecklistEntry("air_filters", "Replaced.", flagged = true)),
        pdus = listOf(PduSection("pdu1", name = "PDU-1A", serial = "P-9", readings = mapOf("out_ipct_a" to "41"))),
        photos = listOf(Photo("p1", PhotoKind.UPS_UNIT, "photos/p1.png", caption = "Front of the UPS")),
    )

    /** Stores [v] (after [earlier]) with its photo, opens it from home and shows its Report tab. */
    private fun open(v: Visit, vararg earlier: Visit) {
        File(app.vm.repo.photosDir(v.id), "p1.png").writeBytes(BacsImage.png(ArgbImage(40, 30, IntArray(1200) { 0xFF336699.toInt() })))
        app.saved(*earlier, v)
        app.open(v.id)
        app.tab("Report")
        app.until("Generate report")
    }

    /** Clicks [label] and waits for the report it makes. */
    private fun generate(label: String = "Generate report"): ReportState.Done {
        val before = app.vm.report.value
        app.click(label)
        app.until("the report") { app.vm.report.value.let { it !is ReportState.Working && it !== before } }
        return app.vm.report.value.let { it as? ReportState.Done ?: error(it.toString()) }
    }

    @Test
    fun theWordReportHoldsSiteReadingJarTableChartAndPhoto() {
        open(visit)
        val pkg = OpcPackage.read(generate().file.readBytes())
        // Every XML part still parses.
        val parser = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        pkg.parts.keys.filter { it.endsWith(".xml") || it.endsWith(".rels") }.forEach { parser.parse(pkg.part(it).inputStream()) }
        val doc = pkg.text("word/document.xml")
        assertTrue(doc.contains("Smith &amp; Sons &lt;Data&gt;") && doc.contains("481.7") && doc.contains("Slight swelling on B5"))
        // String B's impedance chart, and behind it the jar table: jar 8 at 4.38 mΩ.
        assertTrue(pkg.text("word/charts/chart2.xml").let { it.contains("Impedance Measurements") && it.contains("<c:v>B8</c:v>") })
        val jars = OpcPackage.read(pkg.part("word/embeddings/Microsoft_Excel_Worksheet2.xlsx")).text("xl/worksheets/sheet1.xml")
        assertTrue(jars.contains("<row r=\"9\"><c r=\"A9\"><v>8</v></c><c r=\"B9\"><v>4.38</v></c>"))
        // The photo is stored, related and drawn, with its caption.
        val media = pkg.parts.keys.single { it.startsWith("word/media/") }
        val rid = Regex("""Id="([^"]+)"[^>]*Target="${media.removePrefix("word/")}"""").find(pkg.text("word/_rels/document.xml.rels"))!!.groupValues[1]
        assertTrue(doc.contains("r:embed=\"$rid\"") && doc.contains("Front of the UPS"))
        // A full report leaves the check nothing red to hold it for.
        assertTrue(app.vm.reportCheck.value!!.red.isEmpty())
    }

    @Test
    fun aRedFindingAsksBeforeShareHandsTheFileToTheShareSheet() {
        // String B reads past 1.5 times its reference, and the visit asks for no action.
        open(visit.copy(stringTests = strings(b = 6.30)))
        val done = generate()
        app.until("the red finding") { app.shows("past the replace line", substring = true) }
        app.click("Share")
        app.until("the question") { app.shows("Send the report anyway?", substring = true) }
        val shadow = shadowOf(app.compose.activity)
        assertNull(shadow.nextStartedActivity)
        app.click("Send anyway")
        val sent = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The FileProvider's URI names the report in the visit's folder.
        assertEquals("content://${app.context.packageName}.files/files/visits/${done.file.parentFile!!.name}/${Uri.encode(done.file.name)}",
            sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test
    fun theCompareViewListsWhatChangedSinceThePreviousVisit() {
        open(visit.copy(stringTests = strings().map { t -> t.copy(jars = t.jars.map { if (t.label == "A" && it.jar == 3) it.copy(impedanceMilliOhm = 5.37) else it }) }), previous)
        app.until("the change") { app.shows("String A battery 3 impedance rose 30%", substring = true) }
    }

    @Test
    fun aRevisedReportCarriesTrackedChangesAgainstTheFirst() {
        open(visit)
        generate()
        app.tab("Notes")
        app.compose.onNode(hasSetTextAction() and hasText("Action Required")).performScrollTo().performTextInput("Replace the fan bearing")
        app.tab("Report")
        val doc = OpcPackage.read(generate("Make a revised report").file.readBytes()).text("word/document.xml")
        assertTrue(doc.contains("<w:ins ") && doc.contains("<w:del ") && doc.contains("fan bearing"))
    }

    @Test
    fun aReportWithoutReadingsIsCalledOutByTheCheck() {
        open(visit.copy(parameters = emptyMap(), stringTests = emptyList()))
        generate()
        app.until("the finding") { app.shows("The report has no readings", substring = true) }
    }

    /** The HTML report's parts, as [look] prints them. */
    private fun assertParts(html: String, look: OhmeeReport.Variant) {
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("class=\"v-${look.id}\""))
        // The customer's name is escaped everywhere it is printed.
        assertTrue(html.contains("Smith &amp; Sons &lt;Data&gt;") && !html.contains("Smith & Sons"))
        // The weak jar is flagged in its string and named in the summary.
        assertTrue(html.contains("<div class=\"j bad\"><i>5</i><b>6.40</b>"))
        assertTrue(html.contains("String B, B5: 6.40 mΩ, 1.60× reference · Replace"))
        // Notable changes since the previous visit.
        assertTrue(html.contains("Since the report of Mar 3, 2025") && html.contains("Load 45%, was 30% in Mar 2025"))
        // Checklist comments: the flagged finding stands out, the routine one does not.
        assertTrue(html.contains("<tr class=\"warn\"><td>Battery leaking, swelling, excessive venting</td><td>Slight swelling on B5</td></tr>"))
        assertTrue(html.contains("<tr><td>Air filters</td><td>Replaced.</td></tr>"))
        assertTrue(html.contains("PDU-1A · P-9") && html.contains("Load 41%"))
        assertTrue(html.contains("data-role=\"photo-page\"") && html.contains("src=\"data:image/"))
    }

    @Test
    fun theHtmlReportCarriesEveryPartInTwoLooks() {
        open(visit.copy(stringTests = strings(weak = 6.40)), previous)
        val first = generate()
        assertEquals(OhmeeReport.Variant.SWISS, first.htmlVariant)
        assertParts(first.html!!.readText(), OhmeeReport.Variant.SWISS)
        app.click("Dark Ohmee")
        app.until("the dark look") { (app.vm.report.value as ReportState.Done).htmlVariant == OhmeeReport.Variant.DARK }
        assertParts((app.vm.report.value as ReportState.Done).html!!.readText(), OhmeeReport.Variant.DARK)
    }

    @Test
    fun theLookChosenIsTheOnePrinted() {
        open(visit)
        app.click("Compact Ohmee")
        assertEquals("compact", AppSettings(app.context).ohmeeVariant)
        val done = generate()
        assertEquals(OhmeeReport.Variant.COMPACT, done.htmlVariant)
        assertTrue(done.html!!.readText().contains("class=\"v-compact\""))
        assertFalse(done.html!!.readText().contains("class=\"v-swiss\""))
    }
}
