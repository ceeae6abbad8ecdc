package com.rentania.upspm.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.rentania.upspm.core.report.ExifOrientation
import com.rentania.upspm.core.report.PhotoPage
import com.rentania.upspm.core.visit.PhotoEnhance
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.ceil
import kotlin.math.min

/** Bitmap helpers built on [size]: decodes are downsampled, scaled to fit
 *  and turned upright according to the photo's EXIF orientation. */
object Images {
    private val SIDEWAYS = setOf(6, 8, 5, 7) // ExifInterface.ORIENTATION_ROTATE_90/270 (+ transpose/transverse)

    /** Page decoder: upright, downsampled JPEG (quality 80) of the given bytes. */
    val photoPage: PhotoPage.Decoder = PhotoPage.Decoder { bytes, maxSide ->
        val up = loadBytes(bytes, maxSide) ?: return@Decoder null
        val out = ByteArrayOutputStream()
        up.compress(Bitmap.CompressFormat.JPEG, 80, out)
        val decoded = PhotoPage.Decoded(out.toByteArray(), up.width, up.height)
        up.recycle()
        decoded
    }

    data class Size(val width: Int, val height: Int)

    fun size(file: File): Size {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, o)
        return if (SIDEWAYS.contains(orientation(file))) Size(o.outHeight, o.outWidth) else Size(o.outWidth, o.outHeight)
    }

    /** A decoded, displayable copy no larger than [maxSide]. Caller owns the bitmap. */
    fun load(file: File, maxSide: Int): Bitmap? {
        // Zero bounds mean the file did not decode, so this returns null before any division.
        val sz = size(file).takeIf { it.width > 0 && it.height > 0 } ?: return null
        var sample = 1
        // The bound is the same for both sides, so the swapped width and height from size() do not
        // change the sample. For example, 4000x3000 with maxSide 1600 gives sample 2, a 2000x1500
        // decode, then scale 0.8 to 1600x1200.
        while (sz.width / sample > maxSide * 2 || sz.height / sample > maxSide * 2) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null

        // The scale is capped at 1, so small images are never enlarged.
        val scale = min(maxSide.toFloat() / decoded.width, min(maxSide.toFloat() / decoded.height, 1f))
        val m = upright(orientation(file)).apply { preScale(scale, scale) }
        val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        // createBitmap can hand back the source itself when nothing changes; recycling it then
        // would destroy the result.
        if (out !== decoded) decoded.recycle()
        return out
    }

    /**
     * Decodes only the normalized region [l,t]-[r,b] (y-down, in the
     * upright image's space) at orientation-applied resolution scaled to
     * fit outW x outH. null when the region is empty or cannot be decoded.
     * Caller owns the bitmap.
     */
    fun loadRegion(file: File, l: Float, t: Float, r: Float, b: Float, outW: Int, outH: Int): Bitmap? {
        if (outW <= 0 || outH <= 0 || r <= l || b <= t) return null
        val orientation = orientation(file)
        val m = upright(orientation)
        // normalize the transform onto the unit square
        val bounds = RectF(0f, 0f, 1f, 1f)
        // The orientation matrix moves the unit square off the origin (a 90° turn maps it to x in
        // [-1,0]); translating by its new left/top brings it back to [0,1], so the inverse maps
        // upright unit coordinates to raw unit coordinates.
        m.mapRect(bounds)
        m.postTranslate(-bounds.left, -bounds.top)
        val inv = Matrix()
        if (!m.invert(inv)) return null
        // upright unit coordinates -> raw unit coordinates
        val rr = RectF(l, t, r, b)
        inv.mapRect(rr)
        val dec = (if (Build.VERSION.SDK_INT >= 31) BitmapRegionDecoder.newInstance(file.path)
        else BitmapRegionDecoder.newInstance(file.path, false)) ?: return null
        try {
            val fw = dec.width
            val fh = dec.height
            // far edges rounded outward so the region is fully covered
            val rect = Rect(
                (rr.left * fw).toInt().coerceIn(0, fw - 1),
                (rr.top * fh).toInt().coerceIn(0, fh - 1),
                ceil(rr.right * fw).toInt().coerceIn(1, fw),
                ceil(rr.bottom * fh).toInt().coerceIn(1, fh)
            )
            // The clamps can still leave left at or past right when the region lies at an edge.
            if (rect.width() <= 0 || rect.height() <= 0) return null
            // a sideways raw rect runs across the oriented target
            val dirOut = if (orientation in SIDEWAYS) outH to outW else outW to outH
            val (dw, dh) = dirOut
            var sample = 1
            // Doubling stops once a halved rect would fall below the target on either side. For
            // example, a 4000x3000 rect for 500x400 gives sample 4, a 1000x750 chunk, then scale
            // 0.5 to 500x375.
            while (rect.width() / (sample * 2) >= dw && rect.height() / (sample * 2) >= dh) sample *= 2
            val chunk = dec.decodeRegion(rect, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            val scale = min(dw.toFloat() / chunk.width, min(dh.toFloat() / chunk.height, 1f))
            val orientM = upright(orientation).apply { preScale(scale, scale) }
            val out = Bitmap.createBitmap(chunk, 0, 0, chunk.width, chunk.height, orientM, true)
            if (out !== chunk) chunk.recycle()
            return out
        } finally {
            // The decoder is released on every exit, including the null returns.
            dec.recycle()
        }
    }

    /**
     * Missing or unreadable EXIF counts as normal, so the image is not rotated.
     */
    private fun orientation(file: File): Int = runCatching {
        ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    /**
     * Orientations not listed, including normal, yield the identity matrix.
     */
    private fun upright(orientation: Int): Matrix = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { postScale(-1f, 1f); postRotate(270f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { postScale(-1f, 1f); postRotate(90f) }
        }
    }

    /** Orientation-applied, downsampled decode of in-memory bytes.
     *  Null when the bytes are not a decodable image. */
    fun loadBytes(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / sample > maxSide * 2 || bounds.outHeight / sample > maxSide * 2) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        val scale = min(maxSide.toFloat() / decoded.width, min(maxSide.toFloat() / decoded.height, 1f))
        val m = upright(ExifOrientation.of(bytes)).apply { preScale(scale, scale) }
        val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        if (out !== decoded) decoded.recycle()
        return out
    }

    /** All-at-once report copy: JPEG bytes and their pixel size. */
    fun forReport(file: File, maxSide: Int = 1600, quality: Int = 82): Pair<ByteArray, Size>? {
        val bmp = load(file, maxSide) ?: return null
        val out = java.io.ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        val size = Size(bmp.width, bmp.height)
        bmp.recycle()
        return out.toByteArray() to size
    }

    /**
     * Enhanced JPEG copy of [src] at [dst], crash-safe: write .part then
     * atomic rename, so a half-written file never takes dst's place.
     * False when src cannot be read or decoded, or compression fails.
     */
    @Throws(IOException::class)
    fun enhanceTo(src: File, dst: File): Boolean {
        // An unreadable source gives false instead of throwing.
        val bytes = runCatching { src.readBytes() }.getOrNull() ?: return false
        val bmp = loadBytes(bytes, 1600) ?: return false
        val w = bmp.width
        val h = bmp.height
        // Pixels are copied out and the bitmap is freed before enhancing. At 1600x1200 the array
        // is 1.92M ints, about 7.7 MB.
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        bmp.recycle()
        val out = Bitmap.createBitmap(PhotoEnhance.enhance(px, w, h), w, h, Bitmap.Config.ARGB_8888)
        dst.parentFile?.mkdirs()
        // The temporary file sits beside dst, so the rename stays within one directory.
        val tmp = File(dst.parentFile, dst.name + ".part")
        // The result of compress decides success; the output bitmap is recycled even if the write
        // throws.
        val ok = try {
            FileOutputStream(tmp).use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } finally {
            out.recycle()
        }
        // A failed compress leaves a partial .part file, so it is removed.
        if (!ok) {
            tmp.delete()
            return false
        }
        Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        return dst.length() > 0
    }

    /**
     * Cloud-bound bytes: longest edge at most 2048 (quality 92), orientation
     * applied so the model sees what an inspector sees (no EXIF blob goes
     * out). Null when src cannot be read or decoded.
     */
    fun forAi(src: File): ByteArray? {
        val bytes = runCatching { src.readBytes() }.getOrNull() ?: return null
        val bmp = loadBytes(bytes, 2048) ?: return null
        val out = java.io.ByteArrayOutputStream()
        // The bitmap is recycled even if compress throws.
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, out)
        } finally {
            bmp.recycle()
        }
        return out.toByteArray()
    }

    /**
     * Persist a JPEG as-is once its bounds decode. Crash-safe (.part +
     * atomic rename): an interrupted write must not strand a corrupt file.
     */
    @Throws(IOException::class)
    fun writeAiCopy(jpeg: ByteArray, dst: File): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // Only the header is decoded here; the pixel data is never checked.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        dst.parentFile?.mkdirs()
        val tmp = File(dst.parentFile, dst.name + ".part")
        tmp.writeBytes(jpeg)
        java.nio.file.Files.move(
            tmp.toPath(), dst.toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING
        )
        return dst.length() > 0
    }
}
