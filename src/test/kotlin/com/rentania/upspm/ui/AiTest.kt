package com.rentania.upspm.ui

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.data.ReviewRun
import com.rentania.upspm.ui.tabs.AiReviewCard
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI jobs of a visit, run by the view model against the stand-in office server's AI. */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = OfficeServer(0, "token").start()
    private val vm = AppViewModel(app).apply { onlineWith(app, server) }
    private val v = Visit("v1", "u1", unit = UpsUnit("u1"), photos = listOf(
        Photo("p1", PhotoKind.DISPLAY, "photos/p1.jpg"), Photo("p2", PhotoKind.UPS_UNIT, "photos/p2.jpg")))
    private val dir = vm.repo.visitDir("v1")

    init {
        vm.repo.saveVisit(v)
        File(dir, "photos").mkdirs()
        File(dir, "photos/p1.jpg").writeBytes(jpeg())
        File(dir, "photos/p2.jpg").writeBytes(jpeg())
        vm._current.value = v
    }

    @After fun stop() = server.stop()

    private fun jpeg() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    private fun open() = vm.current.value!!

    @Test fun aDisplayPhotoIsReadIntoTheReadings() {
        server.aiReply = """{"readings":[{"id":"in_vll_a","value":"480","confidence":"high","label":"Input Voltage L-L"}],"kind":"display","notes":""}"""
        vm.scheduleAiPrep(0)
        until("the reading") { vm.message.value != null }
        assertEquals("AI read the photos: 1 value(s) filled in.", vm.message.value)
        assertEquals("480", open().parameters["in_vll_a"])
        assertTrue(open().parameterSources.getValue("in_vll_a").startsWith("photo:p1@"))
        assertTrue(open().photos.first().aiReadAt.isNotBlank())
        assertEquals("480", VisitJson.decode(File(dir, "visit.json").readText()).parameters["in_vll_a"])
    }

    @Test fun aReplyThatIsNotJsonLeavesTheVisitUnchangedAndSaysSo() {
        server.aiReply = "Sorry, the photo is too dark to read."
        vm.scheduleAiPrep(0)
        until("the message") { vm.message.value != null }
        assertTrue(vm.message.value!!, vm.message.value!!.contains("the visit is unchanged"))
        assertEquals(v, open())
    }

    @Test fun draftedNotesArePolishedAndOffered() {
        server.aiReply = """{"inspection":"The unit and its surroundings were looked over and found in good order."}"""
        vm.polishNotes("v1")
        until("the notes suggestion") { open().suggestions.any { it.kind == "notes" } }
        val s = open().suggestions.single { it.kind == "notes" }
        assertEquals("ai", s.source)
        assertEquals("The unit and its surroundings were looked over and found in good order.", s.values["inspection"])
    }

    @Test fun anAnswerIsSavedWithTheVisitAndShownAgainAfterReopening() {
        server.aiReply = "The load is steady at the figures on the visit."
        var shown by mutableStateOf(vm)
        vm.openAsk()
        rule.setContent { MaterialTheme { AskScreen(shown, "Site, UPS 1") {} } }
        rule.onNodeWithText("Ask a question").performTextInput("How is the load?")
        rule.onNodeWithText("Ask").performClick()
        until("the answer") { vm._askTurns.value.size == 2 }
        rule.onNodeWithText("The load is steady at the figures on the visit.").assertExists()

        val again = AppViewModel(app).apply { _current.value = v; openAsk() }
        until("the reopened conversation") { again._askTurns.value.size == 2 }
        shown = again
        rule.onNodeWithText("How is the load?").assertExists()
        rule.onNodeWithText("The load is steady at the figures on the visit.").assertExists()
    }

    private fun report(text: String) = File(dir, VisitJson.reportBaseName(v) + ".docx").outputStream().use { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("word/_rels/document.xml.rels"))
            z.write("<Relationships/>".toByteArray())
            z.putNextEntry(ZipEntry("word/document.xml"))
            z.write("""<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body><w:p><w:r><w:t>$text</w:t></w:r></w:p></w:body></w:document>""".toByteArray())
        }
    }

    @Test fun theReportReviewShowsARedAndAnAmberIssueAndGoesStaleWhenTheReportChanges() {
        report("The batteries are in good order.")
        server.aiReply = """{"issues":[{"severity":"amber","quote":"good order","problem":"Worth a second look."},""" +
            """{"severity":"red","quote":"The batteries are in good order.","problem":"Two batteries are over the replacement line."}]}"""
        rule.setContent { MaterialTheme { vm.current.collectAsState().value?.let { AiReviewCard(vm, it) } } }
        vm.reviewAgain()
        until("the review") { open().aiReview != null }
        rule.onNodeWithText("2 issues").performClick()
        rule.onNodeWithTag("ai-issue-red").assertExists()
        rule.onNodeWithText("Two batteries are over the replacement line.").assertExists()
        rule.onNodeWithTag("ai-issue-amber").assertExists()

        report("The batteries are in good order. The load is 40%.")
        vm.settings.aiEnabled = false
        vm.reviewAgain()
        until("the stale review") { vm.reportReviewer.runs.value["v1"] == ReviewRun.Stale }
        rule.onNodeWithText("Out of date").assertExists()
        rule.onNodeWithTag("ai-review-stale").assertExists()
    }

    @Test fun anAiPhotoCopyIsMadeAndRemoved() {
        server.aiPhoto = jpeg()
        vm.makeAiPhoto("v1", "p2")
        until("the AI copy") { open().photos[1].aiFile != null }
        assertEquals("photos/p2-ai.jpg", open().photos[1].aiFile)
        assertTrue(File(dir, "photos/p2-ai.jpg").isFile)
        vm.removeAiPhoto("v1", "p2")
        until("the AI copy removed") { open().photos[1].aiFile == null }
        assertFalse(File(dir, "photos/p2-ai.jpg").exists())
    }
}
