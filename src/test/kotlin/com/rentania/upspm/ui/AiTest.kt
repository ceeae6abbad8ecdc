/*
 * Exercises the visit's AI features through the running app, with OfficeServer returning a fixed
 * aiReply or aiPhoto. The tests cover reading a display photo into the readings, rejecting a reply
 * that is not JSON, and polishing and tidying notes with undo. They also cover saving a question
 * and answer with the visit, reviewing a report, and making and removing an AI copy of a photo.
 * The server starts when the test class is built, and the view model is pointed at it before each
 * test. Messages are caught by collecting the view model's message flow.
 */
package com.rentania.upspm.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The AI jobs of a visit, from MainActivity, with the stand-in office server's AI giving the model's replies. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h2400dp")
class AiTest {
    /**
     * Port 0 gives a free port; the app reaches the server through its url.
     */
    private val server = OfficeServer(0, "token").start()
    @get:Rule val app = AppRun()
    private val vm get() = app.vm
    private val v = Visit("v1", "u1", site = Site("Acme Data", "1 Main St"), unit = UpsUnit("u1", nickname = "UPS-1"))

    @Before fun online() {
        vm.onlineWith(app.context as Application, server)
        vm.updateBases = listOf(server.url + "/app/")
    }

    @After fun stop() = server.stop()

    /**
     * Saves the visit to the phone and then opens it, so each test starts from a stored copy.
     */
    private fun open(visit: Visit = v) {
        app.saved(visit)
        app.open(visit.id)
    }

    private fun now() = vm.current.value!!

    /** What the app says from now on, as its snackbar is given it. */
    private fun listen(): List<String> = mutableListOf<String>().also { said ->
        app.compose.runOnUiThread { vm.viewModelScope.launch { vm.message.collect { m -> m?.let(said::add) } } }
    }

    private fun jpeg(file: File) = file.apply {
        parentFile!!.mkdirs()
        // Writes a 64 by 48 grey JPEG at quality 90 after making the parent folders, and returns
        // the same file.
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** A picture of the display picked from the gallery on the Photos tab. */
    private fun importDisplayPhoto() {
        open()
        app.tab("Photos")
        app.click("From gallery")
        app.pick(jpeg(File(app.context.cacheDir, "display.jpg")))
        app.until("the photo") { now().photos.isNotEmpty() }
        // The read starts once the change has settled for 3 s, counted from when the photo is saved.
        app.until("the read to start") { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); server.aiRequests.isNotEmpty() }
    }

    @Test fun aDisplayPhotoIsReadIntoTheReadings() {
        // The reply fills one reading, in_vll_a, with 480; the test later finds it on the Readings
        // tab and in the stored visit.
        server.aiReply = """{"readings":[{"id":"in_vll_a","value":"480","confidence":"high","label":"Input Voltage L-L"}],"kind":"display","notes":""}"""
        val said = listen()
        importDisplayPhoto()
        // "Read by AI" shows before the suggestions are applied and the message is given.
        app.until("the message") { said.isNotEmpty() }
        app.until("Read by AI")
        assertEquals(listOf("AI read the photos: 1 value(s) filled in."), said)
        assertEquals(PhotoKind.DISPLAY, now().photos.single().kind)
        // The reading's source names the photo it came from, as photo: and the photo id followed
        // by @ and more text.
        assertTrue(now().parameterSources.getValue("in_vll_a").startsWith("photo:${now().photos.single().id}@"))
        app.tab("Readings")
        app.until("480")
        // Read from the repository to show the value was saved, not just shown.
        assertEquals("480", vm.repo.loadVisit("v1").parameters["in_vll_a"])
    }

    @Test fun aReplyThatIsNotJsonLeavesTheVisitUnchangedAndSaysSo() {
        // A plain-text reply: the visit must gain no readings or suggestions, and the photo keeps
        // no read time.
        server.aiReply = "Sorry, the photo is too dark to read."
        val said = listen()
        importDisplayPhoto()
        app.until("the message") { said.isNotEmpty() }
        assertTrue(said.single(), said.single().startsWith("The AI answer could not be used, so the visit is unchanged"))
        assertTrue(now().parameters.isEmpty())
        assertEquals("", now().photos.single().aiReadAt)
        assertTrue(now().suggestions.isEmpty())
    }

