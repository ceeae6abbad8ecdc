/*
 * Opens the shared visit on the Notes tab and checks what the tab writes into the view model's
 * current visit. This covers notes drafted from readings, checklist, findings and the battery
 * string, a redraft after a reading changes, dictated text and sound levels. Drafting lands later,
 * so draft clicks and then polls a condition on the notes. micPlays must run before the app opens,
 * since it installs the audio source Robolectric's AudioRecord reads from. The uncalibrated meter
 * puts RMS 2500 at 90 dB(A), and AppSettings stores a calibration for each microphone source.
 */
package com.rentania.upspm.ui.tabs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Priority
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.AppSettings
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

/** The Notes tab's jobs, run from MainActivity: drafted notes, redraft, dictation and the sound meter. */
@RunWith(RobolectricTestRunner::class)
class NotesTabTest {
    @get:Rule val app = AppRun()

    /**
     * The four batteries match the four jars of String A below.
     */
    private val unit = UpsUnit(
        id = "u1", make = "Acme", model = "X30", kva = 30.0, kw = 27.0,
        inputVoltage = "480", outputVoltage = "480", battery = BatterySystem(totalQuantity = 4),
    )
    // A load reading, a flagged checklist item, an open finding and a string whose third battery
    // is past the replacement line.
    private val visit = Visit(
        id = "v2", unitId = "u1", unit = unit, startedAt = "2025-03-10T09:00",
        parameters = mapOf("out_vll_a" to "480", "out_load_percent_a" to "45"),
        checklist = listOf(ChecklistEntry("fans", "bearing noisy", flagged = true)),
        findings = listOf(Finding("Fan noisy", "the cooling fans are noisy", Priority.IMMEDIATE)),
        stringTests = listOf(StringTest(label = "A", testerBank = 1, referenceImpedanceMilliOhm = 4.0,
            jars = listOf(4.1, 4.0, 9.0, 4.2).mapIndexed { i, r -> JarResult(i + 1, r, 13.5) })),
    )

    /**
     * Read from the view model on each access, so it reflects the latest draft.
     */
    private val notes get() = app.vm.current.value!!.serviceNotes

    /** The stored visit opened as home opens it, on its Notes tab. */
    private fun openNotes() {
        app.saved(visit)
        app.open(visit.id)
        app.tab("Notes")
    }

    /** Clicks [button] and waits for the draft it writes into the notes. */
    private fun draft(button: String, written: () -> Boolean) {
        app.click(button)
        // Polls written after the click, because the drafted text arrives after the button press.
        app.until("the notes drafted by \"$button\"", written)
    }

    /** Replaces the text of the field [label], scrolled into view. */
    private fun retype(label: String, text: String) {
        app.scrollTo(label)
        // Scrolling to the label brings its area on screen, and performScrollTo then brings the
        // field itself fully into view.
        app.compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    }

