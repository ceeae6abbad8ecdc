/*
 * Serves pages already held as bitmaps through PageSource: page hands back the held bitmap
 * whatever width is asked for, and region scales a normalized crop of it into a new w by h bitmap.
 */
package com.rentania.upspm.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Rect
import kotlin.math.roundToInt

/** Pages already held in memory. */
class BitmapPages(private val pages: List<Bitmap>) : PageSource {
    override val pageCount: Int get() = pages.size
    /**
     * Height over width for each page, e.g. a 1000 by 1414 page gives 1.414.
     */
    override val aspects: List<Float> = pages.map { it.height.toFloat() / it.width }
    override suspend fun page(index: Int, width: Int): Bitmap? = pages.getOrNull(index)
    // Crop out of the cached page. src is normalized to the page.
    override suspend fun region(index: Int, src: Rect, w: Int, h: Int): Bitmap? {
        val p = pages.getOrNull(index) ?: return null
        // Normalized src times the page's pixel size: a left of 0.5 on a 1000-wide page becomes
        // pixel 500.
        val from = android.graphics.Rect(
            (src.left * p.width).roundToInt(), (src.top * p.height).roundToInt(),
            (src.right * p.width).roundToInt(), (src.bottom * p.height).roundToInt(),
        )
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(p, from, android.graphics.Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }
    /**
     * Nothing is released here; the held bitmaps are not recycled.
     */
    override fun close() {}
}
