package com.rentania.upspm.ui

/**
 * "Synced …" label for the last sync time.
 *
 * The clock is passed in. Null when nothing has ever synced.
 */
object SyncedAgo {
    fun text(at: Long, now: Long): String? {
        if (at <= 0L) return null
        // Future times clamp to 0 and read as just now. Division truncates, so 90 min shows "1 h
        // ago".
        val min = ((now - at) / 60000L).coerceAtLeast(0)
        return when {
            min < 1L -> "Synced just now"
            min < 60L -> "Synced $min min ago"
            min < 1440L -> "Synced ${min / 60} h ago"
            else -> "Synced ${min / 1440} d ago"
        }
    }
}
