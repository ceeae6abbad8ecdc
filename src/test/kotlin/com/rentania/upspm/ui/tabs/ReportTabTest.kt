package com.rentania.upspm.ui.tabs

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ReportState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportTabTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = AppViewModel(app)

    private fun strings(b: Double = 4.30) = listOf("A" to 4.10, "B" to b).mapIndexed { i, (label, base) ->
        StringTest(label, i + 1, "2026-03-02T10:00", 4.0, (1..8).map { JarResult(it, base + it / 100.0, 13.55) })
    }

    /** A visit with a site, readings, two strings of eight jars, checklist findings and a photo. */
    private val visit = Visit(
        id = "v-2026-03", unitId = "u1", startedAt = "2026-03-02T09:30",
        site = Site(customerName = "Harbor Mill Bakery", city = "Springfield"),
        unit = UpsUnit(id = "u1", make = "Eaton", model = "93PM", serialNumber = "EA93-4471", kva = 50.0),
        parameters = mapOf("in_vll_a" to "481.7"), stringTests = strings(),
        checklist = listOf(ChecklistEntry("air_filters", "Filters clogged, replaced.", flagged = true)),
        photos = listOf(Photo("p1", PhotoKind.UPS_UNIT, "photos/p1.png", caption = "Front of the UPS")),
    )

    /** Waits for [done], running the main looper that the view model's coroutines resume on. */
    private fun until(ms: Long = 10_000, done: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun open(v: Visit) {
        vm.repo.saveVisit(v)
        File(vm.repo.photosDir(v.id), "p1.png").writeBytes(BacsImage.png(ArgbImage(40, 30, IntArray(1200) { 0xFF336699.toInt() })))
        rule.setContent { MaterialTheme { vm.current.collectAsState().value?.let { ReportTab(vm, it) } } }
        vm.openVisit(v.id)
        until { vm.current.value?.id == v.id }
    }

    private fun generate(label: String = "Generate report"): ReportState.Done {
        val before = vm.report.value
        rule.onNodeWithText(label).performScrollTo().performClick()
        until(30_000) { vm.report.value.let { it !is ReportState.Working && it !== before } }
        rule.waitForIdle()
        return vm.report.value.let { it as? ReportState.Done ?: error(it.toString()) }
    }

    @Test
    fun theWordReportHoldsSiteReadingJarTableChartAndPhoto() {
        open(visit)
        val pkg = OpcPackage.read(generate().file.readBytes())
        val doc = pkg.text("word/document.xml")
        assertTrue(doc.contains("Harbor Mill Bakery") && doc.contains("481.7"))
        // String B's impedance chart, with its jars and their workbook.
        assertTrue(pkg.text("word/charts/chart2.xml").let { it.contains("Impedance Measurements") && it.contains("<c:v>B8</c:v>") })
        assertTrue(pkg.has("word/embeddings/Microsoft_Excel_Worksheet2.xlsx"))
        assertTrue(pkg.parts.keys.single { it.startsWith("word/media/") }.isNotEmpty() && doc.contains("Front of the UPS"))
    }

    @Test
    fun aRedFindingAsksBeforeShareHandsTheFileToTheShareSheet() {
        // String B reads past 1.5 times its reference, and the visit asks for no action.
        open(visit.copy(stringTests = strings(b = 6.30)))
        val done = generate()
        rule.onNodeWithText("past the replace line", substring = true).assertExists()
        rule.onNodeWithText("Share").performClick()
        rule.onNodeWithText("Send the report anyway?", substring = true).assertExists()
        assertEquals(null, shadowOf(app).nextStartedActivity)
        rule.onNodeWithText("Send anyway").performClick()
        val sent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The FileProvider's URI names the report in the visit's folder.
        assertEquals("content://${app.packageName}.files/files/visits/${done.file.parentFile!!.name}/${Uri.encode(done.file.name)}", uri.toString())
    }

    @Test
    fun theCompareViewListsWhatChangedSinceThePreviousVisit() {
        vm.repo.saveVisit(visit.copy(id = "v-2025-03", startedAt = "2025-03-03T09:00", stringTests = strings(), photos = emptyList()))
        open(visit.copy(stringTests = strings().map { t -> t.copy(jars = t.jars.map { if (t.label == "A" && it.jar == 3) it.copy(impedanceMilliOhm = 5.37) else it }) }))
        until { rule.onAllNodesWithText("String A battery 3 impedance rose 30%", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRevisedReportCarriesTrackedChangesAgainstTheFirst() {
        open(visit)
        generate()
        vm.update { it.copy(actionRequired = "Replace the fan bearing") }
        until { rule.onAllNodesWithText("Make a revised report").fetchSemanticsNodes().isNotEmpty() }
        val doc = OpcPackage.read(generate("Make a revised report").file.readBytes()).text("word/document.xml")
        assertTrue(doc.contains("<w:ins ") && doc.contains("<w:del ") && doc.contains("fan bearing"))
    }

    @Test
    fun theHtmlReportPrintsInTheLookChosen() {
        open(visit)
        val first = generate()
        assertTrue(first.html!!.readText().contains("class=\"v-swiss\""))
        rule.onNodeWithText("Dark Ohmee").performScrollTo().performClick()
        until { (vm.report.value as ReportState.Done).htmlVariant == OhmeeReport.Variant.DARK }
        assertEquals("dark", vm.settings.ohmeeVariant)
        val again = generate()
        assertEquals(OhmeeReport.Variant.DARK, again.htmlVariant)
        assertTrue(again.html!!.readText().contains("class=\"v-dark\""))
    }

    @Test
    fun aReportWithoutReadingsIsCalledOutByTheCheck() {
        open(visit.copy(parameters = emptyMap(), stringTests = emptyList()))
        generate()
        rule.onNodeWithText("The report has no readings", substring = true).assertExists()
    }
}
