/*
 * A small stand-in for usb-serial-for-android (com.hoho.android.usbserial), written for this project
 * because Maven Central does not serve that library. It holds only the members the app calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

/** Picks a driver for a USB device: FTDI's serial chips by id, anything with a CDC-ACM interface by class. */
class UsbSerialProber private constructor() {

    /** The driver that fits [device], or null when none does. */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? = when {
        device.vendorId == FTDI_VENDOR && device.productId in FTDI_PRODUCTS -> FtdiSerialDriver(device)
        (0 until device.interfaceCount).map(device::getInterface).any {
            it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.interfaceSubclass == ACM_SUBCLASS
        } -> CdcAcmSerialDriver(device)
        else -> null
    }

    companion object {
        private const val FTDI_VENDOR = 0x0403
        /** FT232R, FT2232, FT4232, FT232H, FT230X. */
        private val FTDI_PRODUCTS = setOf(0x6001, 0x6010, 0x6011, 0x6014, 0x6015)
        private const val ACM_SUBCLASS = 2

        fun getDefaultProber() = UsbSerialProber()
    }
}
