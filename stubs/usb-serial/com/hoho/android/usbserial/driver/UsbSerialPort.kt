/*
 * A small stand-in for usb-serial-for-android (com.hoho.android.usbserial), written for this project
 * because Maven Central does not serve that library. It holds only the members the app calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/** One serial port of a USB serial adapter, driven over a [UsbDeviceConnection]. */
interface UsbSerialPort {
    /** Claims the port's interface(s) on [connection] and finds its bulk IN endpoint. */
    fun open(connection: UsbDeviceConnection)

    /** Sets the line: baud rate, data bits, stop bits (1, 2, or 3 for 1.5) and parity (0 none, 1 odd, 2 even, 3 mark, 4 space). */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    var dtr: Boolean
    var rts: Boolean

    /** Empties the adapter's own buffers; throws UnsupportedOperationException where the device has none to empty. */
    fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean)

    /** Reads what arrives within [timeout] ms into [dest]; 0 when nothing did. */
    fun read(dest: ByteArray, timeout: Int): Int

    /** Releases the interface(s) and closes the connection. */
    fun close()

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

/** What both ports share: the open connection, the claimed interfaces and the bulk IN endpoint. */
internal abstract class CommonPort : UsbSerialPort {
    protected var connection: UsbDeviceConnection? = null
    protected lateinit var readEndpoint: UsbEndpoint
    private val claimed = mutableListOf<UsbInterface>()

    /** Takes [c] and claims [interfaces]; the bulk IN endpoint is [data]'s. */
    protected fun claim(c: UsbDeviceConnection, interfaces: List<UsbInterface>, data: UsbInterface) {
        connection = c
        for (i in interfaces) {
            if (!c.claimInterface(i, true)) throw IOException("Could not claim interface ${i.id}")
            claimed += i
        }
        readEndpoint = (0 until data.endpointCount).map(data::getEndpoint).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN
        } ?: throw IOException("No bulk IN endpoint")
    }

    protected fun conn() = connection ?: throw IOException("Port not open")

    /** A control request to the device; a negative result is a failure. */
    protected fun control(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray? = null) {
        val n = conn().controlTransfer(requestType, request, value, index, data, data?.size ?: 0, CONTROL_TIMEOUT_MS)
        if (n < 0) throw IOException("Control request $request failed: $n")
    }

    override fun close() {
        val c = connection ?: return
        connection = null
        claimed.forEach { c.releaseInterface(it) }
        claimed.clear()
        c.close()
    }

    companion object {
        const val CONTROL_TIMEOUT_MS = 5000
    }
}
