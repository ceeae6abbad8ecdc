package com.rentania.upspm.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formats the time the customer list was last updated. */
object CustomersUpdated {
    /**
     * Locale.US keeps English month names and AM/PM on any device, e.g. "Mar 5, 3:07 PM".
     */
    private val fmt = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)

    /**
     * at is epoch milliseconds, shown in the device time zone unless zone is given.
     */
    fun text(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "Customer list updated " + fmt.format(Instant.ofEpochMilli(at).atZone(zone))
}
