package com.rentania.upspm.core.generex

/** A pixel rectangle: [left] and [top] inside, [right] and [bottom] just outside. */
data class PxRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    val isEmpty: Boolean get() = width <= 0 || height <= 0

    /** Cut to an image of [w] x [h]. */
    fun clampTo(w: Int, h: Int) =
        PxRect(left.coerceIn(0, w), top.coerceIn(0, h), right.coerceIn(0, w), bottom.coerceIn(0, h))

    /** Grown by [dx] on each side and [dy] above and below. */
    fun expand(dx: Int, dy: Int) = PxRect(left - dx, top - dy, right + dx, bottom + dy)

    /** True when the two share at least one pixel. */
    fun intersects(o: PxRect) = left < o.right && o.left < right && top < o.bottom && o.top < bottom
}
