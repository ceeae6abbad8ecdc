package com.rentania.upspm.ui.tabs

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap

/**
 * One photo's painted tile: the image it drew and where it sat on screen.
 */
private class PhotoTile(
  val image: ImageBitmap,
  val rect: Rect,
)
