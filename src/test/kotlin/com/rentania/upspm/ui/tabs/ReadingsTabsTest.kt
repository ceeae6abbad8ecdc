package com.rentania.upspm.ui.tabs

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.UpsPmTheme
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReadingsTabsTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = AppViewModel(app)
    /** 3 shows the visit's readings tab, 2 its PDUs tab. */
    private var tab by mutableIntStateOf(3)

    private fun open(v: Visit) {
        vm._current.value = v
        rule.setContent {
            UpsPmTheme {
                val cur by vm.current.collectAsState()
                cur?.let { if (tab == 2) PdusTab(vm, it) else if (it.isPdu) PduReadingsTab(vm, it) else ParametersTab(vm, it) }
            }
        }
    }

    private fun type(label: String, text: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performTextInput(text)
    }

    /** The visit as written to disk once the open copy is saved. */
    private fun saved(id: String, done: (Visit) -> Boolean): Visit {
        rule.waitForIdle()
        vm.saveAndSend()
        val f = File(app.filesDir, "visits/$id/visit.json")
        repeat(100) {
            runCatching { VisitJson.decode(f.readText()) }.getOrNull()?.takeIf(done)?.let { return it }
            Thread.sleep(50)
        }
        error("visit $id was not saved")
    }

    @Test
    fun typedUpsReadingsAreSavedAndAWrongUnitIsPointedOut() {
        open(Visit("v-ups", "u1", unit = UpsUnit("u1")))
        listOf("A" to "480", "B" to "481", "C" to "479").forEach { (p, x) -> type("Input Voltage L-L ($p)", x) }
        type("Output Voltage L-N (A)", "60 Hz")
        listOf("A" to "23%", "B" to "25%", "C" to "21%").forEach { (p, x) -> type("Output Load % ($p)", x) }
        rule.onNodeWithText("Output Voltage L-N (A) shows 60 Hz, not a voltage", substring = true).assertExists()

        val v = saved("v-ups") { it.parameters["out_load_percent_c"] == "21%" }
        assertEquals(listOf("480", "481", "479", "60 Hz", "23%", "25%"),
            listOf("in_vll_a", "in_vll_b", "in_vll_c", "out_vln_a", "out_load_percent_a", "out_load_percent_b").map { v.parameters[it] })
        assertTrue(v.parameterSources.getValue("in_vll_a").startsWith("typed@"))
    }

    @Test
    fun aLegacyTableCellIsConfirmedAsItReads() {
        fun cell(t: String) = "<w:tc><w:p><w:r><w:t>$t</w:t></w:r></w:p></w:tc>"
        val table = "<w:tbl><w:tr>${cell("Parameter")}${cell("Value")}</w:tr><w:tr>${cell("Rectifier Temp")}${cell("41 C")}</w:tr></w:tbl>"
        open(Visit("v-tbl", "u2", unit = UpsUnit("u2", parameterLayout = "liebert-sts"), parameterTablesXml = listOf(table)))
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Confirm table values"))
        rule.onNodeWithText("Rectifier Temp").assertExists()
        rule.onNodeWithText("Confirm table values").performClick()

        val v = saved("v-tbl") { it.parameterSources.containsKey("tbl0_r1_c1") }
        assertEquals("41 C", v.parameters["tbl0_r1_c1"])
        assertTrue(v.parameterSources.getValue("tbl0_r1_c1").startsWith("confirmed@"))
    }

    @Test
    fun anAddedPduSectionKeepsItsReadings() {
        tab = 2
        open(Visit("v-pdu", "u3", unit = UpsUnit("u3", kind = "pdu"), pdus = listOf(PduSection("pdu1", "RPP 1", layout = "rpp"))))
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Add PDU"))
        rule.onNodeWithText("Add PDU").performClick()
        rule.runOnIdle { tab = 3 }
        type("Output V L-L A", "208")
        type("Output Current I1/I2/I3 A", "41")

        val v = saved("v-pdu") { it.pdus.getOrNull(1)?.readings?.get("out_i_a") == "41" }
        assertEquals(listOf("pdu1", "pdu2"), v.pdus.map { it.id })
        assertEquals("208 V", v.pdus[1].readings["out_vll_a"])
    }
}
