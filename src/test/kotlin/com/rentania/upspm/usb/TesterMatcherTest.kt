/*
 * Checks how TesterMatcher sorts USB devices. A hub matches nothing, an Arduino-like CDC board
 * matches as CDC_ACM, and from a mixed list the FTDI cable is picked. line renders one device as
 * summary text.
 */
package com.rentania.upspm.usb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TesterMatcherTest {
    @Test
    fun theFtdiCableWinsOverOtherSerialDevicesAndAHubIsNoTester() {
        val hub = UsbSeen("/dev/bus/usb/001/002", 0x05e3, 0x0608, deviceClass = 0x09)
        val cdc = UsbSeen("/dev/bus/usb/001/003", 0x2341, 0x0043, interfaceClasses = listOf(0x02, 0x0A))
        val cable = UsbSeen("/dev/bus/usb/001/004", 0x0403, 0x6001, manufacturer = "FTDI", product = "FT232R USB UART")
        assertNull(TesterMatcher.match(hub))
        assertEquals(TesterMatch.CDC_ACM, TesterMatcher.match(cdc))
        // pick returns the chosen device paired with its match. The cable wins even though the CDC
        // board also matches.
        assertEquals(cable to TesterMatch.IBEX_CABLE, TesterMatcher.pick(listOf(hub, cdc, cable)))
        assertEquals("0403:6001 FTDI FT232R USB UART, vendor class, ${TesterMatch.IBEX_CABLE.label}, not allowed yet",
            TesterMatcher.line(cable.copy(deviceClass = 0xff)))
    }
}
