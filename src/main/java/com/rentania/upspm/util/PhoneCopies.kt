/*
 * Copies a visit file into shared storage under a per-visit folder, so it appears in the phone's
 * Pictures or Documents. savePhoto and saveDocument only pick the MIME type, MediaStore collection
 * and relative directory, then hand off to save. From API 29, save inserts a pending MediaStore
 * row, streams the bytes into it, then publishes it; below 29 it copies into the app's external
 * files directory. Any exception becomes false.
 */
package com.rentania.upspm.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.io.File

/**
 * Public copies of visit files: photos -> Pictures/UPS PM, documents ->
 * Documents/UPS PM, all foldered by visit. Pre-Q falls back to
 * app-external storage. Best-effort per file: any failure yields false.
 */
object PhoneCopies {
    /**
     * Characters not allowed in file names become spaces, so "A/B: 3" becomes "A B  3"; a blank
     * report name falls back to the visit id.
     */
    private fun folderFor(v: Visit): String =
        Regex("[\\\\/:*?\"<>|]").replace(VisitJson.reportBaseName(v).ifBlank { v.id }, " ").trim()

    fun savePhoto(ctx: Context, v: Visit, file: File, displayName: String = file.name): Boolean =
        save(
            ctx, file, "image/jpeg",
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            Environment.DIRECTORY_PICTURES + "/UPS PM/" + folderFor(v), displayName
        )

    fun saveDocument(
        ctx: Context, v: Visit, file: File, mime: String, displayName: String = file.name
    ): Boolean = save(
        ctx, file, mime,
        MediaStore.Files.getContentUri(
            if (Build.VERSION.SDK_INT >= 29) MediaStore.VOLUME_EXTERNAL_PRIMARY
            else MediaStore.VOLUME_EXTERNAL
        ),
        Environment.DIRECTORY_DOCUMENTS + "/UPS PM/" + folderFor(v), displayName
    )

    private fun save(
        ctx: Context, file: File, mime: String, collection: Uri, relativeDir: String,
        displayName: String
    ): Boolean = runCatching {
        if (!file.exists()) return false
        if (Build.VERSION.SDK_INT < 29) {
            val dir = File(ctx.getExternalFilesDir(null), relativeDir).apply { mkdirs() }
            file.copyTo(File(dir, displayName), overwrite = true)
            return true
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir)
            // A pending entry stays hidden from other apps until the flag is cleared after the
            // bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(collection, values) ?: return false
        // The copy counts only when an output stream opened; a null stream skips use and yields
        // null, which is false here.
        val copied = runCatching {
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
        }.getOrNull() != null
        if (!copied) {
            // Deleting the pending row keeps an empty entry out of the collection.
            resolver.delete(uri, null, null)
            return false
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        true
    }.getOrDefault(false)
}
