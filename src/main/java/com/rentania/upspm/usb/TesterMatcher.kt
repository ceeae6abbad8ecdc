package com.rentania.upspm.usb

import java.util.Locale

/**
 * Decides which plugged-in USB device is the tester.
 *
 * Pure, so the rules are testable without USB hardware.
 */
object TesterMatcher {

    /** FTDI's USB vendor id. */
    const val FTDI_VENDOR = 0x0403

    /** The FT232 product id; together with [FTDI_VENDOR] it is taken as the IBEX-Pro cable. */
    const val FT232_PRODUCT = 0x6001

    /** CDC-ACM control class. */
    private const val CLASS_CDC = 0x02

    /** CDC-ACM data class. */
    private const val CLASS_CDC_DATA = 0x0A

    /**
     * Pick the tester out of everything plugged in, with why it was chosen. Null
     * if nothing is a candidate.
     *
     * Best match wins, then the lowest name on a tie.
     */
    fun pick(devices: List<UsbSeen>): Pair<UsbSeen, TesterMatch>? =
        devices
            .mapNotNull { d -> match(d)?.let { d to it } }
            .minWithOrNull(compareBy({ it.second.ordinal }, { it.first.name }))

    /** How this device matches as a tester, or null if it doesn't. */
    fun match(d: UsbSeen): TesterMatch? = when {
        // The first matching branch wins, and pick ranks matches by enum order. The FT232 check
        // must therefore come before the general FTDI one, or the cable would only ever match
        // FTDI.
        d.vendorId == FTDI_VENDOR && d.productId == FT232_PRODUCT -> TesterMatch.IBEX_CABLE
        d.vendorId == FTDI_VENDOR -> TesterMatch.FTDI
        namesIbex(d) -> TesterMatch.NAMED
        // A CDC class on the device itself counts, and so does CDC or CDC data on any of its
        // interfaces.
        d.deviceClass == CLASS_CDC ||
            d.interfaceClasses.any {
                it == CLASS_CDC ||
                    it == CLASS_CDC_DATA
            } -> TesterMatch.CDC_ACM
        // This is the last resort: any device the serial library reports a driver for.
        d.libraryDriver != null -> TesterMatch.OTHER_SERIAL
        else -> null
    }

    /** "IBEX-Pro cable (FTDI) 0403:6001" - a tester, its match, and its ids. */
    fun describe(
        d: UsbSeen,
        m: TesterMatch,
    ) = "${m.label} ${d.ids}"

    /** What the device calls itself, followed by its USB class. */
    fun summary(d: UsbSeen): String {
        // Blank names are dropped. When manufacturer and product trim to the same string, it
        // appears once. A device with neither gives an empty name.
        val name =
            listOfNotNull(d.manufacturer, d.product)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString(" ")
        // Empty parts are dropped so no stray comma appears. classes never returns empty, so the
        // result always ends with a class.
        return listOf(name, classes(d))
            .filter { it.isNotEmpty() }
            .joinToString(", ")
    }

    /** "0403:6001 FTDI FT232R USB UART, vendor class, IBEX-Pro cable (FTDI), not allowed yet". */
    fun line(d: UsbSeen): String {
        val summary = summary(d)
        val class_ = match(d)?.label ?: "not a tester"
        val permission = if (d.permission) "allowed" else "not allowed yet"
        return listOf(
            "${d.ids}${if (summary.isEmpty()) {
                ""
            } else {
                " $summary"
            }}",
            class_,
            permission,
        ).joinToString(", ")
    }

    /**
     * The device's USB class in words, or its interfaces' classes when the
     * device leaves the class to them.
     */
    fun classes(d: UsbSeen): String {
        // Class 0 and 0xef (miscellaneous) defer to the interfaces.
        val codes =
            when {
                // For example, class 0 with interfaces 0x02, 0x0A and 0x02 gives "CDC+CDC data
                // class". With no interfaces, the result is "no class".
                d.deviceClass != 0 && d.deviceClass != 0xef -> listOf(d.deviceClass)

                else -> d.interfaceClasses.distinct()
            }
        val words = codes.joinToString("+") { className(it) }
        return if (words.isEmpty()) {
            "no class"
        } else {
            "$words class"
        }
    }

    // name<->class mapping for classes shown in device descriptions
    private fun className(c: Int) =
        when (c) {
            0x01 -> "audio"
            0x02 -> "CDC"
            0x03 -> "HID"
            0x06 -> "image"
            0x07 -> "printer"
            0x08 -> "storage"
            0x09 -> "hub"
            CLASS_CDC_DATA -> "CDC data"
            0xe0 -> "wireless"
            0xef -> "composite"
            0xff -> "vendor"
            else -> "0x%02x".format(Locale.US, c)
        }

    /** Whether the manufacturer or product name mentions IBEX or Eagle Eye. */
    private fun namesIbex(d: UsbSeen) =
        listOfNotNull(d.manufacturer, d.product).any {
            it.contains("ibex", ignoreCase = true) ||
                it.contains("eagle eye", ignoreCase = true)
        }
}
