package com.rentania.upspm.ui

import android.graphics.BitmapFactory
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.rentania.upspm.AppRun
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.ui.OfficeRig.Companion.visit
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Demo mode entered and left from Settings, on a tablet online with an office server set that must hear nothing. */
@RunWith(RobolectricTestRunner::class)
class DemoModeTest {
    private val office = OfficeServer(0, "token").start()
    @get:Rule val app = AppRun { ctx ->
        AppSettings(ctx).apply { serverUrl = office.url; serverToken = "token" }
        online(ctx)
    }

    @After fun stop() = office.stop()

    private fun demoButton(label: String) {
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.click(label)
        app.click("Save")
    }

    /** The demo's Vireo visit, its report and hours checklist still in App Temp, open on its Report tab. */
    private fun vireoReport() {
        demoButton("Try demo mode")
        app.until("the demo") { app.vm.demo.value }
        app.open("demo-visit-az-v-26447")
        app.tab("Report")
    }

    @Test
    fun theDemoMoveFilesTheReportInTheFolderTheVisitRecords() {
        vireoReport()
        app.click("Send to Service Reports")
        app.click("Send")
        app.until("the move") { app.shows("Sent to Service Reports / ", substring = true) }
        val v = app.vm.current.value!!
        assertEquals(v.officeSent!!.folder + "/" + v.reportMoves.last().from.substringAfterLast('/'), v.dropboxReportPath)
        assertTrue(v.reportMoves.last().from.startsWith("/Technicians/App Temp/"))
    }

    @Test
    fun theDemoChecklistGoesToTheFolderTheVisitRecords() {
        vireoReport()
        app.click("Send checklist")
        app.until("the send") { app.shows("Checklist sent to Service Reports / ", substring = true) }
        val v = app.vm.current.value!!
        assertEquals(v.officeSent!!.folder + "/" + v.hoursSentPath.substringAfterLast('/'), v.officeSent!!.checklistPath)
    }

    @Test
    fun inDemoModeOnlyADemoVisitWithAFolderTakesTheDemoSteps() {
        // The tablet's own visit takes the ordinary path: the office, which has no such visit, refuses.
        app.saved(visit("v1", startedAt = "2026-09-02T08:00:00"))
        vireoReport()
        app.back()
        app.open("v1")
        app.tab("Report")
        app.click("Send checklist")
        app.until("the refusal") { app.shows("The checklist could not be sent: ", substring = true) }
        assertEquals(null, app.vm.current.value!!.officeSent)
        app.compose.mainClock.advanceTimeBy(10_000) // the message goes
        app.back()

        // The demo's visit of today records no folder: nothing is sent, and the sheet says why.
        app.open("demo-visit-today")
        app.tab("Report")
        app.click("Send to Service Reports")
        app.until("The report could not be moved: ${AppViewModel.NO_DEMO_FOLDER}")
        app.click("Cancel")
        app.click("Send checklist")
        app.until("The checklist could not be sent: ${AppViewModel.NO_DEMO_FOLDER}")
        assertEquals(null, app.vm.current.value!!.officeSent?.checklistPath)
    }

    @Test
    fun demoModeShowsNorthgateAndTodaysVisitMakesItsReportAndLeavingRemovesIt() {
        app.vm.updateBases = listOf(office.url + "/app/")
        app.saved(visit("v1"))
        demoButton("Try demo mode")
        app.until("Northgate Data Center · 1 visit")
        // The demo's rows are labelled at once, each from its own sync record.
        app.tab("Finished")
        app.click("Vireo Veterinary", substring = true)
        app.until("Report delivered · In App Temp")

        // Today's work order at Riverbend opens as today's visit, with the demo's photos and strings.
        app.click("Work orders")
        app.click("Riverbend Medical Center PM", substring = true)
        app.click("Riverbend Medical Center · 26512", substring = true)
        app.until("today's visit") { app.vm.current.value?.id == "demo-visit-unit-2-today" }
        val v = app.vm.current.value!!
        assertTrue(v.photos.isNotEmpty() && v.photos.all { BitmapFactory.decodeFile(File(app.vm.repo.visitDir(v.id), it.file).path) != null })
        app.tab("Batteries")
        app.until("String A")
        // The demo's virtual tester reads the strings again.
        app.scrollTo("Read from tester")
        app.click("Read from tester")
        val read = DemoWorld.testerDataset(v.unit).banks.map { b -> b.readings.map { it.impedanceDisplay } }
        app.until("the virtual tester's strings") { app.vm.current.value!!.stringTests.map { t -> t.jars.map { it.impedanceMilliOhm } } == read }

        app.tab("Report")
        app.click("Generate report")
        app.until("the report") { app.shows("26512-RB-2021-PM.docx  ·  made just now", substring = true) }
        assertEquals(emptyList<Any>(), ServerClient(office.url, "token").sync("", emptyList()).visits)

        app.back()
        app.untilHome()
        demoButton("Leave demo mode")
        app.until("the demo left") { !app.vm.demo.value }
        app.until("No visits in progress.")
        // The tablet's own rows are labelled again at once.
        app.tab("Finished")
        app.click("1 visit", substring = true)
        app.until("v1's label") { app.shows(app.vm.repo.syncStatus(app.vm.repo.listSummaries().single(), true).label) }
        assertFalse(app.shows("Northgate Data Center", substring = true))
        assertEquals(emptyList<String>(), app.vm.repo.listSummaries().filter { DemoWorld.isDemoVisit(it) }.map { it.id })
    }
}
