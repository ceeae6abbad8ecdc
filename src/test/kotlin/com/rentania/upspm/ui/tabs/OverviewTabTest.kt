package com.rentania.upspm.ui.tabs

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.UpsPmTheme
import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OverviewTabTest {
    @get:Rule val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())

    /** Starts a visit and shows the open visit's Visit tab; the visit's id. */
    private fun open(): String {
        vm.startVisit(UnitRecord(UpsUnit("u1"), Site()))
        rule.setContent { UpsPmTheme { vm.current.collectAsState().value?.let { OverviewTab(vm, it) } } }
        // Nothing on screen waits for the new visit, so the main looper is run here for it.
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); vm.current.value != null }
        return vm.current.value!!.id
    }

    @Test
    fun siteAndUnitEditsAreSavedOnBackAndShownOnReopen() {
        val id = open()
        rule.onNodeWithText("Customer").performTextInput("Northgate Clinic")
        rule.onNodeWithText("Serial number").performScrollTo().performTextInput("SN-4417")
        vm.saveAndSend(); vm.goHome()
        rule.waitUntil(30_000) { vm.repo.loadVisit(id).unit.serialNumber == "SN-4417" }
        assertEquals("Northgate Clinic", vm.repo.loadVisit(id).site.customerName)

        vm.openVisit(id)
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); vm.current.value?.id == id }
        rule.onNodeWithText("Northgate Clinic").assertExists()
        rule.onNodeWithText("SN-4417").assertExists()
    }

    @Test
    fun engineersComeFromTheHoursWithThisTechnicianFirst() {
        val id = open()
        vm.settings.technicianName = "Bob Ray"
        vm.update { it.copy(engineers = listOf("Zed Old"), laborHours = listOf(LaborHours("Ann Lee", 4.0), LaborHours("Bob Ray", 2.5))) }
        rule.onNodeWithText("Engineers from hours").performScrollTo().performClick()
        rule.onNodeWithText("Bob Ray, Ann Lee").assertExists()
        vm.saveAndSend()
        rule.waitUntil(30_000) { vm.repo.loadVisit(id).engineers == listOf("Bob Ray", "Ann Lee") }
    }
}
