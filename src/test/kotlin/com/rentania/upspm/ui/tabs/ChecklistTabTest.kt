/*
 * Opens a stored visit on the Checklist tab, edits it on screen, presses Back and reads the result
 * from the repository rather than the view model. open must come first, since it stores the visit
 * whose id, unit id and nickname are all the given string. back then polls until the stored copy
 * meets the test's condition and returns it.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Checklist tab of a visit opened in the app (MainActivity); Back saves it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChecklistTabTest {
    @get:Rule val app = AppRun()

    /** Opens a stored visit of [unit] on its Checklist tab. */
    private fun open(unit: String) {
        // Using the given string for the visit id, unit id and nickname gives each test its own
        // visit.
        app.saved(Visit(id = unit, unitId = unit, startedAt = "2025-05-01T09:00:00", unit = UpsUnit(unit, nickname = unit), site = Site("Northgate")))
        app.open(unit)
        app.tab("Checklist")
        app.until(TITLE)
    }

    /** Back in the top bar, then the stored visit [id] once [done] holds. */
    private fun back(id: String, done: (Visit) -> Boolean): Visit {
        app.compose.onNodeWithContentDescription("Back").performClick()
        // Polls the repository until the save triggered by Back has landed and satisfies done,
        // then loads the visit again for the caller.
        app.until("visit $id saved") { done(app.vm.repo.loadVisit(id)) }
        return app.vm.repo.loadVisit(id)
    }

    @Test
    fun twoCommentsAndAFlagAreSaved() {
        open("u1")
        // The first two text fields belong to the concerns and breakers_labeled items, as the
        // assertions below check.
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput("None reported")
        app.compose.onAllNodes(hasSetTextAction())[1].performTextInput("Labels faded")
        // Only the second item's flag is set, so exactly one flagged entry is expected.
        app.compose.onAllNodesWithContentDescription("Mark for attention")[1].performClick()
        val v = back("u1") { it.checklist.any { e -> e.flagged } }
        val byId = v.checklist.associateBy { it.itemId }
        assertEquals("None reported", byId.getValue("concerns").comment)
        assertEquals("Labels faded", byId.getValue("breakers_labeled").comment)
        assertEquals(listOf("breakers_labeled"), v.checklist.filter { it.flagged }.map { it.itemId })
    }

    @Test
    fun noItemsRequiringAttentionFillsTheNormalAnswers() {
        open("u2")
        // The single toggleable control may be off screen, so it is scrolled into view before the
        // click.
        app.compose.onNode(isToggleable()).performScrollTo().performClick()
        val v = back("u2") { it.checklistAllNormal }
        val byId = v.checklist.associateBy { it.itemId }
        // Items whose normal answer is blank are skipped. Every other item must carry its normal
        // answer as its comment, and there must be more than ten such items.
        val items = Checklist.itemsFor(v.unit).filter { Checklist.normalAnswer(it, v.unit).isNotBlank() }
        assertTrue(items.size > 10)
        items.forEach { assertEquals(Checklist.normalAnswer(it, v.unit), byId[it.id]?.comment) }
    }
}
