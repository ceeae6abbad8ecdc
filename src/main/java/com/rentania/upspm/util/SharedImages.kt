package com.rentania.upspm.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileInputStream

/** Картинки, присланные системным «Поделиться».
 *
 *  Две тонкости:
 *   1. Фильтр по типу: шарят ещё текст/ссылки/файлы, а нужна картинка.
 *   2. Проверка файла по содержимому (сигнатура в начале), а не по имени.
 */
object SharedImages {

    /** URI картинок из интента SEND / SEND_MULTIPLE; пустой список, если тип не подходит. */
    fun uris(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()
        val type = intent.type.orEmpty()
        if (type.isNotBlank() && !type.startsWith("image/") &&
            type != "application/octet-stream" && type != "*/*") return emptyList()
        return when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(stream(intent))
            Intent.ACTION_SEND_MULTIPLE -> streams(intent)
            else -> emptyList()
        }.distinct()   // убираем повторы
    }

    private fun stream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else intent.getParcelableExtra(Intent.EXTRA_STREAM)

    private fun streams(intent: Intent): List<Uri> {
        val list: ArrayList<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        // Null entries are dropped, and a missing extra gives an empty list.
        return list?.filterNotNull() ?: emptyList()
    }

    /** Байты — картинка? Проверка сигнатуры JPEG/PNG/WebP/HEIF/GIF/BMP.
     *  Вход — начало файла (12 байт хватает). */
    fun looksLikeImage(h: ByteArray): Boolean {
        // Past the end of the array this returns -1. A short header then simply fails to match and
        // never throws.
        fun at(i: Int) = if (i < h.size) h[i].toInt() and 0xff else -1
        fun ascii(i: Int, s: String) = s.indices.all { at(i + it) == s[it].code }
        return when {
            at(0) == 0xff && at(1) == 0xd8 -> true                       // JPEG
            at(0) == 0x89 && ascii(1, "PNG") -> true                     // PNG
            ascii(0, "RIFF") && ascii(8, "WEBP") -> true                 // WebP
            // This tests only the box name at offset 4, not the brand that follows it.
            ascii(4, "ftyp") -> true                                     // HEIF/AVIF
            ascii(0, "GIF8") -> true                                     // GIF
            // Only two bytes are checked, so this branch is the loosest match.
            ascii(0, "BM") -> true                                       // BMP
            else -> false
        }
    }

    /** Файл — картинка? Проверяем СОДЕРЖИМОЕ, не имя; любая ошибка чтения — false. */
    fun looksLikeImage(f: File): Boolean = runCatching {
        ByteArray(12).let { buf ->
            val n = FileInputStream(f).use { it.read(buf) }
            // -1 becomes an empty array, which matches no signature.
            looksLikeImage(buf.copyOf(maxOf(n, 0)))
        }
    }.getOrDefault(false)
}
