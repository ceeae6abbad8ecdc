/*
 * Drives the Visit tab of a stored visit. It edits customer and serial and checks they reach the
 * repository after Back, fills engineers from labour hours, switches the unit kind to PDU and
 * follows the next-step buttons into other tabs. The rule's setup stores Bob Ray as the technician
 * name in AppSettings, which the engineers test depends on.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The Visit tab of a visit opened in the app (MainActivity). */
@RunWith(RobolectricTestRunner::class)
class OverviewTabTest {
    @get:Rule val app = AppRun { AppSettings(it).technicianName = "Bob Ray" }

    /**
     * Zed Old is an engineer with no hours; any hours passed in become the visit's labour hours.
     */
    private fun visit(vararg hours: LaborHours) = Visit(id = "v1", unitId = "u1", startedAt = "2025-05-01T09:00:00",
        unit = UpsUnit("u1", nickname = "UPS-A"), site = Site("Eastside"), engineers = listOf("Zed Old"), laborHours = hours.toList())

    @Test
    fun siteAndUnitEditsAreSavedOnBackAndShownOnReopen() {
        app.saved(visit())
        // Home first lists the customer with its visit count, then the visit under its short date.
        app.click("Eastside · 1 visit")
        app.click("Eastside · 05/01/25")
        app.until("Customer")
        app.compose.onNodeWithText("Customer").performTextReplacement("Northgate Clinic")
        app.type("Serial number", "SN-4417")
        app.compose.onNodeWithContentDescription("Back").performClick()
        // After Back, the home screen must list the visit under its new customer name.
        app.untilHome()
        app.click("Northgate Clinic · 05/01/25")
        app.until("SN-4417")
        app.until("Northgate Clinic")
        // Both edits are also checked in the stored visit, not only on screen.
        assertEquals("Northgate Clinic" to "SN-4417", app.vm.repo.loadVisit("v1").let { it.site.customerName to it.unit.serialNumber })
    }

    @Test
    fun engineersComeFromTheHoursWithThisTechnicianFirst() {
        app.saved(visit(LaborHours("Ann Lee", 4.0), LaborHours("Bob Ray", 2.5)))
        app.open("v1")
        app.until("On the report without hours: Zed Old")
        app.click("Engineers from hours")
        // Bob Ray, this technician, comes first even though Ann Lee has more hours. Zed Old, who
        // has no hours, is left out.
        app.until("Bob Ray, Ann Lee")
        assertEquals(listOf("Bob Ray", "Ann Lee"), app.vm.current.value!!.engineers)
    }

    @Test
    fun aVisitSwitchedToPduGetsThePduChecklistAndSections() {
        app.saved(visit())
        app.open("v1")
        app.click("Kind")
        app.click("PDU")
        app.until("the PDU sections") { app.vm.current.value!!.pdus.isNotEmpty() }
        val v = app.vm.current.value!!
        // The checklist is rebuilt to exactly the item ids for the changed unit, in order, and one
        // PDU section is added.
        assertEquals(Checklist.itemsFor(v.unit).map { it.id }, v.checklist.map { it.itemId })
        assertEquals(listOf("PDU 1"), v.pdus.map { it.name })
    }

    @Test
    fun theNextStepFollowsThePhotosAndStringsAndOpensItsTab() {
        app.saved(visit())
        app.open("v1")
        app.click("Take the photos")
        app.click("From gallery")
        // A plain 8×8 JPEG written to the cache is returned to the gallery picker.
        app.pick(File(app.context.cacheDir, "a.jpg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) })
        // With a photo in place, the next step becomes the battery test. It leads to the Batteries
        // tab, where adding a string asks for readings.
        app.click("Test the batteries")
        app.click("Add a string")
        app.until("Enter the readings")
    }
}
