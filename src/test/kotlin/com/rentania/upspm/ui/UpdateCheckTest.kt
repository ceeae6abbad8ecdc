package com.rentania.upspm.ui

import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The update check against a version file served on 127.0.0.1; port 1 stands for a host that does not answer. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())
    private val silent = "http://127.0.0.1:1/app/"
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app/" + Brand.versionFile) { ex ->
            val body = """{"versionName":"270","versionCode":"1300","builtAt":"2025-03-01T10:00:00Z","size":"5767168","file":"Ohmee-270.apk"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() = http.stop(0)

    private fun until(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out: ${vm.updateStatus.value}")
    }

    @Test
    fun anUpdateNewerThanTheAppShowsTheBanner() {
        val base = "http://127.0.0.1:${http.address.port}/app/"
        vm.updateBases = listOf(silent, base)
        rule.setContent { MaterialTheme { UpdateBannerCard(vm) } }
        vm.checkForUpdate()
        until { vm.updateBanner.value }
        rule.onNodeWithText("Version 270 (5 MB) is ready to download").assertExists()
        assertEquals(base + "Ohmee-270.apk", vm.apkUrl)
    }

    @Test
    fun withNoUpdateHostAnsweringTheAppSaysSoAndGoesOn() {
        vm.updateBases = listOf(silent)
        vm.checkForUpdate()
        until { vm.updateStatus.value == "Could not reach the download server." }
        assertFalse(vm.updateBanner.value)
        assertFalse(vm.updateAvailable.value)
    }
}
