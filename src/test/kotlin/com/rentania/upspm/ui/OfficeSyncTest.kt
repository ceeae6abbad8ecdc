/*
 * Checks the app's sync and its office sends against a local office server, driving the app
 * through its screens and reading the results on both sides. OfficeRig starts the app online with
 * Settings pointed at that server. Its office side loads units, work orders and company setup, and
 * its client writes visits and reports as another tablet would. Each test seeds the server or the
 * tablet, runs a sync, a send, a link or a network callback, then waits for screen text and
 * compares the tablet's repo with the server's copy.
 */
package com.rentania.upspm.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.ui.OfficeRig.Companion.REPORT
import com.rentania.upspm.ui.OfficeRig.Companion.acme
import com.rentania.upspm.ui.OfficeRig.Companion.ups1
import com.rentania.upspm.ui.OfficeRig.Companion.visit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Issue 12: the app's sync with the stand-in office server, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OfficeRig.PdfPages::class])
class OfficeSyncTest {
    @get:Rule val run = OfficeRig()
    private val app get() = run.app
    private val vm get() = run.vm

    @Test fun syncFillsTheHomeListsAndTheCustomerIndex() {
        // Both units belong to the same site, and both are loaded at the office before the sync.
        run.loadUnits(UnitRecord(ups1, acme), UnitRecord(UpsUnit("u2", nickname = "UPS-2"), acme))
        // The order has its own serial number and address.
        run.loadWorkOrders(visit("imp-wo1", ups1.copy(serialNumber = "SN-55"), completed = false)
            .copy(site = acme.copy(address = "9 Dock Rd"), dropboxSourcePath = "/Work Orders/06-01-26 Acme/wo.docx"))

        // The summary counts one new visit, both loaded units and the one open order. run.sync
        // returns it, and the screen must show the same line.
        assertEquals("Synced: 1 new visit(s), 2 unit(s) updated, 1 open work order(s)", run.sync())
        app.until("Synced: 1 new visit(s), 2 unit(s) updated, 1 open work order(s)")
        app.click("Work orders")
        app.until("the work order's folder") { app.shows("1 work order", substring = true) }
        app.click("Customers")
        app.until("2 units · 2 reports")
        // The customer index holds both units, u1 and then u2.
        assertEquals(listOf("u1", "u2"), vm.customerIndex.load().units.map { it.id })

        // A later visit here, without the order's serial number and address, is the unit's record
        // now; the work order still starts a visit on the order's unit and site.
        app.saved(visit("v-late", startedAt = "2026-07-01T08:00:00").copy(jobNumber = "J-050"))
        app.click("Work orders")
        app.click("1 work order", substring = true)
        // The order's row shows the site name and job number, and visit() gives every visit J-100.
        app.click("Acme Data · J-100", substring = true)
        app.until("the visit started") { vm.current.value != null }
        assertEquals("SN-55" to "9 Dock Rd", vm.current.value!!.let { it.unit.serialNumber to it.site.address })
    }

    @Test fun theCompanySetupArrivesWithAnExtrasPass() {
        // The template bytes come from a test resource, and the sync must keep them byte for byte,
        // as assertArrayEquals checks.
        val template = javaClass.getResourceAsStream("/templates/service-report-demo.docx")!!.readBytes()
        run.office.setCompany("""{"name":"Acme Service Co"}""")
        run.office.setProfile("""{"name":"Strict"}""")
        run.office.setTemplate(template)

        // One sync brings the company name, the profile JSON unchanged, and the template.
        run.sync()
        assertEquals("Acme Service Co", vm.settings.company.name)
        assertEquals("""{"name":"Strict"}""", vm.settings.profileJson)
        assertArrayEquals(template, vm.companyTemplate())
    }

    @Test fun aFinishedVisitGoesUpAndTheOfficeLineSaysTheServerHasIt() {
        // Its report is in App Temp, still to go on to Service Reports.
        val filed = "/Technicians/App Temp/09-02-26 Acme Data/$REPORT"
        app.saved(visit("v1", startedAt = "2026-09-02T08:00:00").copy(dropboxReportPath = filed))
        app.open("v1")
        app.tab("Report")
        app.click("Send to the office")

        app.until("Sent: the office server has this visit.")
        app.until("Server has your latest (just now)")
        // Visit is compared by data-class equality, so the server's copy must match the saved
        // visit in every field.
        assertEquals(vm.repo.loadVisit("v1"), run.client.visit("v1"))

        // The office files the report, then removes it by hand: the Finished tab marks the visit.
        run.client.reportPdf("v1", "Report".toByteArray())
        // This removes the file at the recorded path, so the Finished tab's check no longer finds
        // the report where it was filed.
        run.office.deleteDrive(filed)
        app.back()
        app.untilHome()
        app.click("Finished")
        app.until("1 report still in App Temp, checklist not in Service Reports")
        app.click("1 visit", substring = true)
        app.until("Synced with the server · In App Temp")
        app.until("Report no longer where the office filed it")
    }

