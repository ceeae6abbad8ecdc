package com.rentania.upspm.ui.tabs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.UpsPmTheme
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Priority
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.util.SoundMeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class NotesTabTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = AppViewModel(app)

    private val unit = UpsUnit(
        id = "u1", make = "Acme", model = "X30", kva = 30.0, kw = 27.0,
        inputVoltage = "480", outputVoltage = "480", battery = BatterySystem(totalQuantity = 4),
    )
    // As in NarrativeTest: a load reading, a flagged checklist item, an open finding and a string
    // whose third battery is past the replacement line.
    private val visit = Visit(
        id = "v2", unitId = "u1", unit = unit, startedAt = "2025-03-10T09:00",
        parameters = mapOf("out_vll_a" to "480", "out_load_percent" to "45"),
        checklist = listOf(ChecklistEntry("fans", "bearing noisy", flagged = true)),
        findings = listOf(Finding("Fan noisy", "the cooling fans are noisy", Priority.IMMEDIATE)),
        stringTests = listOf(StringTest(label = "A", testerBank = 1, referenceImpedanceMilliOhm = 4.0,
            jars = listOf(4.1, 4.0, 9.0, 4.2).mapIndexed { i, r -> JarResult(i + 1, r, 13.5) })),
    )

    private fun openNotesTab() {
        vm.repo.saveVisit(visit)
        vm.openVisit(visit.id)
        rule.setContent { UpsPmTheme { vm.current.collectAsState().value?.let { NotesTab(vm, it) } } }
        until { vm.current.value != null }
    }

    /** Waits for [done], letting the main looper run what the view model and the meter post to it. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    private fun draft(button: String) {
        val before = vm.current.value
        rule.onNodeWithText(button).performScrollTo().performClick()
        until { vm.current.value != before && vm.current.value!!.notesWritten.isNotEmpty() }
    }

    /** The microphone's stand-in: a 1 kHz sine of the given RMS at the recorder's rate. */
    private fun micPlays(rms: Double) = ShadowAudioRecord.setSourceProvider { rec ->
        var n = 0L
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) a[off + i] = (rms * sqrt(2.0) * sin(2 * PI * 1000.0 * n++ / rec.sampleRate)).roundToInt().toShort()
                return size
            }
        }
    }.also { shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO) }

    @Test
    fun draftedNotesNameTheInspectionReadingsBatteriesAndActions() {
        openNotesTab()
        draft("Draft notes")
        val v = vm.repo.loadVisit(visit.id)
        assertTrue(v.serviceNotes.inspection, v.serviceNotes.inspection.contains("the cooling fans"))
        assertTrue(v.serviceNotes.measurements, v.serviceNotes.measurements.contains("The load is about 45 percent of the unit's rating."))
        assertTrue(v.serviceNotes.batteries.isNotBlank())
        assertTrue(v.actionRequired, v.actionRequired.contains("Replace String A battery 3."))
        rule.onNodeWithText(v.actionRequired).assertExists()
    }

    @Test
    fun redraftFollowsAChangedReadingAndKeepsTypedNotes() {
        openNotesTab()
        draft("Draft notes")
        rule.onNodeWithText("Recommendations").performScrollTo().performTextReplacement("Keep the room below 25 C.")
        vm.update { it.copy(parameters = it.parameters + ("out_load_percent" to "60")) }
        draft("Redraft notes")
        until { vm.current.value!!.serviceNotes.measurements.contains("about 60 percent") }
        assertEquals("Keep the room below 25 C.", vm.current.value!!.customerRecommendations)
    }

    @Test
    fun dictationAddsWhatWasSaidToTheNotesBox() {
        openNotesTab()
        rule.onAllNodesWithText("Dictate")[0].performScrollTo().performClick()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("The room was clean and dry.")))
        until { vm.current.value!!.serviceNotes.inspection == "The room was clean and dry." }
    }

    @Test
    fun theMicMeasuresAToneInDbA() {
        // RMS 1250 at 1 kHz is 6 dB under the 90 dB(A) the uncalibrated meter places at RMS 2500.
        micPlays(1250.0)
        openNotesTab()
        rule.onNodeWithText("Measure").performClick()
        until { vm.current.value!!.decibelLevel.isNotBlank() }
        assertEquals("84", vm.current.value!!.decibelLevel)
    }

    @Test
    fun calibrationAgainstAReferenceKeepsTheOffsetInSettings() {
        micPlays(2500.0)
        rule.setContent { UpsPmTheme { SoundMeterCalibration(vm.settings) } }
        rule.onNodeWithText("Reference level, dB(A)").performTextReplacement("94")
        rule.onNodeWithText("Measure the reference").performClick()
        val source = SoundMeter.micSource(app)
        until { vm.settings.soundCalibration(source).calibrated }
        assertEquals(4.0, vm.settings.soundCalibration(source).offsetDb, 0.1)
        rule.onNodeWithText("Calibrated: readings are corrected by +4.0 dB.").assertExists()
    }
}
