package com.rentania.upspm.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect

/** Document rendering backend: renders pages to bitmaps for the viewer. */
interface PageSource {
    val pageCount: Int

    /** aspect ratio of each page */
    val aspects: List<Float>

    /** Render the whole [index]th page at [width] px width. */
    suspend fun page(index: Int, width: Int): Bitmap?

    /** Render the [src] region of page [index] into a [w]×[h] bitmap. */
    suspend fun region(index: Int, src: Rect, w: Int, h: Int): Bitmap?

    fun close()
}