    @Test fun draftedNotesArePolishedAndOffered() {
        val polished = "The unit and its surroundings were looked over and found in good order."
        server.aiReply = """{"inspection":"$polished"}"""
        open()
        app.tab("Notes")
        app.click("Polish with AI")
        app.until("Inspection: $polished")
        app.click("Use the polished notes")
        app.until("the polished inspection") { now().serviceNotes.inspection == polished }
        // Once the polished notes are used, the upper-case Polished by AI label is no longer
        // shown.
        assertFalse(app.shows("Polished by AI".uppercase()))
        assertTrue(app.shows(polished))
    }

    @Test fun repairNotesAreTidiedAndUndoTidyPutsThemBack() {
        server.aiReply = """{"problem":"UPS beeping, no power to load."}"""
        // A repair job with a lower-case problem note, so the tidied text differs only by its
        // capital letters and full stop.
        open(v.copy(jobSummary = "Equipment repair / service", serviceNotes = ServiceNotes(problem = "ups beeping, no power to load")))
        app.tab("Notes")
        app.click("Tidy with AI")
        app.until("UPS beeping, no power to load.")
        app.click("Undo tidy")
        app.until("ups beeping, no power to load")
        assertEquals("ups beeping, no power to load", now().serviceNotes.problem)
    }

    @Test fun anAnswerIsSavedWithTheVisitAndShownAgainAfterReopening() {
        val answer = "The load is steady at the figures on the visit."
        server.aiReply = answer
        open()
        // Opens the question screen from the visit's button and waits for its field.
        val ask = { app.compose.onNodeWithContentDescription("Ask about this visit").performClick(); app.until("Ask a question") }
        ask()
        app.type("Ask a question", "How is the load?")
        app.click("Ask")
        app.until(answer)
        app.compose.onNodeWithContentDescription("Back to the visit").performClick()
        app.compose.onNodeWithContentDescription("Back").performClick()
        app.untilHome()
        // Going home and reopening shows that the question and answer come back from the stored
        // visit.
        app.open("v1")
        ask()
        app.until(answer)
        assertTrue(app.shows("How is the load?"))
    }

    @Test fun theReportReviewShowsARedAndAnAmberIssueAndGoesStaleWhenTheReportChanges() {
        // Two issues, one amber and one red, each quoting text from the report, so the issue chip
        // reads 2 issues.
        server.aiReply = """{"issues":[{"severity":"amber","quote":"Acme Data","problem":"Worth a second look."},""" +
            """{"severity":"red","quote":"UPS-1","problem":"Two batteries are over the replacement line."}]}"""
        open()
        app.tab("Report")
        app.click("Generate report")
        app.click("2 issues")
        app.until("Two batteries are over the replacement line.")
        app.compose.onNodeWithTag("ai-issue-red").assertExists()
        app.compose.onNodeWithTag("ai-issue-amber").assertExists()

        // With AI off, a report made again after a change keeps the review, marked out of date.
        vm.settings.aiEnabled = false
        app.tab("Notes")
        app.type("Inspection", "Fans replaced.")
        app.tab("Report")
        app.click("Generate report")
        app.until("Out of date")
        app.compose.onNodeWithText("Out of date").performClick()
        app.compose.onNodeWithTag("ai-review-stale").assertExists()
    }

    @Test fun anAiPhotoCopyIsMadeAndRemoved() {
        // The server's AI photo is a separate JPEG; the original p2.jpg is written into the visit
        // folder before the visit is opened.
        server.aiPhoto = jpeg(File(app.context.cacheDir, "ai.jpg")).readBytes()
        jpeg(File(vm.repo.visitDir("v1"), "photos/p2.jpg"))
        open(v.copy(photos = listOf(Photo("p2", PhotoKind.UPS_UNIT, "photos/p2.jpg"))))
        app.tab("Photos")
        app.click("AI copy")
        app.until("Remove AI copy")
        // The copy is saved beside the original, with -ai added to its name.
        assertEquals("photos/p2-ai.jpg", now().photos.single().aiFile)
        assertTrue(File(vm.repo.visitDir("v1"), "photos/p2-ai.jpg").isFile)
        app.click("Remove AI copy")
        app.until("AI copy")
        // Removal must both clear aiFile and delete the file; both are polled together.
        app.until("the AI copy gone") { now().photos.single().aiFile == null && !File(vm.repo.visitDir("v1"), "photos/p2-ai.jpg").exists() }
    }
}
