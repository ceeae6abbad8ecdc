package com.rentania.upspm.usb

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.ibex.IbexDump
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TesterCable::class])
class IbexUsbReaderTest {
    private val reader = IbexUsbReader(ApplicationProvider.getApplicationContext())

    @Before
    fun plugInTheTester() {
        val usb = ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java)
        shadowOf(usb).addOrUpdateUsbDevice(TesterCable.device(), true)
    }

    /** A tester image: banks 1 and 3 hold readings of (raw 0.1 µOhm, mV); every other slot is empty. */
    private fun image(): ByteArray {
        val b = ByteArray(IbexDump.EXPECTED_SIZE) { 0xFF.toByte() }
        "pqmJ".toByteArray().copyInto(b)
        for (bank in 0 until 10) "BANK ${bank + 1}".padEnd(70).toByteArray().copyInto(b, 224 + bank * 90)
        val readings = mapOf(0 to listOf(35200 to 13612, 41000 to 13580, 9990000 to 0), 2 to listOf(128700 to 27140))
        for ((bank, slots) in readings) slots.forEachIndexed { slot, (raw, mv) ->
            val at = 1124 + (bank * 48 + slot) * 6
            byteArrayOf(raw.toByte(), (raw shr 8).toByte(), (raw shr 16).toByte(), mv.toByte(), (mv shr 8).toByte(), 0).copyInto(b, at)
        }
        return b
    }

    @Test
    fun readsTheTestersImageOverTheFtdiCableIntoBanks() {
        TesterCable.image = image()
        val driver = reader.findTester()!!
        val got = runBlocking { reader.receiveImage(driver, waitForStartMs = 2_000, silenceMs = 500) }
        val banks = IbexDump.parse(got).banksWithData
        assertEquals(listOf(1, 3), banks.map { it.number })
        assertEquals(listOf(3.52, 4.1, 999.0), banks[0].readings.map { it.impedanceMilliOhm })
        assertEquals(listOf(13.612, 13.58, 0.0), banks[0].readings.map { it.voltage })
        assertEquals(listOf(12.87 to 27.14), banks[1].readings.map { it.impedanceMilliOhm to it.voltage })
    }

    @Test
    fun aTransferThatStopsShortIsReported() {
        TesterCable.image = image().copyOf(2_000)
        val driver = reader.findTester()!!
        val e = assertThrows(IbexUsbReader.UsbException::class.java) {
            runBlocking { reader.receiveImage(driver, waitForStartMs = 2_000, silenceMs = 300) }
        }
        assertEquals("Transfer stopped after 2000 of 4100 bytes. Try again.", e.message)
    }
}
