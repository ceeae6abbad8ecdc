package com.rentania.upspm.ui.tabs

import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import java.io.File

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
    // Load only on a cache miss; a bitmap already peeked is kept.
    if (value == null) value = PhotoThumbnails.load(file, maxSide)
  }
}
