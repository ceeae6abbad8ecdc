/*
 * Tests the Settings screen as the app shows it: values and switches that must survive a restart,
 * the daylight theme measured by pixel colour, the update check, and the performance log. The
 * update check runs against a local HTTP server and against a host that does not answer. The rule
 * writes a perf.json counting since an old time before the app starts, so the log test can tell a
 * cleared log from the kept one. Helpers open Settings from home, find a switch by its label's
 * row, restart the activity with a fresh view model, and measure how much of a screenshot is one
 * colour.
 */
package com.rentania.upspm.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.rentania.upspm.AppRun
import com.rentania.upspm.TcColors
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetSocketAddress

/** Settings as the app shows it (MainActivity): what it keeps, the theme, the update check and the performance log. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    // The performance log as an earlier run left it: counting since long ago.
    @get:Rule val app = AppRun { ctx -> File(ctx.filesDir, "perf.json").writeText("""{"since":"2020-01-01 00:00:00"}""") }

    /** Nothing listens on port 1 of this machine: an update host that does not answer. */
    private val silent = "http://127.0.0.1:1/app/"
    /**
     * Port 0 takes a free port. The context answers the version file's path under /app/ with
     * status 200, the exact body length, and a fixed JSON naming version 270 and its APK file.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app/" + Brand.versionFile) { ex ->
            val body = """{"versionName":"270","versionCode":"1300","builtAt":"2025-03-01T10:00:00Z","size":"5767168","file":"Ohmee-270.apk"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * This stops the server with no delay after each test, freeing its port.
     */
    @After fun stop() = http.stop(0)

    private fun openSettings() {
        // It waits for the home screen's "In progress" text, so the Settings button is there to
        // click.
        app.until("the home screen") { app.compose.onAllNodes(hasText("In progress")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Settings").performClick()
        // The "Demo mode" text marks the Settings screen as open.
        app.until("Demo mode")
    }

    /** The switch on the row of [label]. */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        // The list is scrolled first, so the label's row is on screen before its bounds are read.
        app.compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        val y = app.compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val switches = app.compose.onAllNodes(isToggleable())
        // The switch chosen is the first toggleable whose top-to-bottom span contains the label's
        // centre line, since a label and its switch share a row. If none does, indexOfFirst gives
        // -1 and the lookup fails.
        return switches[switches.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }]
    }

    /** The app closed and opened again: the activity and its view model made anew, reading back what was kept. */
    private fun restart() {
        // Clearing the view model store before recreate forces a new view model, so the values are
        // read back rather than kept in memory.
        app.compose.runOnUiThread { app.compose.activity.viewModelStore.clear() }
        app.compose.activityRule.scenario.recreate()
        app.compose.waitForIdle()
    }

    /** The share of the screen painted in [colour]. */
    private fun share(colour: Color): Double {
        val bmp = app.screen()
        // getPixels fills one ARGB int per pixel, row by row. The share is matching pixels over
        // all pixels, so 0.3 means 30% of the screen.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return px.count { it == colour.toArgb() }.toDouble() / px.size
    }

    @Test
    fun theTechnicianServerAndAiSwitchAreKeptAfterARestart() {
        openSettings()
        app.compose.onNodeWithText("Technician name").performTextInput("Dana Whitfield")
        app.compose.onNodeWithText("Server address").performTextReplacement("http://127.0.0.1:1")
        // A single click turns the AI switch off, so assertIsOff after the restart shows the
        // change was kept.
        switchBeside("Use AI when online").performClick()
        app.click("Save")
        restart()
        openSettings()
        assertTrue(app.shows("Dana Whitfield") && app.shows("http://127.0.0.1:1"))
        switchBeside("Use AI when online").assertIsOff()
    }

    @Test
    fun daylightOnGivesTheLightSchemeWhenTheAppOpensAgain() {
        // This is the light scheme's background colour, compared pixel for pixel.
        val light = Color(0xFFF6F7FA)
        openSettings()
        // Before the change, the dark background covers more than 30% of the screen.
        assertTrue(share(TcColors.background) > 0.3)
        switchBeside("Daylight mode").performClick()
        app.until("Daylight mode on: it applies when you next open the app")
        restart()
        assertTrue(share(light) > 0.3)
        // After the restart, the light background covers more than 30% and the dark one covers not
        // a single pixel.
        assertEquals(0.0, share(TcColors.background), 0.0)
    }

    @Test
    fun anUpdateNewerThanTheAppShowsTheBanner() {
        val base = "http://127.0.0.1:${http.address.port}/app/"
        // The silent host comes first in the list, so the check has to go on to the host that
        // answers.
        app.vm.updateBases = listOf(silent, base)
        openSettings()
        app.click("Check for update")
        app.until("the check") { app.shows("Version 270 is on the server", substring = true) }
        app.click("Save")
        // The size 5767168 bytes is 5.5 MiB, and the banner shows it as 5 MB.
        app.until("Version 270 (5 MB) is ready to download")
        // The download URL is the base that answered plus the file name from the JSON.
        assertEquals(base + "Ohmee-270.apk", app.vm.apkUrl)
    }

    @Test
    fun withNoUpdateHostAnsweringTheAppSaysSoAndGoesOn() {
        app.vm.updateBases = listOf(silent)
        openSettings()
        app.click("Check for update")
        app.until("Could not reach the download server.")
        app.click("Save")
        // After Save, the home screen shows with no update banner.
        app.until("No visits in progress.")
        assertFalse(app.shows("is ready to download", substring = true))
    }

    @Test
    fun thePerformanceLogShowsTimingsAfterAScreenAndClears() {
        openSettings()
        // Refresh reads the log after the home screen has been timed, so its "Home lists" line
        // appears.
        app.click("Refresh")
        app.until("the home screen's timings") { app.shows("Home lists: worst", substring = true) }
        assertTrue(app.shows("Counting since 2020-01-01 00:00:00", substring = true))
        // Other view models of the run may still count into the shared log; what the clear
        // guarantees is that counting starts again from now.
        app.click("Clear counts")
        // The old start time is gone, and a new "Counting since" line takes its place.
        assertFalse(app.shows("Counting since 2020-01-01", substring = true))
        assertTrue(app.shows("Counting since ", substring = true))
    }
}
