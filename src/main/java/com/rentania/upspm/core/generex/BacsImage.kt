package com.rentania.upspm.core.generex

import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Bitmap work the way GenerEx needs it: PNG encoding, crops, the lines printed on the table, and stitching
 * screen-height captures of the values table into one table.
 *
 * Stitching:
 *  - two captures are compared only on rows that are printed in full in both and not covered by anything;
 *  - the join offset is the one where the two images agree best pixel for pixel over those rows, and a join
 *    that does not agree closely enough is reported;
 *  - anything covering the table in a capture is reported.
 *
 * The stitched table is printed from the phone's own pixels; nothing in this file parses or interprets a value.
 */
object BacsImage {

    /** Largest mean per-channel difference, in grey levels, accepted as "the same pixels" across a join. */
    const val SAME_PIXELS = 14.0

    private const val WHITE = -1

    // ---------------------------------------------------------------------
    // Basic edits
    // ---------------------------------------------------------------------

    fun crop(img: ArgbImage, rect: PxRect): ArgbImage {
        val r = rect.clampTo(img.width, img.height)
        require(!r.isEmpty) { "empty crop" }
        val out = IntArray(r.width * r.height)
        for (y in 0 until r.height) {
            System.arraycopy(img.pixels, (r.top + y) * img.width + r.left, out, y * r.width, r.width)
        }
        return ArgbImage(r.width, r.height, out)
    }

