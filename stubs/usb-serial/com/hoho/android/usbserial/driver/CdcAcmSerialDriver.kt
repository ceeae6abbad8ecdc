/*
 * A small stand-in for usb-serial-for-android (com.hoho.android.usbserial), written for this project
 * because Maven Central does not serve that library. It holds only the members the app calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/**
 * USB CDC-ACM serial devices: the line is set with the class requests of the control interface and
 * the data flows over the bulk endpoints of the data interface.
 */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : CommonPort() {
        private var controlIndex = 0
        private var dtrOn = false
        private var rtsOn = false

        override fun open(connection: UsbDeviceConnection) {
            val all = (0 until device.interfaceCount).map(device::getInterface)
            val control = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
                ?: throw IOException("No CDC control interface")
            val data = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                ?: throw IOException("No CDC data interface")
            controlIndex = control.id
            claim(connection, listOf(control, data), data)
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val stop = STOP_CODES.getValue(stopBits)
            // dwDTERate (little-endian), bCharFormat, bParityType, bDataBits
            val coding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                stop.toByte(), parity.toByte(), dataBits.toByte(),
            )
            control(REQTYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, controlIndex, coding)
        }

        override var dtr: Boolean
            get() = dtrOn
            set(on) { dtrOn = on; lineState() }

        override var rts: Boolean
            get() = rtsOn
            set(on) { rtsOn = on; lineState() }

        private fun lineState() =
            control(REQTYPE_CLASS_INTERFACE, SET_CONTROL_LINE_STATE, (if (dtrOn) 1 else 0) or (if (rtsOn) 2 else 0), controlIndex)

        /** CDC-ACM has no request to empty a device's buffers. */
        override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) =
            throw UnsupportedOperationException("CDC-ACM cannot purge buffers")

        override fun read(dest: ByteArray, timeout: Int): Int =
            conn().bulkTransfer(readEndpoint, dest, dest.size, timeout).coerceAtLeast(0)
    }

    private companion object {
        const val REQTYPE_CLASS_INTERFACE = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
        /** 1, 1.5 (given as 3) and 2 stop bits as bCharFormat codes them. */
        val STOP_CODES = mapOf(1 to 0, 3 to 1, 2 to 2)
    }
}
