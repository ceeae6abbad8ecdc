package com.rentania.upspm.ui

import androidx.compose.ui.geometry.Rect

// A region on page `page`: `rect` sized w x h px, taken from the `src` crop.
data class SharpRegion(val page: Int, val rect: Rect, val src: Rect, val w: Int, val h: Int)
