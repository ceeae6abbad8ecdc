/*
 * Drives the Batteries tab end to end through AppRun. Each test stores visits, opens one on the
 * tab and then acts only through on-screen texts and keypad keys. Results are read from the view
 * model's current visit, mostly through jars, which needs the visit to hold exactly one string.
 * The visit and string helpers build every fixture around one shared 40-battery unit, so all
 * visits have unit u1 and site Eastside. keys waits for each clickable key before pressing it, so
 * a keypad must already be opening.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Batteries tab of a visit opened in the app (MainActivity), driven by its texts. The screen
 * is made tall enough for the keypad; a wider one freezes a dialog with a text field (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BatteriesTabTest {
    @get:Rule val app = AppRun()
    /**
     * Shared by every visit built here, so history and carried strings all belong to unit u1.
     */
    private val unit = UpsUnit(id = "u1", battery = BatterySystem(model = "HX12-300", totalQuantity = 40))

    /**
     * Each visit starts at 09:00 on day. The tests are kept in argument order, and params become
     * the visit's parameters.
     */
    private fun visit(id: String, day: String, vararg tests: StringTest, params: Map<String, String> = emptyMap()) =
        Visit(id = id, unitId = "u1", startedAt = "${day}T09:00:00", unit = unit, site = Site("Eastside"), stringTests = tests.toList(), parameters = params)

    /**
     * Each pair is (impedance in mΩ, voltage), and jars are numbered from 1 in order. For example,
     * string("A", 4.0 to 13.5, 4.2 to 13.5) gives jars 1 and 2 on tester bank 1, with a 4.0 mΩ
     * reference unless ref says otherwise.
     */
    private fun string(label: String, vararg jars: Pair<Double, Double>, ref: Double = 4.0) =
        StringTest(label, 1, referenceImpedanceMilliOhm = ref, jars = jars.mapIndexed { i, (z, u) -> JarResult(i + 1, z, u) })

    /** Stores [v] with [earlier] and opens it on the Batteries tab. */
    private fun open(v: Visit, vararg earlier: Visit) {
        // The earlier visits are stored first and v last. Every test then waits for "Add a string"
        // on the tab, whether or not the visit has strings.
        app.saved(*earlier, v)
        app.open(v.id)
        app.tab("Batteries")
        app.until("Add a string")
    }

    /**
     * single() throws unless the current visit holds exactly one string.
     */
    private val jars get() = app.vm.current.value!!.stringTests.single().jars

    /** Presses keypad keys (the display shows the typed text too, but is not a button; the last Done is the key row's). */
    private fun keys(vararg ks: String) = ks.forEach {
        // Polls for a clickable node with the key's text, since the keypad may still be appearing
        // after the previous key.
        app.until(it) { app.compose.onAllNodes(hasText(it) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(hasText(it) and hasClickAction()).onLast().performClick()
    }

    @Test
    fun keypadEntryOfAStringFlagsItsSuspectJars() {
        open(visit("v1", "2025-05-01", string("A", 0.0 to 0.0, 0.0 to 0.0, 0.0 to 0.0, 0.0 to 0.0)))
        app.click("Jar 1", substring = true)
        // For each jar the impedance digits are pressed one by one, so "90" is pressed as 9 then
        // 0. Next moves to the voltage and 13 is typed. Next goes on to the following jar, and
        // Done closes after the fourth.
        for (z in listOf("4", "4", "5", "90")) {
            keys(*z.map(Char::toString).toTypedArray(), "Next")
            keys("1", "3", if (z == "90") "Done" else "Next")
        }
        assertEquals(listOf(JarResult(1, 4.0, 13.0), JarResult(2, 4.0, 13.0), JarResult(3, 5.0, 13.0), JarResult(4, 90.0, 13.0)), jars)
        // With the 4.0 mΩ reference, jar 3 at 5.0 is on the 5.000 warning line and jar 4 at 90 is
        // past the 6.000 replace line. Jar 4 is also the one listed for re-test.
        app.until("Warning (from 5.000 mΩ): jar 3")
        app.until("Replace (from 6.000 mΩ): jar 4")
        app.until("Suspect, re-test: jar 4")
        app.click("Go to suspect jars")
        app.until("String A, jar 4")
    }

    @Test
    fun anEmptyOrZeroKeypadEntryKeepsTheReading() {
        open(visit("v1", "2025-05-01", string("A", 4.0 to 13.5, 4.2 to 13.5)))
        app.click("Jar 2", substring = true)
        // Backspace empties jar 2's impedance, Next passes to its voltage and Done closes. The
        // empty entry must leave 4.2 in place, and a zero reference must likewise leave 4.0.
        keys("⌫", "Next", "Done")
        app.click("Reference 4.000 mΩ")
        keys("0", "Done")
        assertEquals(listOf(JarResult(1, 4.0, 13.5), JarResult(2, 4.2, 13.5)), jars)
        assertEquals(4.0, app.vm.current.value!!.stringTests.single().referenceImpedanceMilliOhm, 0.0)
    }

    @Test
    fun addRenameAndRemoveAStringThenUndoTheRemoval() {
        open(visit("v1", "2025-05-01"))
        app.click("Add a string")
        keys("4", "Next", "1", "3", "Done")
        assertEquals(listOf(JarResult(1, 4.0, 13.0)), jars)
        app.click("Rename")
        // The rename field is found by its current text A inside the dialog. The dialog's Rename
        // button is told apart from the tab's Rename button by the same dialog ancestor.
        app.compose.onNode(hasText("A") and hasAnyAncestor(isDialog())).performTextReplacement("C")
        app.compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        app.until("String C")
        // Removing the only string empties the list and shows a message naming the string, with
        // Undo.
        app.click("Remove")
        app.until("No strings on this visit yet.")
        app.until("String C removed")
        app.click("Undo")
        app.until("String C")
        assertEquals("C" to listOf(JarResult(1, 4.0, 13.0)), app.vm.current.value!!.stringTests.single().let { it.label to it.jars })
    }

    @Test
    fun moveAJarDownThenUndo() {
        open(visit("v1", "2025-05-01", string("A", 4.0 to 13.1, 4.1 to 13.2, 4.2 to 13.3)))
        // jars is read afresh on each access, so before holds the order from before the move.
        val before = jars
        app.click("Reorder")
        // Moving battery 1 down swaps it with battery 2, and numbers follow position: 4.1 becomes
        // jar 1, 4.0 becomes jar 2, and jar 3 is unchanged.
        app.compose.onNodeWithContentDescription("Move battery 1 down").performClick()
        app.click("Done")
        app.until("Jars of String A renumbered")
        assertEquals(listOf(JarResult(1, 4.1, 13.2), JarResult(2, 4.0, 13.1), JarResult(3, 4.2, 13.3)), jars)
        app.click("Undo")
        // Undo is confirmed on the view model by polling until the order matches before.
        app.until("undo") { jars == before }
    }

    @Test
    fun aNewVisitCarriesTheEarlierStringsAndRestoresARemovedOne() {
        // A finished visit: one still in progress would be reopened instead.
        val earlier = visit("v0", "2024-05-01", string("A", 4.0 to 13.5, 4.1 to 13.5), string("B", 4.2 to 13.5, 4.3 to 13.5))
            .copy(completed = true, finishedAt = "2024-05-01T12:00:00")
        app.saved(earlier)
        app.click("Customers")
        app.click("Eastside", substring = true)
        app.click("New visit")
        // A current visit other than v0 is the one New visit created.
        app.until("the new visit") { app.vm.current.value.let { it != null && it.id != "v0" } }
        app.tab("Batteries")
        app.until("String B")
        assertEquals(earlier.stringTests.map { it.label to it.jars }, app.vm.current.value!!.stringTests.map { it.label to it.jars })
        // The last clickable Remove is pressed. Restoring must then bring back String B, second in
        // the list, with the earlier jars and v0 as its source visit.
        app.compose.onAllNodes(hasText("Remove") and hasClickAction()).onLast().performClick()
        app.click("Restore carried strings")
        app.until("String B")
        assertEquals(earlier.stringTests[1].jars, app.vm.current.value!!.stringTests[1].jars)
        assertEquals("v0", app.vm.current.value!!.stringTests[1].carriedFromVisitId)
    }

    @Test
    fun theOutlookAndRuntimeShownAreWhatTheForecastAndEstimatorGive() {
        // Three yearly visits with the highest jar rising 4.2, 4.9, 5.6 mΩ on a 6.0 reference.
        val earlier = listOf("2022" to 4.2, "2023" to 4.9, "2024" to 5.6).map { (y, z) ->
            visit("v$y", "$y-03-01", string("A", *Array(8) { (if (it == 2) z else z - 0.4) to 13.5 }, ref = 6.0))
        }
        // Today's visit has no strings, only a 20 kW output reading.
        val today = visit("v9", LocalDate.now().toString(), params = mapOf("output_kw" to "20"))
        open(today, *earlier.toTypedArray())
        // The expected texts come from the same forecast and estimator, given the same visits and
        // date. The test therefore checks what is displayed, not the numbers themselves.
        val forecast = BatteryForecast.forVisit(today, earlier, LocalDate.now())
        val runtime = RuntimeEstimator.fromVisit(today, history = earlier)!!
        // The outlook item is on screen: the visit has no strings of its own.
        for (text in listOf(forecast.text, "Highest battery per test, string A (m\u03A9)", runtime.text)) app.until(text)
        assertEquals(runtime.text to "rating", app.vm.current.value!!.let { it.estimatedRuntime to it.runtimeSource })
    }

    @Test
    fun aLithiumOutlookNamesTheWeakStringsOrTheBudgetQuarter() {
        // Lithium-ion modules four years old, with a 15-year design life.
        val installed = LocalDate.now().minusYears(4)
        val lithium = unit.copy(battery = BatterySystem(installedOn = installed.toString(), chemistry = "li-ion"))
        val end = installed.plusYears(15)
        // String A at 65% is under the 70% line and String B at 90% is not, so only A is named.
        val weak = visit("l1", LocalDate.now().toString()).copy(unit = lithium, stateOfHealth = mapOf("A" to 65.0, "B" to 90.0))
        open(weak)
        app.until("the weak string") { app.shows("Replacement is due now: the state of health is under 70% on String A.", substring = true) }
        // A copy with no state-of-health readings is saved as l2 before it is opened.
        app.open("l2".also { app.saved(weak.copy(id = it, stateOfHealth = emptyMap())) })
        // The quarter follows the end month: an end in August gives (8 - 1) / 3 + 1 = 3, which is
        // Q3.
        app.until("the budget quarter") { app.shows("Budget by Q${(end.monthValue - 1) / 3 + 1} ${end.year}, from the 15-year design life.", substring = true) }
    }
}
