package com.rentania.upspm.core.thermal

import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind

/** Adapter: read a photo's FLIR thermal readings and fold them into a [Photo] tag. */
object FlirPhoto {

    /** Stamp [p] with the thermal readings found in [info]. */
    fun tag(p: Photo, info: FlirJpeg.Info): Photo =
        p.copy(
            kind = PhotoKind.INFRARED,
            takenAt = info.takenAt.ifBlank { p.takenAt },
            irMaxC = info.maxC?.let { tenth(it) },
            irMinC = info.minC?.let { tenth(it) },
            irSpotC = info.spotC?.let { tenth(it) },
            irCamera = info.camera,
            irEmissivity = info.emissivity?.let { Math.round(100 * it) / 100.0 },
        )

    /** Parse [bytes] as a radiometric JPEG and tag [p]; a non‑FLIR photo comes back unchanged. */
    fun fromBytes(p: Photo, bytes: ByteArray): Photo =
        FlirJpeg.read(bytes)?.let { tag(p, it) } ?: p

    /**
     * Half-way values round toward positive infinity, so -3.25 becomes -3.2 while 3.25 becomes
     * 3.3.
     */
    private fun tenth(v: Double) = Math.round(10 * v) / 10.0
}