    /** The microphone's stand-in: a 1 kHz sine of the given RMS at the recorder's rate. */
    private fun micPlays(rms: Double) = ShadowAudioRecord.setSourceProvider { rec ->
        var n = 0L
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // A sine with peak rms·√2 has an RMS of rms; for example, 1250 gives a peak of
                // about 1768. n keeps counting across reads, so the tone has no phase jump at
                // buffer boundaries.
                for (i in 0 until size) a[off + i] = (rms * sqrt(2.0) * sin(2 * PI * 1000.0 * n++ / rec.sampleRate)).roundToInt().toShort()
                return size
            }
        }
    }.also { shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO) }

    @Test
    fun draftedNotesNameTheInspectionReadingsBatteriesAndActions() {
        openNotes()
        draft("Draft notes") { app.vm.current.value!!.notesWritten.isNotEmpty() }
        val v = app.vm.current.value!!
        // Each assertion uses the drafted section as its message, so a failure shows what was
        // written.
        assertTrue(v.serviceNotes.inspection, v.serviceNotes.inspection.contains("the cooling fans"))
        assertTrue(v.serviceNotes.measurements, v.serviceNotes.measurements.contains("The load is about 45 percent of the unit's rating."))
        assertTrue(v.serviceNotes.checklist, v.serviceNotes.checklist.contains("Fans: bearing noisy."))
        assertTrue(v.serviceNotes.batteries.isNotBlank())
        // Battery 3 of String A, past the replacement line, is the one named for replacement.
        assertTrue(v.actionRequired, v.actionRequired.contains("Replace String A battery 3."))
        assertTrue(v.actionRequired, v.actionRequired.contains("Fan noisy: the cooling fans are noisy."))
        app.until(v.actionRequired)
        app.shot("notes-drafted")
    }

    @Test
    fun redraftFollowsAReadingTypedOnTheReadingsTabAndKeepsTypedNotes() {
        openNotes()
        draft("Draft notes") { notes.measurements.contains("about 45 percent") }
        retype("Recommendations", "Keep the room below 25 C.")
        app.tab("Readings")
        // The load is retyped on the Readings tab. The redraft must pick up 60 while keeping the
        // recommendation typed earlier.
        retype("Output Load % (A)", "60")
        app.tab("Notes")
        draft("Redraft notes") { notes.measurements.contains("about 60 percent") }
        assertEquals("Keep the room below 25 C.", app.vm.current.value!!.customerRecommendations)
    }

    @Test
    fun aNewVisitDraftsOverAnEarlierVisitsBatteryListAndKeepsTheTechniciansSentence() {
        // The earlier finished visit's action text holds a battery replacement line and a separate
        // sentence typed by the technician.
        app.saved(Visit("v1", "u1", unit = unit, site = Site("Harbour & Co", "1 Quay St"), startedAt = "2025-01-10T09:00",
            finishedAt = "2025-01-10T12:00", completed = true,
            actionRequired = "Replace the batteries above the replacement level (150% of reference): String A jars 3 and 5.\n" +
                "Tighten the bypass breaker lugs."))
        app.tab("Customers")
        app.click("Harbour & Co")
        app.click("New visit")
        // A current visit other than v1 is the newly created one.
        app.until("the new visit open") { app.vm.current.value.let { it != null && it.id != "v1" } }
        app.tab("Notes")
        draft("Draft notes") { app.vm.current.value!!.notesWritten.isNotEmpty() }
        val v = app.vm.current.value!!
        assertTrue(v.actionRequired, v.actionRequired.contains("Tighten the bypass breaker lugs."))
    }

    @Test
    fun dictationAddsWhatWasSaidToTheNotesBox() {
        openNotes()
        app.click("Dictate")
        val activity = shadowOf(app.compose.activity)
        // The tab asks for speech recognition for a result. It is answered with the heard sentence
        // first in EXTRA_RESULTS.
        val asked = activity.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The device's speech recognition answers with what it heard.
        activity.receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("The room was clean and dry.")))
        // The heard sentence must land verbatim in the inspection notes and then appear on screen.
        app.until("the dictated inspection") { notes.inspection == "The room was clean and dry." }
        app.until("The room was clean and dry.")
    }

    @Test
    fun theMicMeasuresAToneInDbA() {
        // RMS 1250 at 1 kHz is 6 dB under the 90 dB(A) the uncalibrated meter places at RMS 2500.
        micPlays(1250.0)
        openNotes()
        app.click("Measure")
        app.until("the measured level") { app.vm.current.value!!.decibelLevel.isNotBlank() }
        // 20·log10(1250 / 2500) ≈ -6.02 dB, so 90 - 6.02 = 83.98, which is shown rounded as 84.
        assertEquals("84", app.vm.current.value!!.decibelLevel)
        app.until("Measured, microphone not calibrated")
    }

    @Test
    fun calibrationInSettingsAgainstAReferenceKeepsTheOffset() {
        // A tone at RMS 2500 reads 90 dB(A) uncalibrated, so a 94 dB(A) reference needs a
        // correction of +4.0 dB.
        micPlays(2500.0)
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.compose.onNodeWithText("Reference level, dB(A)").performScrollTo().performTextReplacement("94")
        app.click("Measure the reference")
        // The calibration is kept per microphone source, so the same source key is used to read it
        // back.
        val source = SoundMeter.micSource(app.context)
        // Polls the stored settings until the reference measurement has been saved as calibrated.
        app.until("the calibration") { AppSettings(app.context).soundCalibration(source).calibrated }
        assertEquals(4.0, AppSettings(app.context).soundCalibration(source).offsetDb, 0.1)
        app.until("Calibrated: readings are corrected by +4.0 dB.")
    }
}
