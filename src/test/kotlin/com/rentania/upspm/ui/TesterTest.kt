/*
 * Checks the app's tester support through a USB device added in Robolectric and a shadow cable
 * that sends back a set byte image. Each test plugs the device in, then saves and opens a visit on
 * its Batteries tab. It then reads from the tester, restores a saved image, or checks the Settings
 * USB line. image() builds a full-size image with readings in two banks, and strings lists the
 * string tests the app must make from it, so the visit's data and the screen can both be checked.
 */
package com.rentania.upspm.ui

import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.usb.TesterCable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The IBEX-Pro tester on its FTDI cable (the [TesterCable] stand-in), from the app's Settings and Batteries tab. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TesterCable::class])
class TesterTest {
    @get:Rule val app = AppRun()
    private val visit = Visit("v-ibex", "u1", unit = UpsUnit("u1"), startedAt = "2025-03-01T09:00:00")

    /**
     * The true flag adds the cable's device with permission already granted, so the app can open
     * it without asking.
     */
    private fun plugIn() =
        shadowOf(app.context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(TesterCable.device(), true)

    /** A tester image: bank 1 holds two readings and bank 3 one, as (raw 0.1 µOhm, mV). */
    private fun image(): ByteArray {
        // Every byte starts as 0xFF, so slots with no reading stay 0xFF.
        val b = ByteArray(IbexDump.EXPECTED_SIZE) { 0xFF.toByte() }
        "pqmJ".toByteArray().copyInto(b)
        // There are ten bank names, each padded to 70 characters, placed 90 bytes apart from
        // offset 224, so bank 1 is at 224 and bank 2 at 314.
        for (bank in 0 until 10) "BANK ${bank + 1}".padEnd(70).toByteArray().copyInto(b, 224 + bank * 90)
        // The keys are zero-based bank indexes, so 0 and 2 are banks 1 and 3. Each reading takes 6
        // bytes at 1124 + (bank*48 + slot)*6: the raw value in three bytes with the low byte
        // first, millivolts in two, then a zero. Bank index 2, slot 0 lands at 1700.
        mapOf(0 to listOf(35200 to 13612, 41000 to 13580), 2 to listOf(128700 to 27140)).forEach { (bank, slots) ->
            slots.forEachIndexed { slot, (raw, mv) ->
                byteArrayOf(raw.toByte(), (raw shr 8).toByte(), (raw shr 16).toByte(), mv.toByte(), (mv shr 8).toByte(), 0)
                    .copyInto(b, 1124 + (bank * 48 + slot) * 6)
            }
        }
        return b
    }

    /**
     * These are the strings the image must give. Raw 35200 in 0.1 µΩ is 3.52 mΩ, and 13612 mV is
     * 13.612 V.
     */
    private val strings = listOf(
        "A" to listOf(JarResult(1, 3.52, 13.612), JarResult(2, 4.1, 13.58)),
        "B" to listOf(JarResult(1, 12.87, 27.14)),
    )

    /** Waits for the tester's banks to stand as the open visit's strings, and finds their readings on screen. */
    private fun stringsShown() {
        // It waits until the open visit's string tests equal strings, compared by label and jars.
        app.until("the tester's strings") { app.vm.current.value!!.stringTests.map { it.label to it.jars } == strings }
        // Resistance shows with three decimals and voltage with two, so 13.612 V shows as 13.61 V.
        listOf("3.520 mΩ", "13.61 V", "4.100 mΩ", "13.58 V", "12.870 mΩ", "27.14 V").forEach {
            // Each reading is scrolled to before it is checked, since the tab need not show them
            // all at once.
            app.scrollTo(it)
            assertTrue(it, app.shows(it))
        }
    }

    /** Opens the visit's Batteries tab with the tester plugged in and sending [bytes] when asked. */
    private fun batteries(bytes: ByteArray, v: Visit = visit) {
        plugIn()
        // The image is set before the tab opens, so any read from then on gets these bytes.
        TesterCable.image = bytes
        app.saved(v)
        app.open(v.id)
        app.tab("Batteries")
    }

    @Test
    fun pluggingInTheTesterRefreshesTheUsbStateInSettings() {
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.until("No USB device seen right now.")
        plugIn()
        // As Android hands the attach to the app (MainActivity is the filter's activity).
        app.deliver(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        app.until("USB devices seen: 0403:6001 FTDI FT232R USB UART, vendor class, IBEX-Pro cable (FTDI), allowed")
        assertEquals(UsbState.TesterFound("IBEX-Pro cable (FTDI) 0403:6001"), app.vm.usb.value)
    }

    @Test
    fun readFromTesterFillsAStringFromEachBank() {
        batteries(image())
        app.click("Read from tester")
        stringsShown()
        // The string tests keep banks 1 and 3, the tester's own numbering, not the indexes 0 and
        // 2.
        assertEquals(listOf(1, 3), app.vm.current.value!!.stringTests.map { it.testerBank })
    }

    @Test
    fun aSavedDownloadIsListedAndRestored() {
        // The visit names the saved image under ibex/, and the same bytes are written to its
        // folder. The cable is given an empty image, so the strings can only come from the
        // restore.
        val v = visit.copy(ibexImageFiles = listOf("ibex/ibex-20250301-131500.bin"))
        app.vm.repo.ibexDir(v.id).resolve("ibex-20250301-131500.bin").writeBytes(image())
        batteries(ByteArray(0), v)
        app.click("Saved downloads")
        app.until("Restore a saved download")
        // The saved download is listed by how many banks hold readings, here 2.
        app.click("2 banks", substring = true)
        stringsShown()
    }

    @Test
    fun aTransferThatStopsShortIsReportedAndChangesNothing() {
        // Cutting the image to 2000 bytes makes the read stop short of the 4100 the message
        // expects.
        batteries(image().copyOf(2_000))
        app.click("Read from tester")
        app.until("Transfer stopped after 2000 of 4100 bytes. Try again.")
        val v = app.vm.current.value!!
        // A short transfer leaves the visit with no strings and no image file names, and the
        // folder stays empty.
        assertEquals(emptyList<Any>() to emptyList<Any>(), v.stringTests to v.ibexImageFiles)
        assertEquals(emptyList<String>(), app.vm.repo.ibexDir(v.id).list()!!.toList())
        assertTrue(app.shows("No strings on this visit yet."))
    }
}
