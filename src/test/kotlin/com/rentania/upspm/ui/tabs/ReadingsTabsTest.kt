/*
 * Each test stores a visit through the app rule, opens it on a tab, and types or clicks by visible
 * label. It then leaves with Back and checks the stored copy. The three cases are typed UPS
 * readings with a value in the wrong unit called out, a legacy Word table confirmed into keyed
 * parameters, and a PDU section added in the editor that keeps the readings typed after it. The
 * order is always open, interact, then saved. That way the assertions see the state written on
 * leaving, not an earlier one.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Readings and PDUs tabs of a visit opened in the app, driven by their texts. */
@RunWith(RobolectricTestRunner::class)
class ReadingsTabsTest {
    @get:Rule val app = AppRun()

    /**
     * The visit is stored before it is opened so the editor has it to load. The tab defaults to
     * Readings, and the PDU test passes its own lambda instead.
     */
    private fun open(v: Visit, tab: () -> Unit = { app.tab("Readings") }) {
        app.saved(v)
        app.open(v.id)
        tab()
    }

    /** Leaves the visit with the editor's Back, which saves it, and gives it as stored once [done] holds. */
    private fun saved(id: String, done: (Visit) -> Boolean): Visit {
        app.compose.onNodeWithContentDescription("Back").performClick()
        // runCatching turns a failed load into null. A null or a false `done` both keep the wait
        // going.
        app.until("visit $id saved") { runCatching { app.vm.repo.loadVisit(id) }.getOrNull()?.let(done) == true }
        // Loads once more after the wait so the returned visit is the one that met `done`.
        return app.vm.repo.loadVisit(id)
    }

    @Test
    fun typedUpsReadingsAreSavedAndAWrongUnitIsPointedOut() {
        open(Visit("v-ups", "u1", unit = UpsUnit("u1")))
        // Phases A, B and C land under in_vll_a, in_vll_b and in_vll_c.
        listOf("A" to "480", "B" to "481", "C" to "479").forEach { (p, x) -> app.type("Input Voltage L-L ($p)", x) }
        // A frequency in a voltage field is the wrong unit the screen must flag, yet it is still
        // stored as typed.
        app.type("Output Voltage L-N (A)", "60 Hz")
        listOf("A" to "23%", "B" to "25%", "C" to "21%").forEach { (p, x) -> app.type("Output Load % ($p)", x) }
        app.until("Output Voltage L-N (A) shows 60 Hz, not a voltage") { app.shows("shows 60 Hz, not a voltage", substring = true) }

        // Waits on phase C's load, the last value typed, so every earlier field has been written
        // by then.
        val v = saved("v-ups") { it.parameters["out_load_percent_c"] == "21%" }
        assertEquals(listOf("480", "481", "479", "60 Hz", "23%", "25%"),
            listOf("in_vll_a", "in_vll_b", "in_vll_c", "out_vln_a", "out_load_percent_a", "out_load_percent_b").map { v.parameters[it] })
        // The source's prefix marks a typed value, as opposed to the "confirmed@" one in the table
        // test.
        assertTrue(v.parameterSources.getValue("in_vll_a").startsWith("typed@"))
    }

    @Test
    fun aLegacyTableCellIsConfirmedAsItReads() {
        // Builds a minimal WordprocessingML cell holding one run of text.
        fun cell(t: String) = "<w:tc><w:p><w:r><w:t>$t</w:t></w:r></w:p></w:tc>"
        // A header row plus one data row, so "41 C" is row 1, column 1 of table 0, which is key
        // tbl0_r1_c1.
        val table = "<w:tbl><w:tr>${cell("Parameter")}${cell("Value")}</w:tr><w:tr>${cell("Rectifier Temp")}${cell("41 C")}</w:tr></w:tbl>"
        open(Visit("v-tbl", "u2", unit = UpsUnit("u2", parameterLayout = "liebert-sts"), parameterTablesXml = listOf(table)))
        app.scrollTo("Confirm table values")
        app.until("Rectifier Temp")
        app.click("Confirm table values")

        val v = saved("v-tbl") { it.parameterSources.containsKey("tbl0_r1_c1") }
        assertEquals("41 C", v.parameters["tbl0_r1_c1"])
        assertTrue(v.parameterSources.getValue("tbl0_r1_c1").startsWith("confirmed@"))
    }

    @Test
    fun anAddedPduSectionKeepsItsReadings() {
        // The PDUs tab's label is left empty: it is the editor's third tab.
        open(Visit("v-pdu", "u3", unit = UpsUnit("u3", kind = "pdu"), pdus = listOf(PduSection("pdu1", "RPP 1", layout = "rpp")))) {
            // The tab at index 2 is the third Role.Tab node.
            app.compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[2].performClick()
        }
        app.scrollTo("Add PDU")
        app.click("Add PDU")
        // The added section is shown as PDU 2 and stored with id pdu2.
        app.until("PDU 2")
        app.tab("Readings")
        // The value typed after adding goes into the second section, and it is stored with its
        // unit: 208 reads back as "208 V".
        app.type("Output V L-L A", "208")
        app.type("Output Current I1/I2/I3 A", "41")

        // getOrNull(1) stays null until the second section exists. The current is matched only by
        // its leading "41".
        val v = saved("v-pdu") { it.pdus.getOrNull(1)?.readings?.get("out_i_a")?.startsWith("41") == true }
        assertEquals(listOf("pdu1", "pdu2"), v.pdus.map { it.id })
        assertEquals("208 V", v.pdus[1].readings["out_vll_a"])
    }
}
