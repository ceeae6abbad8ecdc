/*
 * Wraps a row-major pixel array whose size must equal width times height.
 */
package com.rentania.upspm.core.generex

class ArgbImage(
    val width: Int,
    val height: Int,
    val pixels: IntArray,
) {
    init {
        require(width > 0 && height > 0 && pixels.size == width * height) {
            "bad image size ${width}x$height"
        }
    }

    /**
     * Pixel (1, 2) in a 4-wide image reads index 9.
     */
    fun get(x: Int, y: Int): Int = pixels[y * width + x]

    val bounds: PxRect get() = PxRect(0, 0, width, height)
}
