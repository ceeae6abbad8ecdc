package com.rentania.upspm.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsReader
import com.rentania.upspm.core.report.ExifOrientation
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Conversions between Bitmaps and [ArgbImage], and loading of captures as [BacsReader.Shot].
 */
object ArgbBitmaps {

    /** Cap on the short side of a capture, in px. */
    const val MAX_SHORT_SIDE = 2000

    /** Full-resolution decode; null when the bytes don't decode. */
    fun decode(bytes: ByteArray): ArgbImage? {
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // The pixels are copied out, so the Bitmap is recycled even if the copy throws.
        return try { fromBitmap(bmp) } finally { bmp.recycle() }
    }

    /**
     * Copies the Bitmap's pixels into an [ArgbImage]. The Bitmap is left to the caller.
     */
    fun fromBitmap(bmp: Bitmap): ArgbImage {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return ArgbImage(bmp.width, bmp.height, px)
    }

    /** ARGB_8888 Bitmap copy of an [ArgbImage]. */
    fun toBitmap(img: ArgbImage): Bitmap =
        Bitmap.createBitmap(img.pixels, img.width, img.height, Bitmap.Config.ARGB_8888)

    /**
     * Reads a capture as a [BacsReader.Shot]. An upright source whose short side is within [MAX_SHORT_SIDE] keeps its
     * original bytes. Any other source is loaded with its short side scaled down to at most [MAX_SHORT_SIDE], and its
     * bytes are re-encoded as JPEG so they match the pixels. Null when the file doesn't decode.
     */
    fun shot(file: File): BacsReader.Shot? {
        val bytes = file.readBytes()

        // Decide whether the source needs re-encoding before paying for a full-size decode that won't be used.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        // A bounds-only decode of bytes that aren't an image leaves no positive size.
        if (w <= 0 || h <= 0) return null

        val isPng = file.name.endsWith(".png", ignoreCase = true)
        // PNGs are taken as upright; otherwise only EXIF orientation 1 (normal) counts as upright.
        val upright = isPng || ExifOrientation.of(bytes) == 1
        // A non-upright source takes the re-encode path even when it is small.
        if (upright && minOf(w, h) <= MAX_SHORT_SIDE) {
            val img = decode(bytes) ?: return null
            // The original bytes are kept, so the MIME type follows the file name.
            return BacsReader.Shot(bytes, if (isPng) "image/png" else "image/jpeg", img)
        }

        // Scale the short side down to MAX_SHORT_SIDE, never up; the load target is the long side after scaling.
        val scale = minOf(1.0, MAX_SHORT_SIDE.toDouble() / minOf(w, h))
        // Example: a 3000x4000 source gives scale 2000/3000 ≈ 0.667 and target ceil(2666.67) =
        // 2667. A short side already within the cap gives scale 1.0, so the long side is kept.
        val target = kotlin.math.ceil(maxOf(w, h) * scale).toInt()
        val bmp = Images.loadBytes(bytes, target) ?: return null
        return try {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, out)
            // The pixels are copied before the finally block recycles the Bitmap.
            BacsReader.Shot(out.toByteArray(), "image/jpeg", fromBitmap(bmp))
        } finally {
            bmp.recycle()
        }
    }
}