    @Test fun aFinishedFolderOfTwoVisitsCountsBothAndNamesTheReportStillInAppTemp() {
        // v1's report path is under /Service Reports and v2's under App Temp, so the folder counts
        // 1 of 2 in Service Reports and one report still in App Temp.
        app.saved(visit("v1", startedAt = "2026-09-02T08:00:00").copy(dropboxReportPath = "/Service Reports/09-02-26 Acme Data/$REPORT"),
            visit("v2", startedAt = "2026-09-02T10:00:00").copy(dropboxReportPath = "/Technicians/App Temp/09-02-26 Acme Data/J-101.docx"))
        app.click("Finished")
        app.until("the folder's count") { app.shows("2 visits · 1 of 2 in Service Reports", substring = true) }
        app.until("1 report still in App Temp, checklist not in Service Reports")
    }

    @Test fun aVisitChangedAtTheOfficeComesDownOnTheNextSync() {
        app.saved(visit("v1"))
        // The first sync puts v1 on the server, so the client can read it and change it there.
        run.sync()
        run.client.putVisit(run.client.visit("v1").copy(memo = "Door code 4411"))

        // The second sync brings the changed memo down into the tablet's repo.
        run.sync()
        assertEquals("Door code 4411", vm.repo.loadVisit("v1").memo)
    }

    @Test fun aUnitLinkForAUnitOnlyTheOfficeKnowsOpensItWithItsVisits() {
        // u3 appears only in this visit on the server, and the tablet has no record of it.
        run.client.putVisit(visit("v-old", UpsUnit("u3", nickname = "UPS-3")).copy(memo = "Replaced fan"))

        // The link reaches the running app as a new intent.
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("upspm://unit/u3")))
        // The link starts a new visit on u3, carried over from v-old. The app fetched v-old, so
        // its memo is now in the repo.
        app.until("the unit's new visit") { vm.current.value?.unitId == "u3" }
        app.until("UPS-3")
        assertEquals("v-old", vm.current.value!!.carriedOverFromVisitId)
        assertEquals("Replaced fan", vm.repo.loadVisit("v-old").memo)
    }

    @Test fun aCustomersHistoryShowsAVisitOnlyTheOfficeHas() {
        app.saved(visit("v1"))
        // This visit of the same site is only on the server, so the customer's history marks it as
        // not on this tablet.
        run.client.putVisit(visit("v-2024", startedAt = "2024-05-02T09:00:00"))

        app.click("Customers")
        app.click("Acme Data")
        app.until("the office's visit") { app.shows("not on this tablet", substring = true) }
        app.click("not on this tablet", substring = true)
        app.until(NOT_SAVED_YET)
    }

    @Test fun reopeningAVisitNotOnTheTabletFetchesIt() {
        app.saved(visit("v1"))
        // v-office starts later than v1, so it is the newest row in the history.
        run.client.putVisit(visit("v-office", startedAt = "2026-06-02T08:00:00"))
        app.click("Customers")
        app.click("Acme Data")
        app.until("the office's visit") { app.shows("not on this tablet", substring = true) }

        // The newest row is the office's: its menu reopens it.
        app.compose.onAllNodesWithContentDescription("More")[0].performClick()
        app.click("Reopen")
        app.until("Reopen this visit?")
        app.click("Reopen")
        app.until("the fetched visit to open") { vm.current.value?.id == "v-office" }
        // Reopen fetches the visit into the repo and opens it unfinished, on its unit u1.
        assertFalse(vm.current.value!!.completed)
        assertEquals("u1", vm.repo.loadVisit("v-office").unitId)
    }

    @Test fun aWrongTokenIsRefusedAndTheAppSaysSoKeepingTheVisit() {
        // A token the server does not accept.
        vm.settings.serverToken = "not-the-token"
        app.saved(visit("v1"))
        app.open("v1")
        app.tab("Report")
        app.click("Send to the office")

        app.until("the refusal") { app.shows("wrong or missing token", substring = true) }
        // The tablet's visit is unchanged and still open, and the server has none: client.visit
        // fails with NotFound.
        assertEquals(visit("v1"), vm.repo.loadVisit("v1"))
        assertEquals("v1", vm.current.value?.id)
        assertTrue(runCatching { run.client.visit("v1") }.exceptionOrNull() is ServerClient.NotFound)
    }

    @Test fun theNetworkComingBackSyncs() {
        run.loadUnits(UnitRecord(ups1, acme))
        val network = app.context.getSystemService(ConnectivityManager::class.java)!!
        // single() requires exactly one registered network callback. Calling its onAvailable plays
        // signal coming back, which must start a sync that brings down u1.
        shadowOf(network).networkCallbacks.single().onAvailable(network.activeNetwork!!)
        app.until("the office's unit") { vm.units.value.map { it.unit.id } == listOf("u1") }
    }
}
