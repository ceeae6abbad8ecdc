package com.rentania.upspm.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.FileNotFoundException

/** Распознавание QR на фото из файла (а не с камеры): декод с ограничением размера,
 *  затем каскад масштабов (полный → ×1/2 → …), на каждом — [HybridBinarizer] + TRY_HARDER
 *  на обычном и инвертированном кадре (для светлого-по-тёмному). */
object QrImage {

    /**
     * Returns null if the URI cannot be opened, the image cannot be decoded, or no QR code is
     * found at any scale.
     */
    fun decode(context: Context, uri: Uri): String? {
        // 1) пределы размера — без полного декода в память.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val input = try {
            context.contentResolver.openInputStream(uri) ?: return null
        } catch (_: FileNotFoundException) {
            return null
        } catch (_: SecurityException) {
            return null
        }
        input.use { BitmapFactory.decodeStream(it, null, bounds) }

        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Halves until the long edge fits. For example, 4032 px needs sample 4, giving 1008 px,
        // because 4032/2 = 2016 is still above 2000. If the bounds read fails, the size is -1 and
        // sample stays 1.
        while (longEdge / sample > 2000) sample *= 2  // длинная сторона ≤2000px

        // 2) декод с inSampleSize.
        val base = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            })
        } ?: return null

        // 3) каскад: полный декод → ×1/2 → … Останавливаемся на первом распознанном коде
        //    или когда картинка стала меньше 300px.
        var current: Bitmap = base
        // At most four attempts: full size, then ×1/2, ×1/4 and ×1/8.
        repeat(4) {
            read(current)?.let { return@decode it }
            // The size is checked before scaling, so an image already under 300 px is tried once
            // and never shrunk further.
            if (maxOf(current.width, current.height) < 300) return@decode null
            current = Bitmap.createScaledBitmap(current, current.width / 2, current.height / 2, true)
        }
        return null
    }

    /** Пробуем на обычном и инвертированном кадре, только QR, с TRY_HARDER. */
    private fun read(bmp: Bitmap): String? {
        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val src = RGBLuminanceSource(w, h, pixels)
        val hints = mapOf(DecodeHintType.TRY_HARDER to true,
                          DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
        // The second pass uses an inverted copy, which catches light-on-dark codes.
        for (sc in listOf(src, src.invert())) {
            // NotFoundException means no code was found in this frame, so the loop moves on to the
            // next one.
            try { return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(sc)), hints).text } catch (_: NotFoundException) {}
        }
        return null
    }
}
