/*
 * A small stand-in for usb-serial-for-android (com.hoho.android.usbserial), written for this project
 * because Maven Central does not serve that library. It holds only the members the app calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A driver for one USB serial device: its ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
