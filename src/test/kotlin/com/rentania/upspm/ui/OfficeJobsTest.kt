/*
 * Drives the app through its report, photo, hours and diagnostics jobs against a local office
 * server, and checks both the screen and the files on each side. Each test runs inside OfficeRig,
 * which starts the app online with Settings pointed at that server; its client plays the office or
 * another tablet, seeding visits, PDFs and files and reading back what the app sent. Most tests
 * rest on two helpers. reportTab saves a visit, writes its Word report into the visit folder when
 * lines are given, and opens the Report tab. preview opens a PDF by its button, waits for the page
 * count and goes back.
 */
package com.rentania.upspm.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.OfficeRig.Companion.JOB
import com.rentania.upspm.ui.OfficeRig.Companion.REPORT
import com.rentania.upspm.ui.OfficeRig.Companion.visit
import com.rentania.upspm.util.PerfLog
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 13: the report, photo, hours and diagnostics jobs that go to the stand-in office server, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OfficeRig.PdfPages::class])
class OfficeJobsTest {
    /**
     * The hook runs before the app starts and gets the test method's name. Only a test whose name
     * contains "Crash" gets a last-crash.txt, so aCrashFromTheLastRunIsPostedToTheOffice finds a
     * crash from an earlier run, and every other test starts without one.
     */
    @get:Rule val run = OfficeRig { ctx, test ->
        if ("Crash" in test) File(ctx.filesDir, "last-crash.txt").writeText("java.lang.IllegalStateException: boom\n\tat Test")
    }
    /**
     * These are getters rather than stored values, so each read goes to the rig's app and view
     * model at the moment of use.
     */
    private val app get() = run.app
    private val vm get() = run.vm

    /**
     * ISO-8859-1 maps each byte to exactly one char, so any PDF bytes decode without loss or
     * failure, and a phrase written into the PDF as plain text can be found with contains.
     */
    private fun text(pdf: ByteArray) = String(pdf, Charsets.ISO_8859_1)

    /** Opens [v]'s Report tab, with a Word report of [lines] on the tablet when there are any. */
    private fun reportTab(v: Visit, vararg lines: String) {
        // The visit is saved before its report file is written beside it and before open looks it
        // up by id.
        app.saved(v)
        // The lines are joined with newlines into the file named REPORT. With no lines nothing is
        // written, so the tab opens on a visit with no report on the tablet.
        if (lines.isNotEmpty()) File(vm.repo.visitDir(v.id), REPORT).writeText(lines.joinToString("\n"))
        app.open(v.id)
        app.tab("Report")
        // It waits for ReportState.Done only when a report was written; otherwise the tab is left
        // as it opens.
        if (lines.isNotEmpty()) app.until("the report on the tablet") { vm.report.value is ReportState.Done }
    }

    /** The preview the office rendered, read to its page count, then closed. */
    private fun preview(button: String, pages: Int) {
        app.click(button)
        // It first waits for the "Page 1 of N" label, then for exactly N nodes described as pages.
        // A preview with too many or too few pages keeps the wait going.
        app.until("the rendered pages") { app.shows("Page 1 of $pages", substring = true) }
        app.until("$pages pages") { app.compose.onAllNodesWithContentDescription("Page ", substring = true).fetchSemanticsNodes().size == pages }
        // Back closes the preview, so the next click finds the Report tab's buttons again.
        app.press("Back")
    }