    /** Scale by [factor] with bilinear filtering. */
    fun scale(img: ArgbImage, factor: Double): ArgbImage {
        val w = (img.width * factor).roundToInt().coerceAtLeast(1)
        val h = (img.height * factor).roundToInt().coerceAtLeast(1)
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val sy = ((y + 0.5) / factor - 0.5).coerceIn(0.0, img.height - 1.0)
            val y0 = floor(sy).toInt()
            val y1 = min(y0 + 1, img.height - 1)
            val fy = sy - y0
            for (x in 0 until w) {
                val sx = ((x + 0.5) / factor - 0.5).coerceIn(0.0, img.width - 1.0)
                val x0 = floor(sx).toInt()
                val x1 = min(x0 + 1, img.width - 1)
                val fx = sx - x0

                val a = img.get(x0, y0); val b = img.get(x1, y0)
                val c = img.get(x0, y1); val d = img.get(x1, y1)
                var p = 0
                val shifts = intArrayOf(0, 8, 16, 24)
                for (i in 0 until 4) {
                    val shift = shifts[i]
                    val va = ((a ushr shift) and 0xFF)
                    val vb = ((b ushr shift) and 0xFF)
                    val vc = ((c ushr shift) and 0xFF)
                    val vd = ((d ushr shift) and 0xFF)
                    val v = (va * (1 - fx) + vb * fx) * (1 - fy) + (vc * (1 - fx) + vd * fx) * fy
                    p = p or (v.roundToInt().coerceIn(0, 255) shl shift)
                }
                out[y * w + x] = p
            }
        }
        return ArgbImage(w, h, out)
    }

    /** Place two or more images side by side on white. */
    fun sideBySide(images: List<ArgbImage>, gap: Int = 16): ArgbImage {
        require(images.isNotEmpty())
        if (images.size == 1) return images[0]
        val w = images.sumOf { it.width } + gap * (images.size - 1)
        val h = images.maxOf { it.height }
        val out = IntArray(w * h) { WHITE }
        var x0 = 0
        for (im in images) {
            for (y in 0 until im.height) {
                System.arraycopy(im.pixels, y * im.width, out, y * w + x0, im.width)
            }
            x0 += im.width + gap
        }
        return ArgbImage(w, h, out)
    }

    // ---------------------------------------------------------------------
    // Table structure
    // ---------------------------------------------------------------------

    /** Rec.601 luminance, 0..255. */
    fun lum(p: Int): Int {
        val r = (p shr 16) and 0xFF
        val g = (p shr 8) and 0xFF
        val b = p and 0xFF
        return (r * 299 + g * 587 + b * 114) / 1000
    }

    private fun isGreen(p: Int): Boolean {
        val r = (p shr 16) and 0xFF
        val g = (p shr 8) and 0xFF
        val b = p and 0xFF
        return g > 110 && g > r + 40 && g > b + 40
    }

    /**
     * The green header band inside [near0]: the first run of consecutive rows whose longest green run covers
     * at least 40% of the area's width, or null when there is none.
     */
    fun greenBar(img: ArgbImage, near0: PxRect): PxRect? {
        val near = near0.clampTo(img.width, img.height)
        if (near.isEmpty) return null
        var top = -1; var bottom = -1; var left = Int.MAX_VALUE; var right = -1
        for (y in near.top until near.bottom) {
            var best = 0; var bestL = 0; var run = 0
            for (x in near.left until near.right) {
                if (isGreen(img.get(x, y))) {
                    run++
                    if (run > best) { best = run; bestL = x - run + 1 }
                } else {
                    run = 0
                }
            }
            if (best >= near.width * 0.40) {
                if (top < 0) top = y
                bottom = y + 1
                left = min(left, bestL)
                right = max(right, bestL + best)
            } else if (top >= 0) {
                break
            }
        }
        return if (top < 0) null else PxRect(left, top, right, bottom)
    }

    /**
     * Rows holding a horizontal line across at least [minFraction] of the area.
     *
     * A pixel counts when the pixels two rows above and two rows below are BOTH darker (or both lighter) by at
     * least four grey levels. Runs of adjacent rows are collapsed to their first row.
     */
    fun horizontalLines(img: ArgbImage, rect: PxRect, minFraction: Double = 0.80): List<Int> {
        val r = rect.clampTo(img.width, img.height)
        val hits = mutableListOf<Int>()
        for (y in max(r.top, 2) until min(r.bottom, img.height - 2)) {
            var n = 0
            for (x in r.left until r.right) {
                val l = lum(img.get(x, y))
                val up = l - lum(img.get(x, y - 2))
                val dn = l - lum(img.get(x, y + 2))
                if ((up <= -4 && dn <= -4) || (up >= 4 && dn >= 4)) n++
            }
            if (r.width > 0 && n >= r.width * minFraction) hits += y
        }
        return collapse(hits)
    }

    /** Vertical counterpart of [horizontalLines], same evidence rule. */
    fun verticalLines(img: ArgbImage, rect: PxRect, minFraction: Double = 0.80): List<Int> {
        val r = rect.clampTo(img.width, img.height)
        val hits = mutableListOf<Int>()
        for (x in max(r.left, 2) until min(r.right, img.width - 2)) {
            var n = 0
            for (y in r.top until r.bottom) {
                val l = lum(img.get(x, y))
                val lt = l - lum(img.get(x - 2, y))
                val rt = l - lum(img.get(x + 2, y))
                if ((lt <= -4 && rt <= -4) || (lt >= 4 && rt >= 4)) n++
            }
            if (r.height > 0 && n >= r.height * minFraction) hits += x
        }
        return collapse(hits)
    }

    private fun collapse(v: List<Int>) = v.filterIndexed { i, y -> i == 0 || v[i - 1] != y - 1 }

    fun tightenGrid(img: ArgbImage, rough: PxRect, rowPitch: Int): PxRect {
        val p = rowPitch.coerceAtLeast(6)
        val bar = greenBar(
            img,
            PxRect(rough.left - rough.width / 8, rough.top - p, rough.right + rough.width / 8, rough.top + p * 3),
        )
        val l = bar?.left ?: rough.left
        val r = bar?.right ?: rough.right
        val t = bar?.top ?: rough.top
        val lines = horizontalLines(img, PxRect(l + 2, rough.bottom - p, r - 2, minOf(rough.bottom + p, img.height)), 0.85)
        val b = lines.lastOrNull()?.plus(1) ?: rough.bottom
        return PxRect(l - 1, t - 1, r + 1, b + 1).clampTo(img.width, img.height)
    }

    /**
     * The ruled table around [rough].
     *
     * Row boundaries are read in the centre of the table (a tenth of its width is left out on each side); the
     * top and bottom are then extended over neighbouring bands that are thin, ruled at both sides, or filled.
     * The side edges are read over the middle of the table's height.
     */
    fun tightenTable(img: ArgbImage, rough: PxRect, pitch: Int): PxRect {
        val p = pitch.coerceAtLeast(4)
        val inset = rough.width / 10

        fun isRule(y0: Int, y1: Int): Boolean {
            if (y1 <= y0) return false
            if (y1 - y0 <= 2) return true
            if (y1 - y0 > p * 2) return false
            if (verticalLines(img, PxRect(rough.left, y0, rough.right, y1), 0.9).size >= 2) return true
            return isFilled(img, rough, inset, y0, y1)
        }

        val lines = boundaries(
            img,
            PxRect(rough.left + inset, rough.top - p * 4, rough.right - inset, rough.bottom + p * 4),
            true,
        )
        var top = rough.top
        lines.filter { abs(it - rough.top) <= p / 2 }.minOrNull()?.let { top = it }
        while (true) {
            val up = lines.filter { it < top }.maxOrNull() ?: break
            if (isRule(up, top)) top = up else break
        }
        var bottom = rough.bottom
        lines.filter { abs(it - rough.bottom) <= p / 2 }.maxOrNull()?.let { bottom = it }
        while (true) {
            val dn = lines.filter { it > bottom }.minOrNull() ?: break
            if (isRule(bottom + 1, dn)) bottom = dn else break
        }

        val mid = PxRect(rough.left, top + (bottom - top) / 10, rough.right, bottom - (bottom - top) / 10)
        val l = sideEdge(p, mid, img, rough.left) ?: rough.left
        val r = (sideEdge(p, mid, img, rough.right)?.plus(1)) ?: rough.right
        return PxRect(l - 1, top - 1, r + 1, bottom + 2).clampTo(img.width, img.height)
    }

    /** True when the band between two rules is tinted against the page background left of the table. */
    private fun isFilled(img: ArgbImage, rough: PxRect, inset: Int, y0: Int, y1: Int): Boolean {
        val y = ((y0 + y1) / 2).coerceIn(0, img.height - 1)
        val page = lum(img.get((rough.left - 4).coerceIn(0, img.width - 1), y))
        val fillCount = mutableListOf<Int>()
        var x = rough.left + inset
        while (x < rough.right - inset) {
            fillCount += lum(img.get(x.coerceIn(0, img.width - 1), y))
            x += 3
        }
        val sorted = fillCount.sorted()
        return sorted.isNotEmpty() && abs(sorted[sorted.size / 2] - page) >= 40
    }

    private fun nearest(p: Int, v: List<Int>, at: Int) =
        v.filter { abs(it - at) <= p }.minByOrNull { abs(it - at) }

    private fun sideEdge(p: Int, mid: PxRect, img: ArgbImage, at: Int): Int? {
        val band = PxRect(at - p, mid.top, at + p, mid.bottom)
        return nearest(p, verticalLines(img, band, 0.7), at) ?: nearest(p, boundaries(img, band, false), at)
    }

    /**
     * The rows (or columns) that delimit table cells: printed lines, plus places where the shade changes by at
     * least ten grey levels across at least 70% of the area.
     */
    internal fun boundaries(img: ArgbImage, rect: PxRect, rowsOf: Boolean): List<Int> {
        val r = rect.clampTo(img.width, img.height)
        if (r.isEmpty) return emptyList()
        val lines = if (rowsOf) horizontalLines(img, r, 0.7) else verticalLines(img, r, 0.7)
        val steps = mutableListOf<Int>()
        if (rowsOf) {
            for (y in max(r.top, 1) until r.bottom) {
                var n = 0
                for (x in r.left until r.right) {
                    if (abs(lum(img.get(x, y)) - lum(img.get(x, y - 1))) >= 10) n++
                }
                if (n >= r.width * 0.7) steps += y
            }
        } else {
            for (x in max(r.left, 1) until r.right) {
                var n = 0
                for (y in r.top until r.bottom) {
                    if (abs(lum(img.get(x, y)) - lum(img.get(x - 1, y))) >= 10) n++
                }
                if (n >= r.height * 0.7) steps += x
            }
        }
        return (lines + steps).distinct().sorted()
    }

    // ---------------------------------------------------------------------
    // Stitching
    // ---------------------------------------------------------------------

    /**
     * One screen-height capture, already read: the image, the table rectangle inside it, and where each row
     * sits.
     */
    class Piece(
        val shot: Int,
        val image: ArgbImage,
        val grid: PxRect,
        val rows: Map<Int, IntRange>,
        /** Rows that are fully visible. */
        val complete: Set<Int>,
        /** Regions covering part of the table. */
        val covered: List<PxRect> = emptyList(),
    )

    /** How two pieces were joined. */
    data class Seam(
        val fromShot: Int,
        val toShot: Int,
        /** Overlap row used, and the whole-image pixel offsets found from it. */
        val atRow: Int,
        val dy: Int,
        val dx: Int,
        val meanDiff: Double,
        val verified: Boolean,
    )

    class Stitched(
        val image: ArgbImage,
        val seams: List<Seam>,
        val problems: List<String>,
    )

    /**
     * Join the pieces top to bottom. The two captures are aligned pixel for pixel over the rows printed in full
     * in both; a join without such rows, or whose best alignment still differs by more than [SAME_PIXELS], is
     * made anyway and reported in the problems.
     */
    fun stitch(pieces0: List<Piece>): Stitched {
        class Band(val p: Piece, val left: Int, val y0: Int, val y1: Int)

        require(pieces0.isNotEmpty())
        val problems = mutableListOf<String>()
        val ordered = pieces0.sortedBy { it.complete.minOrNull() ?: Int.MAX_VALUE }
        val width = ordered[0].grid.width

        // The part of each piece that goes into the joined table.
        val bands = mutableListOf<Band>()
        val seams = mutableListOf<Seam>()
        var cur = ordered[0]
        var curLeft = cur.grid.left
        var startY = cur.grid.top
        var shownTo = cur.complete.maxOrNull() ?: 0

        for (next in ordered.drop(1)) {
            val nextMax = next.complete.maxOrNull() ?: 0
            if (nextMax <= shownTo) continue // redraw of rows already taken - contributes nothing

            val common = cur.complete.intersect(next.complete).filter { stitchClean(cur, it) && stitchClean(next, it) }
                .filter { cur.rows[it]!!.first >= startY }
                .sorted()
            if (common.isEmpty()) {
                problems += "Screenshots ${cur.shot + 1} and ${next.shot + 1} share no whole row, so they are joined without a check; take them with a few rows of overlap."
                bands += Band(cur, curLeft, startY, cur.grid.bottom)
                cur = next; curLeft = next.grid.left; startY = next.grid.top; shownTo = nextMax
                continue
            }

            // Row pitch from the rows' own heights, then the vertical offset from the overlap itself.
            val pitch = common.mapNotNull { y -> cur.rows[y]?.let { it.last - it.first + 1 } }.sorted()
                .let { it[it.size / 2] }.coerceAtLeast(4)
            // Screen-to-screen shift: the median over the common rows of the difference of their centres.
            val d0 = common.map { y -> cur.rows.getValue(y).center() - next.rows.getValue(y).center() }.sorted().let { it[it.size / 2] }.roundToInt()
            val bandY0 = cur.rows.getValue(common.first()).first
            val bandY1 = cur.rows.getValue(common.last()).last + 1
            val alignArea = PxRect(curLeft + 2, bandY0, curLeft + width - 2, bandY1)

            val (dy, dx, diff) = align(cur.image, next.image, alignArea, d0, dySpan = max(6, pitch / 2), dxSpan = 3)
            val verified = diff <= SAME_PIXELS
            if (!verified) {
                problems += "Rows %d to %d do not match pixel for pixel between screenshots %d and %d (difference %.0f); check the joined table."
                    .format(Locale.US, common.first(), common.last(), cur.shot + 1, next.shot + 1, diff)
            }

            // Cut at the printed line nearest the top of the middle common row.
            val m = common[common.size / 2]
            val guess = cur.rows.getValue(m).first
            val lines = horizontalLines(cur.image, PxRect(curLeft + 2, guess - pitch / 3, curLeft + width - 2, guess + pitch / 3 + 1), 0.7)
            val seamY = lines.minByOrNull { abs(it - guess) } ?: guess

            bands += Band(cur, curLeft, startY, seamY)
            seams += Seam(cur.shot, next.shot, atRow = m, dy = dy, dx = dx, meanDiff = diff, verified = verified)
            startY = seamY - dy                 // next piece's row y sits at seamY when it is taken whole
            curLeft -= dx                       // next piece is shifted by dx relative to these bands
            cur = next
            shownTo = nextMax
        }
        bands += Band(cur, curLeft, startY, cur.grid.bottom)

        // Something fixed covering part of the table would silently drop content.
        for (band in bands) {
            if (band.p.covered.any { it.intersects(PxRect(band.left, band.y0, band.left + width, band.y1)) }) {
                problems += "Something covers the values table in screenshot ${band.p.shot + 1} (the phone's screenshot toolbar?); take it again once it is gone."
            }
        }

        val h = bands.sumOf { (it.y1 - it.y0).coerceAtLeast(0) }
        val out = IntArray(width * max(h, 1)) { WHITE }
        var oy = 0
        for (b in bands) {
            for (y in b.y0 until b.y1) {
                if (y in 0 until b.p.image.height) {
                    for (x in 0 until width) {
                        val sx = b.left + x
                        if (sx in 0 until b.p.image.width) out[oy * width + x] = b.p.image.get(sx, y)
                    }
                }
                oy++
            }
        }
        return Stitched(ArgbImage(width, max(h, 1), out), seams, problems)
    }

    /** A row can be part of the joined picture only if no floating control covers any of it. */
    private fun stitchClean(p: Piece, y: Int): Boolean {
        val r = p.rows[y] ?: return false
        return p.covered.none { it.intersects(PxRect(p.grid.left, r.first, p.grid.right, r.last + 1)) }
    }

    private fun IntRange.center() = (first + last) / 2.0

    /**
     * Best (dy, dx) placing [b] against [a] inside [region], minimising the mean per-channel difference.
     * Only offsets whose overlap covers more than a third of the sampled region are considered, so a
     * degenerate "everything matches" result cannot win.
     */
    internal fun align(a: ArgbImage, b: ArgbImage, region: PxRect, dy0: Int, dySpan: Int, dxSpan: Int): Triple<Int, Int, Double> {
        var best = Triple(dy0, 0, Double.MAX_VALUE)
        val step = if (region.width * region.height > 200_000) 2 else 1
        for (dy in (dy0 - dySpan)..(dy0 + dySpan)) {
            for (dx in -dxSpan..dxSpan) {
                var sum = 0L; var n = 0
                var y = region.top
                while (y < region.bottom) {
                    val by = y - dy
                    if (y in 0 until a.height && by in 0 until b.height) {
                        var x = region.left
                        while (x < region.right) {
                            val bx = x - dx
                            if (x in 0 until a.width && bx in 0 until b.width) {
                                val p = a.get(x, y); val q = b.get(bx, by)
                                sum += (abs(((p shr 16) and 0xFF) - ((q shr 16) and 0xFF)) +
                                    abs(((p shr 8) and 0xFF) - ((q shr 8) and 0xFF)) +
                                    abs((p and 0xFF) - (q and 0xFF))).toLong()
                                n += 3
                            }
                            x += step
                        }
                    }
                    y += step
                }
                if (n > region.width * region.height / (step * step)) {
                    val d = sum.toDouble() / n
                    if (d < best.third) best = Triple(dy, dx, d)
                }
            }
        }
        return best
    }

    // ---------------------------------------------------------------------
    // PNG encoding
    // ---------------------------------------------------------------------

    fun png(img: ArgbImage): ByteArray {
        val raw = ByteArray((img.width * 4 + 1) * img.height)
        var i = 0
        for (y in 0 until img.height) {
            raw[i++] = 0 // filter: none
            for (x in 0 until img.width) {
                val p = img.get(x, y)
                raw[i++] = (p shr 16).toByte()
                raw[i++] = (p shr 8).toByte()
                raw[i++] = p.toByte()
                raw[i++] = (p ushr 24).toByte()
            }
        }
        val def = Deflater(6)
        def.setInput(raw); def.finish()
        val z = java.io.ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!def.finished()) z.write(buf, 0, def.deflate(buf))
        def.end()

        val out = java.io.ByteArrayOutputStream()
        out.write(byteArrayOf())
        fun chunk(type: String, data: ByteArray) {
            out.write(int32(data.size))
            val t = type.toByteArray(Charsets.US_ASCII)
            out.write(t); out.write(data)
            val crc = CRC32(); crc.update(t); crc.update(data)
            out.write(int32(crc.value.toInt()))
        }
        chunk("", int32(img.width) + int32(img.height) + byteArrayOf())
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    fun pngSize(bytes: ByteArray): Pair<Int, Int>? {
        if (bytes.size < 24 || bytes[1] != 'P'.code.toByte() || bytes[2] != 'N'.code.toByte()) return null
        fun at(o: Int) = ((bytes[o].toInt() and 0xFF) shl 24) or ((bytes[o + 1].toInt() and 0xFF) shl 16) or
            ((bytes[o + 2].toInt() and 0xFF) shl 8) or (bytes[o + 3].toInt() and 0xFF)
        return at(16) to at(20)
    }

    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
}
