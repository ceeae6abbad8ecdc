package com.rentania.upspm.ui.tabs

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.UpsPmTheme
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChecklistTabTest {
    @get:Rule val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())

    /** Starts a visit of a new unit and shows the open visit's Checklist tab; the visit's id. */
    private fun open(unit: String): String {
        vm.startVisit(UnitRecord(UpsUnit(unit, nickname = unit), Site("Northgate")))
        rule.setContent { UpsPmTheme { vm.current.collectAsState().value?.let { ChecklistTab(vm, it) } } }
        // Nothing on screen waits for the new visit, so the main looper is run here for it.
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); vm.current.value != null }
        return vm.current.value!!.id
    }

    /** Saves the open visit and reads it back from the repository once [done] holds. */
    private fun saved(id: String, done: (Visit) -> Boolean): Visit {
        vm.saveAndSend()
        rule.waitUntil(30_000) { done(vm.repo.loadVisit(id)) }
        return vm.repo.loadVisit(id)
    }

    @Test
    fun twoCommentsAndAFlagAreSaved() {
        val id = open("u1")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("None reported")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Labels faded")
        rule.onAllNodesWithContentDescription("Mark for attention")[1].performClick()
        val v = saved(id) { it.checklist.any { e -> e.flagged } }
        val byId = v.checklist.associateBy { it.itemId }
        assertEquals("None reported", byId.getValue("concerns").comment)
        assertEquals("Labels faded", byId.getValue("breakers_labeled").comment)
        assertEquals(listOf("breakers_labeled"), v.checklist.filter { it.flagged }.map { it.itemId })
    }

    @Test
    fun noItemsRequiringAttentionFillsTheNormalAnswers() {
        val id = open("u2")
        rule.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        rule.onNode(isToggleable()).performClick()
        val v = saved(id) { it.checklistAllNormal }
        val byId = v.checklist.associateBy { it.itemId }
        val items = Checklist.itemsFor(v.unit).filter { Checklist.normalAnswer(it, v.unit).isNotBlank() }
        assertTrue(items.size > 10)
        items.forEach { assertEquals(Checklist.normalAnswer(it, v.unit), byId[it.id]?.comment) }
    }
}
