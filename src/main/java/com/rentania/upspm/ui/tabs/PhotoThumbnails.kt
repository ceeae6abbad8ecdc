package com.rentania.upspm.ui.tabs

import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.rentania.upspm.util.Images

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decoded photo thumbnails, kept by path and size so that lists scroll without decoding again. */
internal object PhotoThumbnails {
  private val cache = android.util.LruCache<String, Bitmap>(96)

  private fun key(file: File, maxSide: Int) = "${file.path}@$maxSide"

  /** The cached thumbnail, or null when it has not been loaded yet. */
  fun peek(file: File, maxSide: Int): Bitmap? = cache.get(key(file, maxSide))

  /** Decodes the thumbnail off the main thread and keeps it; null when the file does not decode. */
  suspend fun load(file: File, maxSide: Int): Bitmap? =
    withContext(Dispatchers.IO) { Images.load(file, maxSide) }?.also { cache.put(key(file, maxSide), it) }
}

/**
 * Thumbnail for [file], taken from [PhotoThumbnails]' cache or loaded through it.
 * Stays null while there is no file, and is re-keyed by path and size.
 */
@Composable
internal fun rememberPhotoThumbnail(
  file: File?,
  maxSide: Int,
): androidx.compose.runtime.State<android.graphics.Bitmap?> = if (file == null) {
  // With no file, a remembered null state, so callers still get a State.
  remember { mutableStateOf<android.graphics.Bitmap?>(null) }
} else {
  produceState<android.graphics.Bitmap?>(
    // Already cached: draw it in the first composition pass, with no async hop.
    initialValue = PhotoThumbnails.peek(file, maxSide),
    key1 = file.path,
    key2 = maxSide,
  ) {
    // A new path (an enhanced or AI copy) shows its own bitmap: the cached one, else loaded.
    value = PhotoThumbnails.peek(file, maxSide) ?: PhotoThumbnails.load(file, maxSide)
  }
}
