package com.rentania.upspm.ui

import android.app.Application
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.usb.TesterCable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The IBEX-Pro tester on its FTDI cable (the [TesterCable] stand-in), through the view model. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TesterCable::class])
class TesterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = AppViewModel(app)
    private val visit = Visit("v-ibex", "u1", unit = UpsUnit("u1"), startedAt = "2025-03-01T09:00:00")

    private fun plugIn() = shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(TesterCable.device(), true)

    /** A tester image: bank 1 holds two readings and bank 3 one, as (raw 0.1 µOhm, mV). */
    private fun image(): ByteArray {
        val b = ByteArray(IbexDump.EXPECTED_SIZE) { 0xFF.toByte() }
        "pqmJ".toByteArray().copyInto(b)
        for (bank in 0 until 10) "BANK ${bank + 1}".padEnd(70).toByteArray().copyInto(b, 224 + bank * 90)
        mapOf(0 to listOf(35200 to 13612, 41000 to 13580), 2 to listOf(128700 to 27140)).forEach { (bank, slots) ->
            slots.forEachIndexed { slot, (raw, mv) ->
                byteArrayOf(raw.toByte(), (raw shr 8).toByte(), (raw shr 16).toByte(), mv.toByte(), (mv shr 8).toByte(), 0)
                    .copyInto(b, 1124 + (bank * 48 + slot) * 6)
            }
        }
        return b
    }

    private fun <T> until(get: () -> T, done: (T) -> Boolean): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            get().takeIf(done)?.let { return it }
            Thread.sleep(20)
        }
        error("timed out at ${get()}")
    }

    /** Opens the visit and reads [bytes] from the tester into it. */
    private fun read(bytes: ByteArray) {
        plugIn()
        TesterCable.image = bytes
        vm._current.value = visit
        vm.readFromTester()
    }

    private val strings = listOf(
        "A" to listOf(JarResult(1, 3.52, 13.612), JarResult(2, 4.1, 13.58)),
        "B" to listOf(JarResult(1, 12.87, 27.14)),
    )

    @Test
    fun pluggingInTheTesterRefreshesTheUsbState() {
        until({ vm.usb.value }) { it == UsbState.NoTester }
        plugIn()
        vm.refreshUsb()
        assertEquals(UsbState.TesterFound("IBEX-Pro cable (FTDI) 0403:6001"), until({ vm.usb.value }) { it is UsbState.TesterFound })
        assertEquals(listOf("0403:6001 FTDI FT232R USB UART, vendor class, IBEX-Pro cable (FTDI), allowed"), vm.usbDevices.value)
    }

    @Test
    fun readFromTesterFillsAStringFromEachBank() {
        read(image())
        val v = until({ vm.current.value!! }) { it.stringTests.isNotEmpty() }
        assertEquals(strings, v.stringTests.map { it.label to it.jars })
        assertEquals(listOf(1, 3), v.stringTests.map { it.testerBank })
        assertEquals(1, v.ibexImageFiles.size)
    }

    @Test
    fun aSavedDownloadIsListedAndRestored() {
        read(image())
        until({ vm.current.value!! }) { it.stringTests.isNotEmpty() }
        vm.update { it.copy(stringTests = emptyList()) }
        vm.listSavedIbex()
        val saved = until({ vm.savedIbex.value }) { it != null }!!.single()
        assertEquals(2, saved.banks)
        vm.restoreIbex(saved.file)
        assertEquals(strings, until({ vm.current.value!! }) { it.stringTests.isNotEmpty() }.stringTests.map { it.label to it.jars })
    }

    @Test
    fun aTransferThatStopsShortIsReportedAndChangesNothing() {
        read(image().copyOf(2_000))
        assertEquals(UsbState.Error("Transfer stopped after 2000 of 4100 bytes. Try again."), until({ vm.usb.value }) { it is UsbState.Error })
        assertEquals(visit, vm.current.value)
    }
}
