package com.rentania.upspm.ui

import androidx.compose.ui.geometry.Rect
import kotlin.math.roundToInt

/**
 * Column layout for the page view: one page per row, full width (minus gutter), at each page's own
 * aspect ratio. Pages stack top-to-bottom with a gutter above, between and below them.
 */
class PageColumn(aspects: List<Float>, viewW: Int, val gutter: Int) {
    val count = aspects.size
    val pageW = (viewW - 2 * gutter).coerceAtLeast(1)
    val heights = aspects.map { (pageW * it).roundToInt().coerceAtLeast(1) }
    val tops = buildList {
        var y = gutter
        for (h in heights) {
            add(y)
            y += h + gutter
        }
    }
    val height = gutter + heights.sumOf { it + gutter }

    /** Width to render page bitmaps at: the page width, capped at 2200 px. */
    val bitmapW: Int get() = pageW.coerceIn(1, 2200)

    fun rect(i: Int) = Rect(gutter.toFloat(), tops[i].toFloat(), (gutter + pageW).toFloat(), (tops[i] + heights[i]).toFloat())

    /** Pages whose rectangle overlaps the vertical band [top, bottom]. */
    fun pagesIn(top: Float, bottom: Float): IntRange {
        val first = (0 until count).firstOrNull { tops[it] + heights[it] > top } ?: return IntRange.EMPTY
        val last = (0 until count).lastOrNull { tops[it] < bottom } ?: return IntRange.EMPTY
        return if (last < first) IntRange.EMPTY else first..last
    }

    /** Page occupying most of the band; 0 when no page overlaps it. */
    fun mostVisible(top: Float, bottom: Float): Int =
        pagesIn(top, bottom).maxByOrNull { i -> minOf((tops[i] + heights[i]).toFloat(), bottom) - maxOf(tops[i].toFloat(), top) } ?: 0
}
