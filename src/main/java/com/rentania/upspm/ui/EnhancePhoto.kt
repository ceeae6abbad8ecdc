package com.rentania.upspm.ui

import android.util.Log
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.util.Images
import java.io.File

/** Writes [photo]'s enhanced copy to [name] unless a non-empty one is already there.
 *  Returns null when the source photo is missing or empty, false when [name] does not resolve,
 *  otherwise whether the enhanced file exists afterwards. Any failure while enhancing counts as
 *  not enhanced. */
internal suspend fun enhancePhoto(dir: File, photo: Photo, name: String): Boolean? {
    val src = FileStore.photoFile(dir, photo.file)?.takeIf { it.isFile && it.length() > 0 } ?: return null
    val out = FileStore.photoFile(dir, name) ?: return false
    val t0 = System.nanoTime()
    // An existing non-empty output is reused without enhancing again; runCatching turns any
    // enhancement exception into false.
    val made = (out.isFile && out.length() > 0) || runCatching { Images.enhanceTo(src, out) }.getOrDefault(false)
    // Integer division truncates, e.g. 2,700,000 ns logs as 2 ms.
    Log.i(
        "PhotoEnhance",
        "${photo.id}: ${if (made) "enhanced" else "not enhanced"} in ${(System.nanoTime() - t0) / 1_000_000} ms",
    )
    return made
}
