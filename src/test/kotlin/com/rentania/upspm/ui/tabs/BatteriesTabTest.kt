package com.rentania.upspm.ui.tabs

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.UpsPmTheme
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.ui.AppViewModel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Batteries tab hosted with the app's view model, driven by its texts. The screen is made tall
 * enough for the keypad; a wider one freezes a dialog with a text field (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BatteriesTabTest {
    @get:Rule val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())
    private val unit = UpsUnit(id = "u1", battery = BatterySystem(model = "HX12-300", totalQuantity = 40))

    private fun visit(id: String, day: String, vararg tests: StringTest, params: Map<String, String> = emptyMap()) =
        Visit(id = id, unitId = "u1", startedAt = "${day}T09:00:00", unit = unit, stringTests = tests.toList(), parameters = params)

    private fun string(label: String, vararg jars: Pair<Double, Double>, ref: Double = 4.0) =
        StringTest(label, 1, referenceImpedanceMilliOhm = ref, jars = jars.mapIndexed { i, (z, u) -> JarResult(i + 1, z, u) })

    /** Opens [v] (stored with [earlier]) in the view model, which shows the tab on the open visit. */
    private fun open(v: Visit, vararg earlier: Visit) {
        (earlier.toList() + v).forEach(vm.repo::saveVisit)
        show { vm.openVisit(v.id) }
    }

    private fun show(start: () -> Unit) {
        rule.setContent {
            val v by vm.current.collectAsState()
            UpsPmTheme { v?.let { BatteriesTab(vm, it) } }
        }
        start()
        until { vm.current.value != null }
    }

    /**
     * Waits for the view model's work off the main thread (the machine may be busy); the main
     * looper is idled here, as waitUntil does not run what that work posts back.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private val jars get() = vm.current.value!!.stringTests.single().jars

    /** Presses keypad keys (the display shows the typed text too, but is not a button; the last Done is the key row's). */
    private fun keys(vararg ks: String) = ks.forEach { rule.onAllNodes(hasText(it) and hasClickAction()).onLast().performClick() }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun keypadEntryOfAStringFlagsItsSuspectJars() {
        open(visit("v1", "2025-05-01", string("A", 0.0 to 0.0, 0.0 to 0.0, 0.0 to 0.0, 0.0 to 0.0)))
        rule.onNodeWithText("Jar 1").performClick()
        for (z in listOf("4", "4", "5", "90")) {
            keys(*z.map(Char::toString).toTypedArray(), "Next")
            keys("1", "3", if (z == "90") "Done" else "Next")
        }
        assertEquals(listOf(JarResult(1, 4.0, 13.0), JarResult(2, 4.0, 13.0), JarResult(3, 5.0, 13.0), JarResult(4, 90.0, 13.0)), jars)
        rule.onNodeWithText("Warning (from 5.000 mΩ): jar 3").assertExists()
        rule.onNodeWithText("Replace (from 6.000 mΩ): jar 4").assertExists()
        rule.onNodeWithText("Suspect, re-test: jar 4").assertExists()
        rule.onNodeWithText("Go to suspect jars").performClick()
        rule.onNodeWithText("String A, jar 4").assertExists()
    }

    @Test
    fun anEmptyOrZeroKeypadEntryKeepsTheReading() {
        open(visit("v1", "2025-05-01", string("A", 4.0 to 13.5, 4.2 to 13.5)))
        rule.onNodeWithText("Jar 2").performClick()
        keys("⌫", "Next", "Done")
        rule.onNodeWithText("Reference 4.000 mΩ").performClick()
        keys("0", "Done")
        assertEquals(listOf(JarResult(1, 4.0, 13.5), JarResult(2, 4.2, 13.5)), jars)
        assertEquals(4.0, vm.current.value!!.stringTests.single().referenceImpedanceMilliOhm, 0.0)
    }

    @Test
    fun addRenameAndRemoveAStringThenUndoTheRemoval() {
        open(visit("v1", "2025-05-01"))
        rule.onNodeWithText("Add a string").performClick()
        keys("4", "Next", "1", "3", "Done")
        assertEquals(listOf(JarResult(1, 4.0, 13.0)), jars)
        rule.onNodeWithText("Rename").performClick()
        inDialog("A").performTextReplacement("C")
        inDialog("Rename").performClick()
        until { vm.current.value!!.stringTests.single().label == "C" }
        rule.onNodeWithText("Remove").performClick()
        assertEquals(emptyList<StringTest>(), vm.current.value!!.stringTests)
        // What the editor's snackbar does on Undo.
        assertEquals("String C removed", vm.stringUndo.value!!.message)
        vm.undoStringEdit()
        assertEquals("C" to listOf(JarResult(1, 4.0, 13.0)), vm.current.value!!.stringTests.single().let { it.label to it.jars })
    }

    @Test
    fun moveAJarDownThenUndo() {
        open(visit("v1", "2025-05-01", string("A", 4.0 to 13.1, 4.1 to 13.2, 4.2 to 13.3)))
        val before = jars
        rule.onNodeWithText("Reorder").performClick()
        rule.onNodeWithContentDescription("Move battery 1 down").performClick()
        rule.onNodeWithText("Done").performClick()
        until { jars != before }
        assertEquals(listOf(JarResult(1, 4.1, 13.2), JarResult(2, 4.0, 13.1), JarResult(3, 4.2, 13.3)), jars)
        rule.onNodeWithText("Jars of String A renumbered").assertExists()
        rule.onNodeWithText("Undo").performClick()
        assertEquals(before, jars)
    }

    @Test
    fun aNewVisitCarriesTheEarlierStringsAndRestoresARemovedOne() {
        val earlier = visit("v0", "2024-05-01", string("A", 4.0 to 13.5, 4.1 to 13.5), string("B", 4.2 to 13.5, 4.3 to 13.5))
        vm.repo.saveVisit(earlier)
        show { vm.startVisit(UnitRecord(unit, Site(), "v0", earlier.startedAt)) }
        assertEquals(listOf("A", "B"), vm.current.value!!.stringTests.map { it.label })
        assertEquals(earlier.stringTests.map { it.jars }, vm.current.value!!.stringTests.map { it.jars })
        rule.onAllNodes(hasText("Remove")).onLast().performClick()
        rule.onNodeWithText("Restore carried strings").performClick()
        until { vm.current.value!!.stringTests.size == 2 }
        assertEquals(earlier.stringTests[1].jars, vm.current.value!!.stringTests[1].jars)
        assertEquals("v0", vm.current.value!!.stringTests[1].carriedFromVisitId)
    }

    @Test
    fun theOutlookAndRuntimeShownAreWhatTheForecastAndEstimatorGive() {
        // Three yearly visits with the highest jar rising 4.2, 4.9, 5.6 mΩ on a 6.0 reference.
        val earlier = listOf("2022" to 4.2, "2023" to 4.9, "2024" to 5.6).map { (y, z) ->
            visit("v$y", "$y-03-01", string("A", *Array(8) { (if (it == 2) z else z - 0.4) to 13.5 }, ref = 6.0))
        }
        val today = visit("v9", LocalDate.now().toString(), params = mapOf("output_kw" to "20"))
        open(today, *earlier.toTypedArray())
        val forecast = BatteryForecast.forVisit(today, earlier, LocalDate.now())
        val runtime = RuntimeEstimator.fromVisit(today, history = earlier)!!
        // The outlook item is on screen: the visit has no strings of its own.
        for (text in listOf(forecast.text, "Highest battery per test, string A (m\u03A9)", runtime.text))
            until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(runtime.text to "rating", vm.current.value!!.let { it.estimatedRuntime to it.runtimeSource })
    }
}
