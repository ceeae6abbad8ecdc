package com.rentania.upspm.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * One pinch/pan zoom viewport.
 *
 * An affine view transform: screen = zoom × content + pan. Zoom anchors under the pivot, pan clamps
 * so the content never leaves the viewport.
 *
 * The viewport is held GUARDED:
 *  • [scale] can never leave 1..maxScale, and
 *  • [x]/[y] are ALWAYS clamped to keep [content] filling the view once it is larger than the view
 *    (edge-pinned); when it is smaller it rests at its start ([centerSmall] false) or is centered
 *    ([centerSmall] true).
 * Callers don't clamp anything themselves; only [panBy] reports the clamped reaction.
 */
@Stable
class ZoomViewport(val maxScale: Float = 4f, private val centerSmall: Boolean = false) {
    var viewW by mutableFloatStateOf(0f); private set
    var viewH by mutableFloatStateOf(0f); private set
    /** The drawable region in content px. Drives the clamp and the zoom bounds. */
    var content: Rect by mutableStateOf(Rect.Zero); private set
    val contentH: Float get() = content.height
    var scale by mutableFloatStateOf(1f); private set
    var x by mutableFloatStateOf(0f); private set
    var y by mutableFloatStateOf(0f); private set
    /** A finger is driving the view. */
    var touching by mutableStateOf(false)
    /** A fling is carrying the view after release. */
    var gliding by mutableStateOf(false)
    /** Either a finger or a fling is moving the view. */
    val moving get() = touching || gliding

    /** Content spanning the full view width, [columnH] tall. */
    fun setSize(w: Float, h: Float, columnH: Float) {
        setContent(w, h, Rect(0f, 0f, w, columnH))
    }
    /** Explicit content rect. */
    fun setContent(w: Float, h: Float, c: Rect) {
        // Nothing changed, so the clamp and the state writes are skipped.
        if (w == viewW && h == viewH && c == content) return
        viewW = w; viewH = h; content = c
        // Re-clamps at the current scale, so a resize never leaves a gap at an edge.
        x = clampX(x, scale); y = clampY(y, scale)   // keep the frame filled as it / the content resizes
    }

    /** One clamp for both axes: keep the content edge-pinned, or center it when the viewport is the smaller. */
    private fun clamp(v: Float, s: Float, view: Float, start: Float, size: Float): Float {
        // Content at least as large as the view pans within its edges; smaller content is centered
        // when centerSmall is set, otherwise pinned at its start.
        if (size * s >= view) return v.coerceIn(view - (start + size) * s, -start * s)
        // Smaller content is centered or pinned at its start: view 100, size 60, scale 1 gives x =
        // 20 when centered, else 0.
        return if (centerSmall) (view - size * s) / 2f - start * s else -start * s
    }
    private fun clampX(v: Float, s: Float) = clamp(v, s, viewW, content.left, content.width)
    private fun clampY(v: Float, s: Float) = clamp(v, s, viewH, content.top, content.height)

    /** Pan by a drag delta; returns the CLAMPED delta actually applied. */
    fun panBy(dx: Float, dy: Float): Offset {
        val nx = clampX(x + dx, scale); val ny = clampY(y + dy, scale)
        // Zero on an axis pinned at an edge; any shortfall from (dx, dy) is what the clamp
        // absorbed.
        val applied = Offset(nx - x, ny - y)
        x = nx; y = ny
        return applied
    }

    /** Pinch: multiply the scale, anchored under the pivot; clamp at [1, maxScale] and re-clamp x/y. */
    fun zoomBy(factor: Float, cx: Float, cy: Float) = zoomTo(scale * factor, cx, cy)

    /** Set the scale directly, anchored under the pivot, clamped to [1, maxScale]; re-clamps x/y so
     *  the content never leaves the frame. */
    fun zoomTo(target: Float, cx: Float, cy: Float) {
        val s = target.coerceIn(1f, maxScale)
        // The ratio to the old scale must be taken before scale is overwritten.
        val k = s / scale
        // Keeps the content point under the pivot fixed: that point is (cx - x) / scale, before
        // and after the zoom.
        x = clampX(cx - (cx - x) * k, s)
        y = clampY(cy - (cy - y) * k, s)
        scale = s
    }

    /** Back to fit — scale 1 and origin; the clamp then positions it for the current size. */
    fun reset() {
        scale = 1f
        x = clampX(0f, 1f)
        y = clampY(0f, 1f)
    }

    /** The visible window in CONTENT px, left unclamped. */
    fun visible(): Rect {
        val s = scale
        // Inverse of the transform; scale is never below 1, so the division is safe. Example: x =
        // -100, scale 2, viewW 400 gives left 50, right 250.
        return Rect(-x / s, -y / s, (viewW - x) / s, (viewH - y) / s)
    }
}
