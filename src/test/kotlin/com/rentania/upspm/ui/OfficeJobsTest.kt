package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.ui.OfficeRig.Companion.visit
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 13: the office jobs the view model runs through the stand-in office server. */
@RunWith(RobolectricTestRunner::class)
class OfficeJobsTest {
    private val rig = OfficeRig()
    private val vm = rig.vm
    private val job = "06-01-26 Acme Data"
    private val report = "Acme Data - UPS-1 - J-100"

    @After fun stop() = rig.stop()

    private fun text(pdf: ByteArray) = String(pdf, Charsets.ISO_8859_1)

    private fun ready(): PreviewState.Ready {
        rig.until { vm.preview.value !is PreviewState.Working }
        return vm.preview.value.let { it as? PreviewState.Ready ?: error("$it") }
    }

    @Test fun photosGoUpAndComeDownWithTheSync() {
        vm.repo.saveVisit(visit("v1", completed = false).copy(photos = listOf(Photo("p1", PhotoKind.DISPLAY, "photos/p1.jpg"))))
        File(vm.repo.photosDir("v1"), "p1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        rig.sync()
        rig.until { runCatching { rig.client.files("v1") }.getOrNull()?.map { it.path } == listOf("photos/p1.jpg") }

        // Another tablet adds a photo with its file.
        val theirs = Photo("p2", PhotoKind.ISSUE, "photos/p2.jpg", device = "tablet-b")
        rig.client.photoSync("v1", PhotoSync.State(photos = rig.client.visit("v1").photos + theirs))
        rig.client.putFile("v1", "photos/p2.jpg", byteArrayOf(9, 8, 7))
        rig.sync()
        rig.until { File(vm.repo.photosDir("v1"), "p2.jpg").isFile }
        assertArrayEquals(byteArrayOf(9, 8, 7), File(vm.repo.photosDir("v1"), "p2.jpg").readBytes())
        assertEquals(listOf("p1", "p2"), vm.repo.loadVisit("v1").photos.map { it.id })
    }

    @Test fun thePreviousReportIsFetchedThenKeptForNoSignal() {
        val prev = visit("v-prev", startedAt = "2025-06-01T08:00:00").copy(jobNumber = "J-099")
        vm.repo.saveVisit(prev)
        rig.client.putVisit(prev)
        rig.client.reportPdf(prev.id, "Last year's findings".toByteArray())
        vm.repo.saveVisit(visit("v-now", completed = false))
        rig.open("v-now")

        vm.openPreviousReport()
        assertTrue(text(ready().file.readBytes()).contains("Last year's findings"))
        vm.closePreview()

        // The office loses its copy (as when there is no signal): the kept one shows.
        rig.office.deleteDrive(rig.client.deliveredFolder(prev.id).let { "${it.path}/${it.live}" })
        vm.openPreviousReport()
        assertTrue(text(ready().file.readBytes()).contains("Last year's findings"))
        assertEquals("v-prev", vm.previewFor.value)
    }

    @Test fun theDeliveredCopyIsPreviewedReplacedAndDeleted() {
        vm.repo.saveVisit(visit("v1"))
        rig.open("v1")
        rig.messageAfter { vm.uploadVisit() }
        val docx = File(vm.repo.visitDir("v1"), "$report.docx").apply { writeText("First report") }

        // The preview is the office's rendering, and files the finished visit's report in App Temp.
        vm.openPreview()
        assertTrue(text(ready().file.readBytes()).contains("First report"))
        vm.refreshDelivered()
        rig.until { vm.delivered.value != null }
        assertEquals("$report.docx", vm.delivered.value!!.live)

        docx.writeText("Revised report")
        vm.previewReport()
        ready()
        assertEquals("Replaced: $report.docx", rig.messageAfter { vm.replaceDelivered() })
        assertTrue(text(rig.client.issuedPdf("v1", "$report.docx")).contains("Revised report"))

        assertTrue(rig.messageAfter { vm.deleteDelivered("$report.docx") }.startsWith("Report deleted from App Temp."))
        assertFalse(vm.current.value!!.completed)
        assertEquals(emptyList<String>(), rig.client.deliveredFolder("v1").files)
    }

    @Test fun theReportMovesToServiceReportsUnderAFreeName() {
        // An earlier visit of the same job already put a report of that name in Service Reports.
        rig.client.putVisit(visit("v0"))
        rig.client.reportPdf("v0", "Earlier".toByteArray())
        rig.client.moveReport("v0", rig.client.moveTarget("v0").folder)
        vm.repo.saveVisit(visit("v1"))
        rig.open("v1")
        rig.messageAfter { vm.uploadVisit() }
        rig.client.reportPdf("v1", "Report".toByteArray())

        vm.openMove()
        rig.until { !vm.move.value.loading }
        assertEquals("/Technicians/Service Reports/$job", vm.move.value.folder)
        assertEquals(
            "Sent to Service Reports / $job as $report (2).docx (a file of that name was already there).",
            rig.messageAfter { vm.confirmMove() },
        )
        assertEquals("/Technicians/Service Reports/$job/$report (2).docx", vm.current.value!!.dropboxReportPath)
        assertFalse(vm.move.value.open)
    }

    @Test fun theHoursChecklistIsSentToServiceReports() {
        vm.repo.saveVisit(visit("v1").copy(laborHours = listOf(LaborHours("Alex", 3.5))))
        rig.client.putVisit(vm.repo.loadVisit("v1"))
        rig.open("v1")

        assertEquals("Hours sent to Checklist $job.csv.", rig.messageAfter { vm.sendHoursNow() })
        assertEquals("Checklist sent to Service Reports / $job.", rig.messageAfter { vm.sendChecklistToServiceReports() })
        assertEquals(emptyList<String>(), rig.client.deliveredFolder("v1").files)
    }

    @Test fun hoursTheOfficeCouldNotTakeGoWithTheNextSync() {
        vm.repo.saveVisit(visit("v1").copy(laborHours = listOf(LaborHours("Alex", 3.5))))
        rig.open("v1")
        assertTrue(rig.messageAfter { vm.sendHoursNow() }.startsWith("The hours could not be sent"))

        rig.sync()
        rig.until { vm.current.value!!.hoursSentPath.isNotBlank() }
        assertTrue(text(rig.client.issuedPdf("v1", "Checklist $job.csv")).contains("Alex,3.5"))
        assertEquals("", vm.current.value!!.hoursProblem)
    }

    @Test fun aCrashFromTheLastRunIsPostedToTheOffice() {
        vm.reportCrash("java.lang.IllegalStateException: boom")
        rig.until { "IllegalStateException: boom" in rig.office.crashes() }
    }
}
