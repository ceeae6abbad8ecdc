package com.rentania.upspm.ui

import android.net.ConnectivityManager
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitSummary
import com.rentania.upspm.ui.OfficeRig.Companion.acme
import com.rentania.upspm.ui.OfficeRig.Companion.ups1
import com.rentania.upspm.ui.OfficeRig.Companion.visit
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 12: the view model's sync with the stand-in office server. */
@RunWith(RobolectricTestRunner::class)
class OfficeSyncTest {
    private val rig = OfficeRig()
    private val vm = rig.vm

    @After fun stop() = rig.stop()

    @Test fun syncFillsTheHomeListsCustomerIndexAndCompanySetup() {
        rig.loadUnits(UnitRecord(ups1, acme), UnitRecord(UpsUnit("u2", nickname = "UPS-2"), acme))
        rig.loadWorkOrders(visit("imp-wo1", completed = false).copy(dropboxSourcePath = "/Work Orders/06-01-26 Acme/wo.docx"))
        rig.office.setCompany("""{"name":"Acme Service Co"}""")
        rig.office.setProfile("""{"name":"Strict"}""")
        rig.office.setTemplate(ByteArray(3000) { 7 })

        assertTrue(rig.sync().startsWith("Synced:1 new visit(s), 2 unit(s) updated, 1 open work order(s)"))
        rig.until { vm.home.value.lists.getValue(0).isNotEmpty() }
        assertEquals(listOf("imp-wo1"), vm.home.value.lists.getValue(0).map { it.id })
        assertEquals(setOf("u1", "u2"), vm.units.value.map { it.unit.id }.toSet())
        assertEquals(listOf("u1", "u2"), vm.customerIndex.load().units.map { it.id })
        assertEquals("Acme Service Co", vm.settings.company.name)
        assertEquals("""{"name":"Strict"}""", vm.settings.profileJson)
        assertEquals(3000L, File(rig.app.filesDir, "template.docx").length())
    }

    @Test fun theNetworkComingBackSyncs() {
        rig.loadUnits(UnitRecord(ups1, acme))
        val network = rig.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).networkCallbacks.single().onAvailable(network.activeNetwork!!)
        rig.until { vm.units.value.map { it.unit.id } == listOf("u1") }
    }

    @Test fun aFinishedVisitGoesUpAndTheOfficeLineSaysTheServerHasIt() {
        vm.repo.saveVisit(visit("v1"))
        rig.open("v1")

        assertEquals("Sent: the office server has this visit.", rig.messageAfter { vm.uploadVisit() })
        assertEquals(vm.repo.loadVisit("v1"), rig.client.visit("v1"))
        rig.until { vm.officeLine.value?.state == OfficeCopy.LATEST }
        assertEquals("Server has your latest (just now)", officeLineText(vm.officeLine.value!!, Instant.ofEpochMilli(vm.officeNow.value)))
    }

    @Test fun aVisitChangedAtTheOfficeComesDownOnTheNextSync() {
        vm.repo.saveVisit(visit("v1"))
        rig.sync()
        rig.client.putVisit(rig.client.visit("v1").copy(memo = "Door code 4411"))

        rig.sync()
        assertEquals("Door code 4411", vm.repo.loadVisit("v1").memo)
    }

    @Test fun aScannedUnitOnlyTheOfficeKnowsOpensWithItsVisits() {
        val ups3 = UpsUnit("u3", nickname = "UPS-3")
        rig.client.putVisit(visit("v-old", ups3).copy(memo = "Replaced fan"))

        vm.handleScannedCode("upspm://unit/u3")
        rig.until { vm.current.value != null }
        assertEquals("u3", vm.current.value!!.unitId)
        assertEquals("v-old", vm.current.value!!.carriedOverFromVisitId)
        assertEquals("Replaced fan", vm.repo.loadVisit("v-old").memo)
    }

    @Test fun aCustomersHistoryShowsAVisitOnlyTheOfficeHas() {
        vm.repo.saveVisit(visit("v1"))
        rig.client.putVisit(visit("v-2024", startedAt = "2024-05-02T09:00:00"))

        runBlocking { vm.loadUnitVisits(listOf("u1")) }
        val rows = CustomerReports.withServer(listOf(VisitSummary.of(vm.repo.loadVisit("v1"))), vm.unitVisits.value)
        assertEquals(listOf("v1", "srv-v-2024"), rows.map { it.id })
        assertTrue(CustomerReports.status(rows[1])!!.endsWith("not on this tablet"))
    }

    @Test fun reopeningAVisitNotOnTheTabletFetchesIt() {
        rig.client.putVisit(visit("v-office"))

        vm.reopenVisit("v-office")
        rig.until { vm.current.value?.id == "v-office" }
        assertFalse(vm.current.value!!.completed)
        assertEquals("u1", vm.repo.loadVisit("v-office").unitId)
    }

    @Test fun aWrongTokenIsRefusedAndTheVisitIsKept() {
        vm.settings.serverToken = "not-the-token"
        vm.repo.saveVisit(visit("v1"))
        rig.open("v1")

        val said = rig.messageAfter { vm.uploadVisit() }
        assertTrue(said, said.startsWith("Upload failed:") && "wrong or missing token" in said)
        assertEquals(visit("v1"), vm.repo.loadVisit("v1"))
        assertTrue(runCatching { rig.client.visit("v1") }.exceptionOrNull() is ServerClient.NotFound)
    }
}
