/*
 * A small stand-in for usb-serial-for-android (com.hoho.android.usbserial), written for this project
 * because Maven Central does not serve that library. It holds only the members the app calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * FTDI's single-port USB UARTs (FT232R and the like), driven with FTDI's vendor requests. Every bulk
 * IN packet starts with two modem status bytes, which [UsbSerialPort.read] strips.
 */
class FtdiSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : CommonPort() {
        private var dtrOn = false
        private var rtsOn = false

        override fun open(connection: UsbDeviceConnection) {
            val intf = device.getInterface(0)
            claim(connection, listOf(intf), intf)
            vendor(SIO_RESET, 0)
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // The divisor of the 3 MHz clock in eighths; FTDI codes the eighths as 3 bits out of order.
            val eighths = (BASE_CLOCK * 8L + baudRate / 2) / baudRate
            val encoded = (eighths shr 3).toInt() or (FRACTION_CODES[(eighths and 7).toInt()] shl 14)
            vendor(SIO_SET_BAUD_RATE, encoded and 0xFFFF, encoded shr 16)
            val stop = STOP_CODES.getValue(stopBits)
            vendor(SIO_SET_DATA, dataBits or (parity shl 8) or (stop shl 11))
        }

        override var dtr: Boolean
            get() = dtrOn
            set(on) { vendor(SIO_MODEM_CTRL, if (on) DTR_HIGH else DTR_LOW); dtrOn = on }

        override var rts: Boolean
            get() = rtsOn
            set(on) { vendor(SIO_MODEM_CTRL, if (on) RTS_HIGH else RTS_LOW); rtsOn = on }

        override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
            if (purgeReadBuffers) vendor(SIO_RESET, PURGE_RX)
            if (purgeWriteBuffers) vendor(SIO_RESET, PURGE_TX)
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val packet = readEndpoint.maxPacketSize
            val raw = ByteArray(dest.size)
            val n = conn().bulkTransfer(readEndpoint, raw, raw.size, timeout)
            if (n < 0) return 0 // timed out
            var out = 0
            for (start in 0 until n step packet) {
                val len = minOf(packet, n - start) - STATUS_BYTES
                if (len <= 0) continue
                System.arraycopy(raw, start + STATUS_BYTES, dest, out, len)
                out += len
            }
            return out
        }

        /** A vendor request to the chip; index 0 addresses its only channel. */
        private fun vendor(request: Int, value: Int, index: Int = 0) = control(REQTYPE_HOST_TO_DEVICE, request, value, index)
    }

    private companion object {
        const val REQTYPE_HOST_TO_DEVICE = 0x40
        const val SIO_RESET = 0
        const val SIO_MODEM_CTRL = 1
        const val SIO_SET_BAUD_RATE = 3
        const val SIO_SET_DATA = 4
        const val PURGE_RX = 1
        const val PURGE_TX = 2
        const val DTR_HIGH = 0x0101
        const val DTR_LOW = 0x0100
        const val RTS_HIGH = 0x0202
        const val RTS_LOW = 0x0200
        const val BASE_CLOCK = 3_000_000L
        const val STATUS_BYTES = 2
        val FRACTION_CODES = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)
        /** 1, 1.5 (given as 3) and 2 stop bits as SIO_SET_DATA codes them. */
        val STOP_CODES = mapOf(1 to 0, 3 to 1, 2 to 2)
    }
}
