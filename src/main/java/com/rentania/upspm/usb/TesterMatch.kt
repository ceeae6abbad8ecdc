package com.rentania.upspm.usb

/** Why a device was picked out of the plugged-in USB list as the tester. */
enum class TesterMatch(val label: String) {
    /** An FTDI FT232 device (0403:6001), taken as the IBEX-Pro cable. */
    IBEX_CABLE("IBEX-Pro cable (FTDI)"),
    /** Any other FTDI device. */
    FTDI("FTDI serial"),
    /** A device whose manufacturer or product name mentions IBEX or Eagle Eye. */
    NAMED("IBEX-named USB device"),
    /** Any CDC-ACM serial device. */
    CDC_ACM("USB serial (CDC-ACM)"),
    /** Anything else the serial library claims to drive. */
    OTHER_SERIAL("USB serial device"),
}
