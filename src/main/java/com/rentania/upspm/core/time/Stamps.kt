package com.rentania.upspm.core.time

import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Timestamp conversion helpers.
 *
 * Design: instants travel **UTC** (ISO‑8601, `Z`); they are converted to the viewer's chosen
 * zone only for display. Anything that arrives with an explicit offset keeps it; zone‑less
 * local times are read in an assumed zone.
 *
 * Everything here is pure (Instant / ZoneId / Clock) — no Android, no I/O.
 */
object Stamps {

    /** The site's home zone (IANA). */
    const val DEFAULT_ZONE_ID = "America/Denver"
    /**
     * This is resolved once, when Stamps is first loaded.
     */
    val DEFAULT_ZONE: ZoneId = ZoneId.of(DEFAULT_ZONE_ID)

    /** Header name carrying the viewer's IANA zone. */
    const val ZONE_HEADER = "X-Time-Zone"

    // "Sep 15, 2025, 10:00 AM MDT"
    private val full = DateTimeFormatter.ofPattern("MMM d, yyyy, h:mm a zzz", Locale.US)
    /**
     * "zzz" prints the short name in effect at that instant, such as MDT or MST, so it follows
     * daylight saving.
     */
    private val short_ = DateTimeFormatter.ofPattern("MMM d, h:mm a zzz", Locale.US)

    /** Current instant as a UTC ISO‑8601 string (second precision), e.g. `2026-06-02T17:05:00Z`. */
    fun utcNow(clock: Clock = Clock.systemUTC()): String =
        Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString()

    /** Parse any timestamp into an [Instant]; zone‑less values are read in [assume]. Null if blank/bad. */
    fun instant(stamp: String, assume: ZoneId = ZoneOffset.UTC): Instant? {
        val s = stamp.trim()
        // A blank value is treated as missing rather than as a parse failure.
        if (s.isEmpty()) return null
        // Strings with an offset or Z go to the first parser, strings with a bracketed region go
        // to the second, and bare wall times go to the third. A date with no time fails all three
        // and gives null.
        return runCatching { OffsetDateTime.parse(s).toInstant() }
            .recoverCatching { ZonedDateTime.parse(s).toInstant() }
            .recoverCatching { LocalDateTime.parse(s).atZone(assume).toInstant() }
            .getOrNull()
    }

    /**
     * Normalise any timestamp to the instant only, as a UTC ISO string (e.g. `…Z`).
     * Zone‑less (LocalDateTime) values are read in [assume] first. Empty if it can't be parsed.
     */
    fun toUtc(stamp: String, assume: ZoneId): String =
        instant(stamp, assume)?.toString() ?: ""

    /** Render an instant in [zone] (defaults to the device zone), e.g. “Sep 15, 2025, 10:00 AM MDT”. */
    fun shown(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        at.atZone(zone).format(full)

    /** Parse [stamp] and render it in [zone]. Unparseable → the raw string echoed back. */
    fun shown(stamp: String, zone: ZoneId = ZoneId.systemDefault(), assume: ZoneId = ZoneOffset.UTC): String =
        instant(stamp, assume)?.let { shown(it, zone) } ?: stamp

    /** A UTC instant (zone‑less values read as UTC) viewed in [zone]. */
    fun fromServer(stamp: String, zone: ZoneId = ZoneId.systemDefault()): String =
        shown(stamp, zone, assume = ZoneOffset.UTC)

    /** A device‑local moment (zone‑less wall clock), interpreted and shown in [zone]. */
    fun fromDevice(stamp: String, zone: ZoneId = ZoneId.systemDefault()): String =
        shown(stamp, zone, assume = zone)

    /** Compact variant (no year) used in lists. */
    fun fromServerShort(stamp: String, zone: ZoneId = ZoneId.systemDefault()): String =
        instant(stamp, ZoneOffset.UTC)?.atZone(zone)?.format(short_) ?: stamp

    /** Resolve an IANA zone id from a (possibly null/invalid) value, defaulting to the site zone. */
    fun zone(id: String?, fallback: ZoneId = DEFAULT_ZONE): ZoneId {
        if (id.isNullOrBlank()) return fallback
        // An unknown or malformed id falls back rather than throwing, and ids with surrounding
        // spaces are still accepted.
        return runCatching { ZoneId.of(id.trim()) }.getOrNull() ?: fallback
    }
}
