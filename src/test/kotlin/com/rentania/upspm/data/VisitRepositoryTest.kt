/*
 * Drives the running app through AppRun under Robolectric to check the visit data layer end to
 * end. It covers saving an edit and loading it back from disk, and starting a new visit that
 * carries data over from the unit's last one. It also covers merging a local edit with an office
 * edit, and labelling and sending visits by sync state. Tests that need the office start an
 * OfficeServer on a free port. They then make the app sync by calling the registered network
 * callbacks.
 */
package com.rentania.upspm.data

import android.app.Application
import android.net.ConnectivityManager
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.FindingUpdate
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Priority
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.onlineWith
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 3: the visit model and data layer, as the running app saves, starts, merges and sends visits. */
@RunWith(RobolectricTestRunner::class)
class VisitRepositoryTest {
    @get:Rule val app = AppRun()
    /**
     * Read through a getter, so each use takes the repository of the view model AppRun currently
     * holds.
     */
    private val repo get() = app.vm.repo
    /**
     * Set only by online(), so the teardown stops a server only in tests that started one.
     */
    private var server: OfficeServer? = null

    @After fun stop() { server?.stop() }

    private val site = Site("Northgate", "1 Main St", "Lehi", "UT", "84043", listOf(Contact("Dana", "555-0100", email = "d@x.example")))
    private val unit = UpsUnit("u1", nickname = "UPS-1", serialNumber = "SN7788123")
    private val visit = Visit(
        id = "v1", unitId = "u1", startedAt = "2026-06-02T08:30:00", site = site, unit = unit,
        findings = listOf(Finding("Fan noisy", priority = Priority.IMMEDIATE, updates = listOf(FindingUpdate("open", "2026-06-02", "heard")))),
    )

    /** The stand-in office server with the app pointed at it and signal. */
    private fun online(): ServerClient {
        // Port 0 lets the system pick a free port, so the address is read back from s.url for the
        // app, the update bases and the client.
        val s = OfficeServer(0, "token").start().also { server = it }
        app.vm.onlineWith(app.context as Application, s)
        app.vm.updateBases = listOf(s.url + "/app/")
        return ServerClient(s.url, "token")
    }

