/*
 * Tests the Generex card tools on a visit's Batteries tab. These are the connection check, a
 * Modbus pull into readings and battery strings, the card's web page with request recording and
 * snapshots, and screenshots read by the OfficeServer's AI. Tests that need a live card run inside
 * withCard, which binds GenerexCard to 127.0.0.1. The other tests run with nothing listening
 * there, or only against the shadow WebView. The visit's battery has three jars per string,
 * matching the three jars in the pulled card data.
 */
package com.rentania.upspm.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import generexcard.GenerexCard
import java.io.File
import java.net.BindException
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Generex card jobs from MainActivity's Batteries tab, against the card stand-in on 127.0.0.1's
 * Modbus and web ports (the app reaches the card on 502 and 80 only) and the office stand-in's AI.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h2400dp")
class GenerexTest {
    private val server = OfficeServer(0, "token").start()
    @get:Rule val app = AppRun()
    private val v = Visit("g1", "u1", unit = UpsUnit("u1", battery = BatterySystem(jarsPerString = 3)))

    @After fun stop() = server.stop()

    private fun now() = app.vm.current.value!!

    /** The card stand-in on the card's own ports, 502 and 80, once no other run holds them. */
    private fun withCard(run: (GenerexCard) -> Unit) {
        // Binding fails while another run holds the ports; the loop retries every 200 ms for up to
        // 30 s, then rethrows the BindException.
        val end = System.currentTimeMillis() + 30_000
        // generateSequence calls the block again after each null, and firstNotNullOf takes the
        // first card that bound.
        val card = generateSequence {
            try { GenerexCard() } catch (e: BindException) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(200); null }
        }.firstNotNullOf { it }
        // use closes the card after the test body, even when the body throws, freeing the ports
        // for the next run.
        card.use(run)
    }

    /** Opens the visit's Batteries tab and types the card's address. */
    private fun openCard() {
        app.saved(v)
        app.open("g1")
        app.tab("Batteries")
        app.type("Card address", "127.0.0.1")
    }

    @Test fun theConnectionCheckGivesTheVerdictStepByStep() = withCard {
        openCard()
        app.click("Check connection")
        // The verdict shows first; Details then lists each port, with the web page on 443 refused
        // because the card listens only on 502 and 80.
        app.until("The card answers on Modbus: a pull should work")
        app.click("Details")
        app.until("Card Modbus (port 502) answers")
        assertTrue(app.shows("Card web page (port 443) refused"))
        // The check result is stored with the visit, so the test polls the saved copy.
        app.until("the check filed with the visit") { app.vm.repo.loadVisit("g1").generexCheck.cardAnswers }
    }

    @Test fun aPullFromAClosedPortIsExplained() {
        // No card is started here, so nothing listens on port 502.
        openCard()
        app.click("Pull from card")
        app.until("the explanation") { app.shows("The card at 127.0.0.1 answered but Modbus over TCP is off.", substring = true) }
        // A failed pull leaves the visit with no readings and no strings.
        assertTrue(now().parameters.isEmpty() && now().stringTests.isEmpty())
    }

    @Test fun aModbusReadFillsTheUpsAndBacsReadings() = withCard { card ->
        card.registers.putAll(mapOf(100 to 230, 101 to 231, 102 to 229, 103 to 50, 108 to 45, 109 to 100, 1002 to 7) +
            listOf(22, 1350, 450, 0, 227, 23, 1361, 470, 0, 227, 22, 1348, 512, 0, 227).mapIndexed { i, x -> 1060 + i to x })
        openCard()
        app.click("Pull from card")
        app.until("Read from the card at 127.0.0.1.")
        assertEquals(listOf(13.5, 13.61, 13.48), now().stringTests.single().jars.map { it.voltage })
        assertEquals(listOf(4.5, 4.7, 5.12), now().stringTests.single().jars.map { it.impedanceMilliOhm })
        app.tab("Readings")
        app.until("231")
        assertEquals(listOf("230", "231", "229", "50", "45"),
            listOf("in_vln_a", "in_vln_b", "in_vln_c", "in_hz", "out_load_percent_a").map { now().parameters[it] })
    }

    @Test fun theCardPageOpensAndASnapshotIsSavedIntoTheVisit() {
        openCard()
        app.click("UPS page")
        app.until("Generex UPS status")
        // The page's WebView is found by searching the activity's view tree.
        val page = webView(app.compose.activity.window.decorView)!!
        // Robolectric loads nothing, so the shadow's last loaded URL is what the app asked for.
        assertEquals("http://127.0.0.1/www/devices/ups/page", shadowOf(page).lastLoadedUrl)

        // Recording on, the page's own request is logged with its password blanked.
        app.compose.onNode(isToggleable()).performClick()
        // The request is handed straight to the page's client, as the WebView would on navigation,
        // so the recorder logs it.
        shadowOf(page).webViewClient.shouldInterceptRequest(page, request("http://127.0.0.1/www/login?user=admin&password=cs141"))
        app.until("1 recorded")
        // The capture log is the only file in visits/captures; it must hold password=*** and not
        // the typed password.
        val log = File(app.context.filesDir, "visits/captures").listFiles()!!.single().readText()
        assertTrue(log, "password=***" in log && "cs141" !in log)

        app.click("Snapshot current page")
        app.until("the snapshot") { now().photos.isNotEmpty() }
        // The snapshot is stored as an OTHER photo captioned with the page title, and its file is
        // not empty.
        assertEquals(PhotoKind.OTHER to "Generex UPS status", now().photos.single().let { it.kind to it.caption })
        assertTrue(File(app.vm.repo.visitDir("g1"), now().photos.single().file).length() > 0)
    }

    @Test fun bacsScreenshotsAreReadReviewedEditedAndAccepted() {
        // This test uses the AI, so it points the app at the server itself.
        app.vm.onlineWith(app.context as Application, server)
        app.vm.updateBases = listOf(server.url + "/app/")
        // One table, String 1, with two rows at 13.46 and 13.52 volts.
        server.aiReply = """{"page":"BACS","strings":[{"label":"String 1","box":[0,0,1000,1000],"tempUnit":"C","rows":[""" +
            """{"no":1,"volts":"13.46","temp":"21.0","ri":"1.87","y":[100,200],"complete":true},""" +
            """{"no":2,"volts":"13.52","temp":"21.5","ri":"1.90","y":[200,300],"complete":true}],"sumVoltage":"26.98","targetVoltage":"13.50"}]}"""
        // A blank white 300 by 400 PNG; the values come from the aiReply, not from the picture.
        val shot = File(app.context.cacheDir, "bacs.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        openCard()
        app.click("Read screenshots")
        app.pick(shot)
        // waitForIdle lets Compose settle on each poll until the parsed tables are published.
        app.until("the table pictures") { app.compose.waitForIdle(); app.vm.generexShots.pictures.value != null }
        assertEquals(emptyList<String>() to 1, app.vm.generexShots.pictures.value!!.let { it.problems to it.tables.size })
        // Clicking the first voltage opens an editor; its Value field becomes 13.40, and the
        // dialog's Looks right confirms it.
        app.click("13.46")
        app.compose.onNode(hasSetTextAction() and hasText("Value")).performTextReplacement("13.40")
        app.compose.onNode(hasText("Looks right") and hasAnyAncestor(isDialog())).performClick()
        app.click("Accept and use these values")
        app.until("the accepted strings") { now().stringTests.isNotEmpty() }
        // The edit replaces the read value, 13.40 instead of 13.46, and the second row is
        // unchanged.
        assertEquals(listOf(13.40, 13.52), now().stringTests.single().jars.map { it.voltage })
        app.until("Card address")
        // After accepting, the screenshot screen closes and the card address field shows again.
        assertFalse(app.shows("Generex screenshots"))
    }

    /**
     * Depth-first search that returns the first WebView under the given view.
     */
    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** A request of the page's main frame, as the WebView hands it to its client. */
    private fun request(url: String) = object : WebResourceRequest {
        // Every member returns a fixed value describing a main-frame GET with no gesture and no
        // redirect.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html")
    }
}
