package com.rentania.upspm.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Copies demo photo assets to files. Each asset is decoded and re-encoded as JPEG
 * once, and the bytes are cached for later copies; an asset that doesn't decode
 * as a bitmap is copied as-is.
 */
internal object DemoPhotos {
    private val encoded = ConcurrentHashMap<String, ByteArray>()

    fun copy(context: Context, asset: String, file: File) {
        file.parentFile?.mkdirs()
        // Concurrent first copies may each encode the asset; the first bytes stored are kept.
        val bytes = encoded.getOrPut(asset) {
            val bitmap = context.assets.open(asset).use { BitmapFactory.decodeStream(it) }
            // Decoding consumed the first stream, so the asset is reopened to read its raw bytes.
            if (bitmap == null) return@getOrPut context.assets.open(asset).use { it.readBytes() }
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                .toByteArray()
        }
        file.writeBytes(bytes)
    }
}
