/*
 * Drives MainActivity through AppRun: the start screens, a saved crash, the home lists and
 * folders, opening and leaving a visit, remove and reopen, and intents delivered to the running
 * activity (unit and setup links, a QR picture, shared images). Fixtures are saved into the
 * repository through the view model, and each test waits on view-model state or on-screen text,
 * never on fixed delays. Start tests write screenshots, which is why native graphics mode is on.
 */
package com.rentania.upspm

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.runner.intent.IntentStubberRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Issue 4: the app as the host starts it (MainActivity), its home screen and its intents. Each
 * start test writes a screenshot to target/screens/ and prints the texts on it (README: "Start the app").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule, so the method name is set before AppRun's setup lambda
     * reads it.
     */
    @get:Rule(order = 0) val name = TestName()

    /** A crash kept from the last run, written before the start when the test is about one. */
    @get:Rule(order = 1) val app = AppRun { ctx ->
        if ("Crash" in name.methodName) File(ctx.filesDir, "last-crash.txt").writeText("java.lang.IllegalStateException: boom\n\tat Test")
    }

    /**
     * One site and one unit shared by both visits.
     */
    private val harbour = Site("Harbour & Co", "1 Quay St")
    private val ups1 = UpsUnit("u1", nickname = "UPS-1", serialNumber = "SN7788123")
    /**
     * Without a finish time or completed flag, this visit belongs in the in-progress list.
     */
    private val inProgress = Visit("v1", "u1", jobNumber = "J-200", startedAt = "2026-06-02T08:00:00", site = harbour, unit = ups1)
    private val finished = Visit("v0", "u1", jobNumber = "J-100", startedAt = "2026-03-01T08:00:00",
        finishedAt = "2026-03-01T12:00:00", completed = true, site = harbour, unit = ups1)

    /**
     * Tab 1 holds in-progress visits and tab 2 finished ones; getValue throws if the home state
     * has no list for the tab.
     */
    private fun listed(tab: Int) = app.vm.home.value.lists.getValue(tab).map { it.id }

    /** A PNG of [w] x [h] with [draw] on white, as a file URI. */
    private fun picture(file: String, w: Int = 200, h: Int = 200, draw: (Bitmap) -> Unit = {}): Uri {
        // Starts from a white bitmap so anything that draw paints stands out against it.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        draw(bmp)
        val f = File(app.context.cacheDir, file)
        // Written to the cache dir so the app can open the file through its file URI.
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    @Test
    fun startsOnTheHomeScreenWithEmptyLists() {
        // With no saved visits both home lists are empty.
        app.until("No visits in progress.")
        app.shot("home")
        app.tab("Finished")
        app.until("No finished visits.")
    }

    @Test
    fun startAfterACrashShowsItOnceAndDismissClearsIt() {
        // The crash file exists only because this method's name contains "Crash".
        app.until("The app closed unexpectedly")
        assertTrue(app.shows("boom", substring = true))
        app.shot("crash")
        app.click("Dismiss")
        // After Dismiss the banner is gone at once, not after a restart.
        assertFalse(app.shows("The app closed unexpectedly"))
        app.until("In progress")
    }

    @Test
    fun twoSavedVisitsShowUnderTheirTabsAndFolders() {
        app.saved(inProgress, finished)
        // Both lists are needed because the two visits fall under different tabs.
        app.until("both visits listed") { listed(1) + listed(2) == listOf("v1", "v0") }
        app.shot("two-visits")
        // Matched by substring, since the folder label carries more text than its count.
        app.click("1 visit", substring = true)
        app.until("In progress")
        app.shot("in-progress-folder")
        app.tab("Finished")
        app.click("1 visit", substring = true)
        app.shot("finished-folder")
        app.tab("Customers")
        app.until("Harbour & Co")
        app.shot("customers")
    }

    @Test
    fun openAVisitAndComeBack() {
        app.saved(inProgress)
        app.click("1 visit", substring = true)
        // The row joins site name, job number and the start date as the list formats it.
        app.click("Harbour & Co · J-200 · 06/02/26")
        app.until("the visit open") { app.vm.current.value?.id == "v1" }
        app.until("Job manager")
        app.back()
        // Back from the editor must clear the current visit and show the home screen again.
        app.untilHome()
    }

    @Test
    fun aUnitLinkStartsANewVisitForTheUnit() {
        // Saving a finished visit for u1 gives the new visit something to carry over from.
        app.saved(finished)
        app.until("the finished visit listed") { listed(2) == listOf("v0") }
        app.vm.settings.technicianName = "Priya Osei"
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("upspm://unit/u1")))
        // Waits for any open visit other than v0, since the new id is not known beforehand.
        app.until("a new visit open") { app.vm.current.value.let { it != null && it.id != "v0" } }
        val v = app.vm.current.value!!
        assertEquals("u1", v.unitId)
        assertEquals("v0", v.carriedOverFromVisitId)
        // The engineer list comes from the technician name set in settings just above.
        assertEquals(listOf("Priya Osei"), v.engineers)
        app.until("Harbour & Co")
        // Storage can lag behind the open visit, so the load is retried until it succeeds.
        app.until("the new visit stored") { runCatching { app.vm.repo.loadVisit(v.id) }.isSuccess }
    }

    @Test
    fun aSecondStartOnAUnitInProgressReopensItsVisit() {
        app.saved(inProgress)
        app.tab("Customers")
        app.click("Harbour & Co")
        app.click("New visit")
        app.until("v1 open again") { app.vm.current.value?.id == "v1" }
        // A single stored summary shows that no second visit was created for the unit.
        assertEquals(listOf("v1"), app.vm.repo.listSummaries().map { it.id })
    }

    @Test
    fun aRemovedVisitStaysHiddenAfterTheNextRefresh() {
        app.saved(inProgress, finished)
        app.click("1 visit", substring = true)
        app.press("More")
        // Remove is clicked twice: once in the More menu and once more where it next shows.
        app.click("Remove")
        app.click("Remove")
        app.until("v1 gone") { listed(1).isEmpty() }
        // Saving nothing only re-reads the lists, which checks that the removal was stored.
        app.saved()
        app.until("the lists read again") { listed(2) == listOf("v0") }
        assertEquals(emptyList<String>(), listed(1))
        app.until("No visits in progress.")
    }

    @Test
    fun aFinishedVisitReopens() {
        app.saved(finished)
        app.tab("Finished")
        app.click("1 visit", substring = true)
        app.press("More")
        app.click("Reopen")
        app.click("Reopen")
        app.until("v0 open again") { app.vm.current.value?.id == "v0" }
        assertFalse(app.vm.current.value!!.completed)
        // Reopening clears the completed flag both in memory and on disk.
        assertFalse(app.vm.repo.loadVisit("v0").completed)
    }

    @Test
    fun aSetupLinkAndAPictureOfItsQrCodeSetTheServer() {
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("upspm://setup?server=http%3A%2F%2F127.0.0.1%3A8080&token=abc")))
        assertEquals("http://127.0.0.1:8080", app.vm.settings.serverUrl)
        assertEquals("abc", app.vm.settings.serverToken)
        // A code naming another server without a token does not hand that server the stored one.
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("upspm://setup?server=http%3A%2F%2F127.0.0.1%3A8082")))
        // The second link carries no token, so the stored one is replaced by an empty string.
        assertEquals("http://127.0.0.1:8082" to "", app.vm.settings.serverUrl to app.vm.settings.serverToken)

        val link = "upspm://setup?server=http%3A%2F%2F127.0.0.1%3A8081&token=def"
        // A 400 by 400 module matrix, drawn 100 pixels in on a 600 pixel picture, leaves a white
        // margin round the code.
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 400, 400)
        val photo = picture("qr.png", 600, 600) { bmp ->
            for (x in 0 until 400) for (y in 0 until 400) if (matrix[x, y]) bmp.setPixel(100 + x, 100 + y, Color.BLACK)
        }
        // The picker answers with the picture, as the system's picker would.
        IntentStubberRegistry.load { Instrumentation.ActivityResult(Activity.RESULT_OK, Intent().setData(photo)) }
        try {
            app.press("Scan a QR code from a picture")
            app.until("the QR code read") { app.vm.settings.serverUrl == "http://127.0.0.1:8081" && app.vm.settings.serverToken == "def" }
        } finally {
            // Reset in finally so later tests do not get stubbed results.
            IntentStubberRegistry.reset()
        }
    }

    @Test
    fun twoSharedPicturesLandAsPhotosOfTheChosenVisit() {
        app.saved(inProgress)
        app.until("v1 listed") { listed(1) == listOf("v1") }
        // Two image URIs sent in one multiple-item share.
        app.deliver(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(picture("a.png"), picture("b.png"))))
        app.until("Add the 2 shared pictures to a visit")
        app.shot("shared")
        app.click("Harbour & Co, UPS-1 (Jun 2)")
        app.until("2 pictures added") { app.vm.repo.loadVisit("v1").photos.size == 2 }
        // Each stored photo must be a file with content, not just an entry in the visit.
        app.vm.repo.loadVisit("v1").photos.forEach { assertTrue(File(app.vm.repo.visitDir("v1"), it.file).length() > 0) }
    }
}
