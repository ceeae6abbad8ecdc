package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/** A box normalised 0..1 to the picture: x0,y0 top left, x1,y1 bottom right. */
@Serializable
data class NormBox(val x0: Double, val y0: Double, val x1: Double, val y1: Double) {
    /** The box in pixels of a [w] x [h] picture. */
    fun toPx(w: Int, h: Int) = PxRect((x0 * w).toInt(), (y0 * h).toInt(), (x1 * w).toInt(), (y1 * h).toInt())
}
