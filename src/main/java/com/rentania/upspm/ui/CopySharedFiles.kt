package com.rentania.upspm.ui

import android.content.ContentResolver
import android.net.Uri

import java.io.File
import java.util.UUID

import kotlin.io.copyTo
import kotlin.io.use
import kotlin.text.take

/**
 * Copy files shared into the app into its shared directory, each under a
 * fresh random name. A copy that fails or comes out empty is deleted and
 * left out of the result.
 */
internal suspend fun copySharedFiles(
    model: AppViewModel,
    uris: List<Uri>,
    resolver: ContentResolver,
): List<File> {
    // Create the directory before any target is written.
    model.sharedDir.mkdirs()
    return uris.mapNotNull { uri ->
        val target = File(model.sharedDir, "s${UUID.randomUUID().toString().take(8)}.jpg")
        runCatching {
            // A null stream from the resolver counts as a failure, so the empty target is deleted
            // too.
            resolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { out -> input.copyTo(out) }
            } ?: return@runCatching null
        }.getOrNull() ?: run { target.delete(); return@mapNotNull null }
        // A copy of zero bytes still returns a count, so empty files are caught here.
        if (target.length() <= 0L) { target.delete(); return@mapNotNull null }
        target
    }
}
