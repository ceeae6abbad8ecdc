package com.rentania.upspm.core.thermal

import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import java.util.Locale

/**
 * Turns a photo's captured thermal readings into short, report‑ready lines.
 * Pure (no Android / no I/O).
 */
object ThermalCaption {
    /**
     * Locale.US keeps the decimal point a dot whatever the device locale, so report text stays
     * stable.
     */
    private fun c(v: Double) = String.format(Locale.US, "%.1f °C", v)
    /**
     * For example, 67.1 °C gives 67.1 × 9 / 5 + 32 = 152.78, printed as "152.8 °F".
     */
    private fun f(v: Double) = String.format(Locale.US, "%.1f °F", v * 9.0 / 5.0 + 32.0)

    /** “Thermal image, max 67.1 °C (152.8 °F), min 5.2 °C, FLIR T840” — or null. */
    fun of(p: Photo): String? {
        // Readings on a photo not marked INFRARED are never captioned.
        if (p.kind != PhotoKind.INFRARED) return null
        val parts = buildList {
            p.irMaxC?.let { add("max ${c(it)} (${f(it)})") }
            p.irMinC?.let { add("min ${c(it)}") }
            p.irCamera?.takeIf { it.isNotBlank() }?.let { add(it.trim()) }
        }
        // An infrared photo with no max, no min and no usable camera name gets no caption, not a
        // bare "Thermal image".
        if (parts.isEmpty()) return null
        return (listOf("Thermal image") + parts).joinToString(", ")
    }

    /** The line that should land in a report: the user‑typed caption (if any) plus the readings. */
    fun printed(p: Photo): String {
        val manual = p.caption.trim()
        val thermal = of(p) ?: return manual
        // Trailing dots are stripped first, so "Hot lug." becomes "Hot lug. Thermal image, …"
        // rather than ending in "..".
        return if (manual.isBlank()) thermal else manual.trimEnd('.') + ". " + thermal
    }

    /**
     * One sentence for the report Notes that names the hottest reading across infrared photos,
     * e.g. “The thermal image showed a highest temperature of 67 °C.” Null when there are no
     * thermal readings.
     */
    fun notesSentence(photos: List<Photo>): String? {
        // The filter guarantees irMaxC is non-null for the !! below, and the count includes only
        // photos with a max.
        val hot = photos.filter { it.kind == PhotoKind.INFRARED && it.irMaxC != null }
        if (hot.isEmpty()) return null
        // This rounds to a whole degree, half up, so a caption's 67.5 °C appears here as 68 °C.
        val max = Math.round(hot.maxOf { it.irMaxC!! })
        val lead = if (hot.size == 1) "The thermal image showed" else "Thermal images showed"
        return "$lead a highest temperature of $max °C."
    }
}
