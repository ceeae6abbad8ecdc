package com.rentania.upspm.ui

import com.rentania.upspm.core.time.Stamps
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/** Text of the office line at the moment [now]. */
fun officeLineText(line: OfficeLine, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    when (line.state) {
        OfficeCopy.LATEST -> {
            val ago = ago(line.sentAt, now, zone)
            // An unparseable stamp drops only the suffix, so the line still reads "Server has your
            // latest".
            val suffix = if (ago == null) "" else " ($ago)"
            "Server has your latest$suffix"
        }
        OfficeCopy.SENDING -> "Sending..."
        OfficeCopy.WAITING_FOR_SIGNAL -> "Waiting for signal, saved on this tablet"
        OfficeCopy.NOT_SENT -> "Not sent yet"
    }

/**
 * Turns the sync stamp into a "N min ago" relative to [now], read in [zone].
 * Returns null when the stamp cannot be parsed; times in the future count as "just now".
 */
fun ago(stamp: String, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String? {
    val then = Stamps.instant(stamp, zone) ?: return null
    // A stamp later than now gives a negative span; it is clamped to zero so it reads "just now".
    val min = Duration.between(then, now).toMinutes().coerceAtLeast(0)
    return when {
        min < 1 -> "just now"
        min < 60 -> "$min min ago"
        // Integer division floors, so 150 min shows "2 h ago".
        min < 1440 -> "${min / 60} h ago"
        min < 2880 -> "1 day ago"
        else -> "${min / 1440} days ago"
    }
}
