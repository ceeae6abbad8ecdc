package com.rentania.upspm.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap

/** An image and the rect it is drawn into. */
internal class Tile(val image: ImageBitmap, val rect: Rect)
