package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * A structured read of a shot list: the per-string reads, the key/value info
 * fields, drawn overlays, the page type, lines and free notes.
 */
@Serializable
data class BacsShotRead(
    val strings: List<BacsStringRead> = emptyList(),
    /** Key/value fields visible on the page. */
    val info: Map<String, String> = emptyMap(),
    /** Normalized box of the info block; null when the page shows no such block. */
    val infoBox: NormBox? = null,
    /** Whether `info` covers every field of the header and `infoBox` bounds them. */
    val infoComplete: Boolean = true,
    /** Drawn shapes as normalized boxes. */
    val overlays: List<NormBox> = emptyList(),
    val page: String = "",               // page type
    val lines: List<BacsLine> = emptyList(),
    /** Free-text notes. */
    val notes: String = "",
    /** Row pitch in pixels. */
    val rowPitchPx: Int = 0,
    val passes: Int = 1,
    val millis: Long = 0L,
    val costUsd: Double? = null,
)