    /** Signal comes back: the app syncs with the office (pull, merge, send) as it does then. */
    private fun signalBack() {
        // Waits for any earlier sync to end before the callback fires, so the pull, merge and send
        // checked afterwards follow this signal.
        app.until("the last sync to end") { !app.vm.syncRunning.get() }
        val cm = app.context.getSystemService(ConnectivityManager::class.java)!!
        // Calls onAvailable on every network callback the app registered with the shadow
        // ConnectivityManager, on the UI thread, with the shadow's active network.
        app.compose.runOnUiThread { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) } }
    }

    private fun status(id: String) = repo.syncStatus(repo.loadVisit(id), serverConfigured = true)

    @Test
    fun aVisitEditedAndSavedLoadsBackWithItsUnitSiteAndFindings() {
        app.saved(visit)
        app.open("v1")
        app.type("Job manager", "Pat")
        app.back()
        // The save after leaving the visit is awaited by polling the stored copy.
        app.until("the edit saved") { repo.loadVisit("v1").manager == "Pat" }
        // A changed mtime makes the shared cache decode the file from disk again.
        File(repo.visitDir("v1"), "visit.json").setLastModified(1_000_000_000_000)
        assertEquals(visit.copy(manager = "Pat"), repo.loadVisit("v1"))
        // One unit record is expected, pairing the unit and site with the visit id and its start
        // time.
        assertEquals(listOf(UnitRecord(unit, site, "v1", visit.startedAt)), repo.listUnits())
    }

    @Test
    fun aNewVisitForTheUnitCarriesTheLastVisitsStringsChecklistAndOpenFindings() {
        val strings = listOf(StringTest("A", 1, "2026-03-10T10:00:00", 2.8, listOf(JarResult(1, 2.6, 13.5), JarResult(2, 2.7, 13.4))))
        // The last visit is completed with one string, a torqued checklist entry and a resolved
        // finding, so the carry-over of each can be checked.
        app.saved(visit.copy(completed = true, finishedAt = "2026-06-02T12:00:00", stringTests = strings,
            checklist = listOf(ChecklistEntry("batt_connections", "Torqued")),
            findings = visit.findings + Finding("Door latch", status = "resolved")))
        app.tab("Customers")
        app.click("Northgate")
        app.click("New visit")
        app.until("the new visit open") { app.vm.current.value.let { it != null && it.id != "v1" } }
        val v = app.vm.current.value!!
        assertEquals("v1", v.carriedOverFromVisitId)
        assertEquals(strings.single().jars, v.stringTests.single().jars)
        assertEquals("v1", v.stringTests.single().carriedFromVisitId)
        assertEquals("Torqued", v.checklist.single { it.itemId == "batt_connections" }.carriedComment)
        // Only the open finding carries over; the resolved Door latch does not.
        assertEquals(listOf("Fan noisy"), v.findings.map { it.title })
        // runCatching covers the time before the new visit's file exists, when loading it fails.
        app.until("the new visit stored") { runCatching { repo.loadVisit(v.id) == v }.getOrDefault(false) }
    }

    @Test
    fun anEditHereAndOneAtTheOfficeAreMergedOnTheNextSync() {
        val office = online()
        office.putVisit(visit)
        signalBack()
        // The pulled copy is stored as the merge base before any local edit is made.
        app.until("the visit pulled") { repo.loadBase("v1") != null }
        app.open("v1")
        app.type("Job manager", "Pat")
        app.back()
        app.until("the edit saved") { repo.loadVisit("v1").manager == "Pat" }
        // The office changes the memo after the phone changed the manager, so the next sync sees a
        // change on each side of the base.
        office.putVisit(office.visit("v1").copy(memo = "Door code 4411"))

        signalBack()
        app.until("the merged copy at the office") { office.visit("v1").manager == "Pat" }
        val merged = repo.loadVisit("v1")
        // The merged visit holds both changes, and the office ends up with the same copy.
        assertEquals(visit.copy(manager = "Pat", memo = "Door code 4411"), merged)
        assertEquals(merged, office.visit("v1"))
    }

    @Test
    fun withNoServerSetARowIsLabelledOnComingHomeBeforeAnySync() {
        app.saved(visit)
        app.open("v1")
        app.type("Job manager", "Pat")
        app.back()
        app.untilHome()
        app.click("1 visit", substring = true)
        app.until("Saved on this phone")
    }

    @Test
    fun aSavedVisitWaitsUntilTheSendThenIsSynced() {
        val office = online()
        app.saved(visit, visit.copy(id = "v2", completed = true, finishedAt = "2026-06-02T12:00:00"))
        // v1 is not completed and stays on the phone; v2 is completed and waits to be sent.
        assertEquals(SyncStatus.ON_PHONE, status("v1"))
        assertEquals(SyncStatus.WAITING, status("v2"))

        signalBack()
        app.until("v2 sent") { status("v2") == SyncStatus.SYNCED }
        assertEquals(repo.loadVisit("v2"), office.visit("v2"))
        // Only the completed v2 is sent; v1 keeps its on-phone state after the sync.
        assertEquals(SyncStatus.ON_PHONE, status("v1"))
        // Each home row shows its visit's sync state.
        app.click("1 visit", substring = true)
        app.until("Saved on this phone")
        app.tab("Finished")
        app.click("1 visit", substring = true)
        app.until("Synced with the server")
        app.open("v2")
        // The line is read a moment after the visit opens: the main looper's clock is moved on for it.
        app.until("the office line") {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            app.shows("Server has your latest", substring = true)
        }
    }
}