    @Test fun photosGoUpAndComeDownWithTheSync() {
        app.saved(visit("v1", completed = false).copy(photos = listOf(Photo("p1", PhotoKind.DISPLAY, "photos/p1.jpg"))))
        // The photo record points at photos/p1.jpg, and its bytes go into the photos folder under
        // the same file name, so the sync has a file to upload.
        File(vm.repo.photosDir("v1"), "p1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        run.sync()
        // files can throw while the visit is not yet on the server. runCatching turns that into
        // null, and the wait keeps polling until the listing holds just that one path.
        app.until("the photo at the office") { runCatching { run.client.files("v1") }.getOrNull()?.map { it.path } == listOf("photos/p1.jpg") }

        // Another tablet adds a photo with its file.
        val theirs = Photo("p2", PhotoKind.ISSUE, "photos/p2.jpg", device = "tablet-b")
        // The other tablet's list is the server's current list plus p2, so p1 stays and the merged
        // order is p1, then p2.
        run.client.photoSync("v1", PhotoSync.State(photos = run.client.visit("v1").photos + theirs))
        run.client.putFile("v1", "photos/p2.jpg", byteArrayOf(9, 8, 7))
        run.sync()
        app.until("their photo here") { File(vm.repo.photosDir("v1"), "p2.jpg").isFile }
        assertArrayEquals(byteArrayOf(9, 8, 7), File(vm.repo.photosDir("v1"), "p2.jpg").readBytes())
        // Both the file's bytes and the visit's photo list come down, and the ids keep the order
        // p1, p2.
        assertEquals(listOf("p1", "p2"), vm.repo.loadVisit("v1").photos.map { it.id })
    }

    @Test fun thePreviousReportIsFetchedOnceThenOpensOffline() {
        // This is an earlier visit with its own job number. It is saved on the tablet, and the
        // server also holds it along with a PDF.
        val prev = visit("v-prev", startedAt = "2025-06-01T08:00:00").copy(jobNumber = "J-099")
        app.saved(prev)
        run.client.putVisit(prev)
        run.client.reportPdf(prev.id, "Last year's findings".toByteArray())
        reportTab(visit("v-now", completed = false))

        preview("Previous report", 1)
        // The fetched PDF is kept in previousReports under the visit's id, and its text shows that
        // it is the office's bytes.
        assertTrue(text(vm.previousReports.file("v-prev")!!.readBytes()).contains("Last year's findings"))

        // With the network off, the second preview can only come from that kept copy, so one fetch
        // serves later opens.
        online(app.context, false)
        preview("Previous report", 1)
    }

    @Test fun thePreviewShowsThePagesOfThePdfTheOfficeRendered() {
        // Sixty report lines must give a two-page render, so the preview has to show "Page 1 of 2"
        // and two page nodes. "Finding 60" in preview.pdf shows the last line went into it.
        reportTab(visit("v1"), *Array(60) { "Finding ${it + 1}" })
        preview("Preview", 2)
        assertTrue(text(File(vm.repo.visitDir("v1"), "preview.pdf").readBytes()).contains("Finding 60"))
    }

    @Test fun theDeliveredCopyIsReplacedThenDeletedAndTheVisitReopens() {
        run.client.putVisit(visit("v1"))
        reportTab(visit("v1"), "First report")
        // The office files a finished visit's report in App Temp as it renders it.
        preview("Preview", 1)
        // Refresh App Temp lists what the office filed, and the wait ends once the report's file
        // name shows.
        app.click("Refresh App Temp")
        app.until(REPORT)
        preview("View report", 1)
        // filedCopy holds what View report downloaded, and it still has the first text.
        assertTrue(text(vm.filedCopy("v1", REPORT).readBytes()).contains("First report"))

        // Changing the report on the tablet and previewing again gives a new render for Replace to
        // send.
        File(vm.repo.visitDir("v1"), REPORT).writeText("Revised report")
        preview("Preview", 1)
        app.click("Replace")
        app.until("Replaced: $REPORT")
        // The server's issued PDF now carries the revised text.
        assertTrue(text(run.client.issuedPdf("v1", REPORT)).contains("Revised report"))
        run.messageSeen()

        app.click("Delete")
        app.until("the delete") { app.shows("Report deleted from App Temp.", substring = true) }
        // Deleting the delivered copy reopens the visit, so completed turns false, and the
        // delivered folder is left with no files.
        assertFalse(vm.current.value!!.completed)
        assertEquals(emptyList<String>(), run.client.deliveredFolder("v1").files)
    }

    @Test fun theReportMadeOnAnotherTabletOpens() {
        run.client.putVisit(visit("v1"))
        run.client.reportPdf("v1", "Made on tablet B".toByteArray())
        reportTab(visit("v1"))
        // The refresh finds the PDF the office holds for v1 from the other tablet. That button
        // previews it, and it is kept as generated-elsewhere.pdf in the visit folder.
        app.click("Refresh App Temp")
        preview("Generated on another tablet", 1)
        assertTrue(text(File(vm.repo.visitDir("v1"), "generated-elsewhere.pdf").readBytes()).contains("Made on tablet B"))
    }

    @Test fun theReportMovesToServiceReportsAndASecondOfTheSameNameIsRenamed() {
        // An earlier visit of the same job already put a report of that name in Service Reports.
        run.client.putVisit(visit("v0"))
        run.client.reportPdf("v0", "Earlier".toByteArray())
        // moveTarget gives the folder v0's report goes to. Moving it there first puts a file of
        // the same name in Service Reports.
        run.client.moveReport("v0", run.client.moveTarget("v0").folder)
        run.client.putVisit(visit("v1"))
        run.client.reportPdf("v1", "Report".toByteArray())
        reportTab(visit("v1"), "Report")

        app.click("Send to Service Reports")
        app.until("Send this report to Service Reports / $JOB? The checklist goes with it.")
        app.click("Send")
        // The second file of a name gets " (2)" before its extension: REPORT without ".docx", then
        // " (2).docx".
        app.until("Sent to Service Reports / $JOB as ${REPORT.removeSuffix(".docx")} (2).docx (a file of that name was already there).")
        // The visit records the renamed file's path under /Technicians/Service Reports/<JOB>/.
        assertEquals("/Technicians/Service Reports/$JOB/${REPORT.removeSuffix(".docx")} (2).docx", vm.current.value!!.dropboxReportPath)
        // View report follows it there.
        run.messageSeen()
        preview("View report", 1)
    }

    @Test fun theChecklistIsSent() {
        val v = visit("v1").copy(laborHours = listOf(LaborHours("Alex", 3.5)))
        run.client.putVisit(v)
        reportTab(v)

        app.click("Send hours")
        // The hours go to a CSV named after the job, "Checklist <JOB>.csv".
        app.until("Hours sent to Checklist $JOB.csv.")
        // This lets the hours message time out so the checklist message can show.
        run.messageSeen()
        app.click("Send checklist")
        app.until("Checklist sent to Service Reports / $JOB.")
        assertEquals(emptyList<String>(), run.client.deliveredFolder("v1").files)
    }

    @Test fun hoursQueuedWithoutSignalGoUpOnTheNextSync() {
        val office = vm.settings.serverUrl
        // ServerSocket(0) takes a free port and is closed at once, which leaves an address where
        // nothing listens, so the hours send fails and is kept for later.
        vm.settings.serverUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        reportTab(visit("v1").copy(laborHours = listOf(LaborHours("Alex", 3.5))))
        app.click("Send hours")
        app.until("the hours to wait") { app.shows("they go with the next sync", substring = true) }

        // Restoring the office address before going home lets the next sync send the kept hours.
        vm.settings.serverUrl = office
        app.back()
        app.untilHome()
        run.sync()
        // hoursSentPath fills once the hours reach the office. The CSV there holds the name,hours
        // row with 3.5, and hoursProblem is left empty.
        app.until("the hours sent") { vm.repo.loadVisit("v1").hoursSentPath.isNotBlank() }
        assertTrue(text(run.client.issuedPdf("v1", "Checklist $JOB.csv")).contains("Alex,3.5"))
        assertEquals("", vm.repo.loadVisit("v1").hoursProblem)
    }

    @Test fun aCrashFromTheLastRunIsPostedToTheOffice() {
        // The crash file the hook wrote for this test raises the notice at start. The wait then
        // polls the office's crash list for the exception text.
        app.until("The app closed unexpectedly")
        app.until("the crash at the office") { "IllegalStateException: boom" in run.office.crashes() }
    }

    /** Its clear is SettingsTest's. */
    @Test fun thePerformanceLogIsSentToTheOffice() {
        // This records one 60_000.0 timing under that label in the shared PerfLog. The send from
        // Settings posts the log, which the office keeps with its crashes, so the check looks
        // there.
        PerfLog.record("Counted before the send", 60_000.0)
        app.press("Settings")
        app.click("Send to the server")
        app.until("the report at the office") { "Counted before the send" in run.office.crashes() }
    }
}
