package com.rentania.upspm.usb

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * The tester on its FTDI cable (0403:6001), as a stand-in for the device: a connection that
 * answers the FT232's vendor requests and its bulk IN endpoint the way the chip does, in 64-byte
 * packets that each start with two modem status bytes.
 *
 * The tester sends [image] once, after the reader's first poll (the user selects Data Transfer
 * while the app waits), and only if the line was set to 19200 8N1; after that it is silent.
 */
@Implements(UsbDeviceConnection::class)
class TesterCable : ShadowUsbDeviceConnection() {
    private var baud = 0
    private var format = 0
    private var polls = 0
    private var sent = 0

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (requestType == 0x40 && request == 3) baud = value
        if (requestType == 0x40 && request == 4) format = value
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val talks = baud == 0x809C && format == 0x0008 && polls++ > 0
        var n = 0
        while (n + PACKET <= length) {
            buffer[n] = 0x01; buffer[n + 1] = 0x60 // modem status
            val data = if (talks) minOf(PACKET - 2, image.size - sent) else 0
            System.arraycopy(image, sent, buffer, n + 2, data)
            sent += data
            n += 2 + data
            if (data < PACKET - 2) break
        }
        if (n == 2) Thread.sleep(16) // the chip's latency timer: status bytes alone
        return n
    }

    companion object {
        private const val PACKET = 64

        /** What the tester sends when asked. */
        var image = ByteArray(0)

        /** The cable as Android lists it: one vendor-class interface with bulk IN 0x81 and OUT 0x02. */
        fun device(): UsbDevice {
            val intf = UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF)
            intf.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, PACKET, 0), UsbEndpoint(0x02, 2, PACKET, 0)))
            val config = UsbConfiguration(1, null, 0x80, 45).apply { setInterfaces(arrayOf(intf)) }
            return UsbDevice.Builder("/dev/bus/usb/001/004", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
                arrayOf(config), "A50285BI", false, false, false, false, false).build(IUsbSerialReader.Default())
        }
    }
}
