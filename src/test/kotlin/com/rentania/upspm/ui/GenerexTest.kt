package com.rentania.upspm.ui

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.tabs.GenerexCheckResult
import generexcard.GenerexCard
import java.awt.image.BufferedImage
import java.io.File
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

/** The Generex card jobs, run by the view model against the card stand-in on 127.0.0.1's Modbus and web ports. */
@RunWith(RobolectricTestRunner::class)
class GenerexTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = AppViewModel(app)
    private val v = Visit("g1", "u1", unit = UpsUnit("u1", battery = BatterySystem(jarsPerString = 3)))
    private val server = OfficeServer(0, "token").start()

    init {
        vm.repo.saveVisit(v)
        vm._current.value = v
    }

    @After fun stop() = server.stop()

    private fun open() = vm.current.value!!

    /** The card stand-in on the card's own ports, 502 and 80. */
    private fun withCard(run: (GenerexCard) -> Unit) = GenerexCard().use(run)

    @Test fun theConnectionCheckGivesTheVerdictStepByStep() = withCard {
        vm.checkGenerexConnection("127.0.0.1")
        until("the check") { vm.generex.value is GenerexState.Checked }
        val record = open().generexCheck
        assertTrue(record.cardAnswers)
        rule.setContent { MaterialTheme { GenerexCheckResult(record, latest = true) } }
        rule.onNodeWithText("The card answers on Modbus: a pull should work").assertExists()
        rule.onNodeWithText("Details").performClick()
        rule.onNodeWithText("Card Modbus (port 502) answers").assertExists()
        rule.onNodeWithText("Card web page (port 443) refused").assertExists()
    }

    @Test fun aPullFromAClosedPortIsExplained() {
        vm.pullFromCard("127.0.0.1")
        until("the failed pull") { vm.generex.value is GenerexState.Failed }
        val why = (vm.generex.value as GenerexState.Failed).why.message
        assertTrue(why, why.startsWith("The card at 127.0.0.1 answered but Modbus over TCP is off."))
        assertEquals(v, open())
    }

    @Test fun aModbusReadFillsTheUpsAndBacsReadings() = withCard { card ->
        card.registers.putAll(mapOf(100 to 230, 101 to 231, 102 to 229, 103 to 50, 108 to 45, 109 to 100, 1002 to 7) +
            listOf(22, 1350, 450, 0, 227, 23, 1361, 470, 0, 227, 22, 1348, 512, 0, 227).mapIndexed { i, x -> 1060 + i to x })
        vm.pullFromCard("127.0.0.1")
        until("the pull") { vm.generex.value is GenerexState.Pulled }
        assertEquals(listOf("230", "231", "229", "50", "45"), listOf("in_vln_a", "in_vln_b", "in_vln_c", "in_hz", "out_load_percent_a").map { open().parameters[it] })
        val a = open().stringTests.single()
        assertEquals(listOf(13.5, 13.61, 13.48), a.jars.map { it.voltage })
        assertEquals(listOf(4.5, 4.7, 5.12), a.jars.map { it.impedanceMilliOhm })
        assertTrue(open().generexPulledAt.isNotBlank())
    }

    @Test fun theCardPageOpensAndASnapshotIsSavedIntoTheVisit() = withCard { card ->
        val url = "http://127.0.0.1:${card.webPort}/www/devices/ups/page"
        vm.openWebPage(url)
        rule.setContent {
            MaterialTheme {
                vm.webPage.collectAsState().value?.let { WebCaptureScreen(it, "Generex UPS status", { b -> vm.saveWebCapture(b, "Generex UPS status") }, vm::closeWebPage) }
            }
        }
        rule.onNodeWithText("Generex UPS status").assertExists()
        rule.onNodeWithText("Snapshot current page").performClick()
        until("the snapshot") { open().photos.isNotEmpty() }
        assertEquals(PhotoKind.OTHER to "Generex UPS status", open().photos.single().let { it.kind to it.caption })

        val log = CaptureRecorder {}.run { start(File(app.filesDir, "captures")).also { append("""{"url":"$url?user=admin&password=cs141"}"""); close() } }
        until("the request line") { log.length() > 0 }
        assertFalse(log.readText().contains("cs141"))
    }

    @Test fun bacsScreenshotsAreReadReviewedEditedAndAccepted() {
        vm.onlineWith(app, server)
        server.aiReply = """{"page":"BACS","strings":[{"label":"String 1","box":[0,0,1000,1000],"tempUnit":"C","rows":[""" +
            """{"no":1,"volts":"13.46","temp":"21.0","ri":"1.87","y":[100,200],"complete":true},""" +
            """{"no":2,"volts":"13.52","temp":"21.5","ri":"1.90","y":[200,300],"complete":true}],"sumVoltage":"26.98","targetVoltage":"13.50"}]}"""
        File(vm.repo.visitDir("g1"), "photos").mkdirs()
        ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", File(vm.repo.visitDir("g1"), "photos/s1.png"))
        vm._current.value = v.copy(photos = listOf(Photo("s1", PhotoKind.OTHER, "photos/s1.png")))
        vm.generexShots.start(emptyList(), listOf("s1"))
        until("the reading") { vm.generexShots.open.value }

        rule.setContent { MaterialTheme { vm.current.collectAsState().value?.let { GenerexReviewScreen(vm, it) } } }
        rule.onNodeWithText("13.46").performClick()
        rule.onNodeWithText("Value").performTextReplacement("13.40")
        rule.onNode(hasText("Looks right") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Accept and use these values").performScrollTo().performClick()
        until("the accepted strings") { open().stringTests.isNotEmpty() }
        assertEquals(listOf(13.40, 13.52), open().stringTests.single().jars.map { it.voltage })
    }
}
