package com.rentania.upspm.usb

import java.util.Locale

/** One capture's USB identity. */
data class UsbSeen(
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val deviceClass: Int = 0,
    val interfaceClasses: List<Int> = emptyList(),
    val manufacturer: String? = null,
    val product: String? = null,
    val permission: Boolean = false,
    val libraryDriver: String? = null,
) {
    /** `vid:pid` as lower-case hex. */
    val ids: String get() = "%04x:%04x".format(Locale.US, vendorId, productId)

    /** The device name followed by [ids]. */
    val key: String get() = "$name $ids"
}
