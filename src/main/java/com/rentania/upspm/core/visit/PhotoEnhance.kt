package com.rentania.upspm.core.visit

import java.io.File
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tanh

/**
 * Classical on-device photo enhancement: grey-world white balance, percentile levels with a
 * brightness gamma, noise-scaled luma smoothing, chroma smoothing, contrast-limited local
 * equalisation, a light unsharp pass and a soft highlight shoulder with a gamut guard.
 *
 * Output is a "…-enhanced.jpg" sibling ([enhancedPath]). The pipeline itself is pure
 * (IntArray in → IntArray out).
 */
object PhotoEnhance {

    /** Longer-side cap for enhanced photos. */
    const val MAX_SIDE = 1600

    /** Photo kinds that get an enhanced copy. */
    val KINDS = setOf(PhotoKind.NAMEPLATE, PhotoKind.BATTERY_CABINET, PhotoKind.ISSUE, PhotoKind.OTHER,
        PhotoKind.UPS_UNIT)

    /** Whether [p] should have an enhanced copy. */
    fun wanted(p: Photo): Boolean =
        p.kind in KINDS && p.printed && p.enhancedFile == null &&
            p.file.startsWith("photos/") && FileStore.validPhotoFile(p.file)

    /** Sibling path of an original: "photos/x.jpg" → "photos/x-enhanced.jpg". */
    fun enhancedPath(p: Photo): String =
        "photos/" + p.file.removePrefix("photos/").substringBeforeLast('.') + "-enhanced.jpg"

    /** Whether [path] is a valid enhanced-photo path. */
    fun isEnhancedPath(path: String?): Boolean =
        path != null && path.startsWith("photos/") && path.endsWith("-enhanced.jpg") &&
            FileStore.validPhotoFile(path)

    /** The file to draw for [p]: a showing AI picture first, then the enhanced copy (unless
     *  the original was chosen via [Photo.useOriginal]), else the original. A candidate file
     *  is only used when it exists and is non-empty. */
    fun printFile(dir: File, p: Photo): File? {
        fun real(path: String?): File? =
            path?.let { FileStore.photoFile(dir, it) }?.takeIf { it.isFile && it.length() > 0 }
        // An AI picture takes precedence over useOriginal and the enhanced copy.
        if (p.showsAi) real(p.aiFile)?.let { return it }
        if (p.enhancedFile != null && p.useOriginal != true && p.kind in KINDS) {
            real(p.enhancedFile)?.let { return it }   // missing or empty sibling → fall through to the original
        }
        return FileStore.photoFile(dir, p.file)
    }

    class Report(val gains: FloatArray, val levelsLow: Float, val levelsHigh: Float,
                 val gamma: Float, val localAmount: Float)

    /** ARGB_8888 in, same-size ARGB_8888 out. */
    fun enhance(argb: IntArray, w: Int, h: Int): IntArray = enhanceWithReport(argb, w, h).first

    fun enhanceWithReport(argb: IntArray, w: Int, h: Int): Pair<IntArray, Report> {
        val n = w * h
        // Only the first n entries of argb are read.
        require(n > 0 && argb.size >= n) { "no pixels" }

        // 1. Grey-world white balance over unclipped, low-saturation pixels; gains capped
        //    per channel.
        val wb = whiteBalance(argb, n)

        // 2. RGB → Y/Cb/Cr (applied AFTER the gains, so Y itself is balanced).
        val y = FloatArray(n)
        val cb = FloatArray(n)
        val cr = FloatArray(n)
        for (i in 0 until n) {
            val c = argb[i]
            // Gains can push a channel above 1; nothing clamps it until to8.
            val r = ((c shr 16) and 0xFF) / 255f * wb[0]
            val g = ((c shr 8) and 0xFF) / 255f * wb[1]
            val b = (c and 0xFF) / 255f * wb[2]
            val yy = 0.299f * r + 0.587f * g + 0.114f * b
            y[i] = yy
            cb[i] = b - yy
            cr[i] = r - yy
        }
        // The balanced luma before levels; step 6 uses it as the shoulder floor and as the
        // denominator of the chroma gain.
        val y0 = y.clone()

        // 3. Percentile levels on luma plus a gamma: dark photos are lifted toward readable
        //    brightness, bright ones eased down.
        val h0 = histogram(y, n)
        // The 0.5th percentile minus a margin, never above 0.10, so at most the darkest tenth of
        // the range is cut off.
        val low = (percentile(h0, n, 0.005f) - 0.08f).coerceIn(0f, 0.10f)
        // Forces high − low ≥ 0.55, so the divisor below is never zero and the stretch is at most
        // about 1.82×.
        val high = min(1f, percentile(h0, n, 0.999f) + 0.08f).coerceAtLeast(max(low + 0.55f, 0.62f))
        var sum = 0.0
        for (i in 0 until n) {
            val v = ((y[i] - low) / (high - low)).coerceIn(0f, 1f)
            y[i] = v
            sum += v
        }
        val mean = (sum / n).toFloat()
        // Gamma only corrects genuinely dark/bright photos; well-lit shots skip it (=1).
        val target = when {
            // Dark means map linearly from 0.44 at mean 0 to 0.36 at mean 0.36; e.g. mean 0.25 →
            // target ≈ 0.384, gamma = ln 0.384 / ln 0.25 ≈ 0.69.
            mean < 0.36f -> 0.36f + (0.36f - mean) / 0.36f * (0.44f - 0.36f)
            mean > 0.62f -> 0.62f
            else -> mean
        }
        // mean^gamma = target. Means at the extremes are skipped because ln(mean) is then 0 or
        // very steep.
        val gamma = if (mean in 0.01f..0.99f && target != mean)
            (ln(target.toDouble()) / ln(mean.toDouble())).toFloat().coerceIn(0.60f, 1.25f)
        else 1f
        if (gamma != 1f) {
            // 1025 entries cover 0..1 inclusive in 1/1024 steps; the lookup truncates rather than
            // interpolates.
            val lut = FloatArray(1025) { i -> (i / 1024f).pow(gamma) }
            for (i in 0 until n) y[i] = lut[(y[i] * 1024f).toInt().coerceIn(0, 1024)]
        }

        // 4. Edge-preserving luma smoothing scaled by the measured noise, then chroma blur.
        val tmp = FloatArray(n)
        val yb = FloatArray(n)
        boxBlur(y, yb, tmp, w, h, 1)
        // Sigma is measured on the radius-1 residual; only then may yb be replaced by the radius-2
        // blur.
        val sigma = noiseSigma(y, yb, n)
        // The pull fades linearly to 0 at range, so steps larger than 3σ (edges) are left alone;
        // e.g. |d| = range/2 moves y by 0.4·d.
        val range = (3f * sigma).coerceIn(0.01f, 0.09f)
        // Noisier photos (σ > 0.02) are smoothed against a radius-2 blur instead.
        if (sigma > 0.02f) boxBlur(y, yb, tmp, w, h, 2)
        for (i in 0 until n) {
            val d = yb[i] - y[i]
            val a = abs(d)
            if (a < range) y[i] += 0.80f * d * (1f - a / range)
        }
        boxBlur(cb, cb, tmp, w, h, 2)
        boxBlur(cr, cr, tmp, w, h, 2)

        // 5. CLAHE; the amount shrinks as the photo's own contrast grows.
        val clahe = (0.40f - (stdDev(y, n) - 0.12f) / 0.12f * 0.34f).coerceIn(0.06f, 0.40f)
        // amount is 0.40 at a std dev of 0.12 or less, falling linearly to 0.06 at 0.24.
        localContrast(y, w, h, clahe)

        // Light unsharp mask: detail above the noise floor is boosted, clamped per pixel.
        boxBlur(y, yb, tmp, w, h, 2)
        // Two radius-2 passes give a smoother, wider (triangular) kernel than one box.
        boxBlur(yb, yb, tmp, w, h, 2)
        // Only differences above the noise floor are sharpened; the per-pixel boost is at most
        // 0.07·0.55 ≈ 0.039.
        val floor = max(0.012f, 2.5f * sigma)
        for (i in 0 until n) {
            val d = y[i] - yb[i]
            if (abs(d) > floor) y[i] += d.coerceIn(-0.07f, 0.07f) * 0.55f
        }

        // 6. Highlight shoulder, then chroma rescaled with the luma gain (capped) and pulled
        //    back toward grey when a channel would leave the gamut, so hue is preserved.
        val out = IntArray(n)
        for (i in 0 until n) {
            val limited = shoulder(y[i].coerceIn(0f, 1f), y0[i])
            // Chroma follows the luma change from the balanced level y0. Near-black pixels keep
            // their chroma, because the ratio would be huge.
            val g = if (y0[i] > 0.02f) (limited / y0[i]).coerceIn(0.6f, 2.2f) else 1f
            var cb2 = cb[i] * g
            var cr2 = cr[i] * g
            var r = limited + cr2
            var b = limited + cb2
            // Green is solved from Y = 0.299R + 0.587G + 0.114B.
            var gr = (limited - 0.299f * r - 0.114f * b) / 0.587f
            val over = max(r, max(gr, b))
            val under = min(r, min(gr, b))
            // Chroma is scaled by one factor k so the highest channel lands on 1 or the lowest on
            // 0; cb and cr shrink together, so their ratio (the hue) is kept.
            val kHi = if (over > 1f && over - limited > 1e-6f) (1f - limited) / (over - limited) else 1f
            val kLo = if (under < 0f && limited - under > 1e-6f) limited / (limited - under) else 1f
            val k = min(kHi, kLo)
            if (k < 1f) {
                cb2 *= k
                cr2 *= k
                r = limited + cr2
                b = limited + cb2
                gr = (limited - 0.299f * r - 0.114f * b) / 0.587f
            }
            // Rounds, and clamps anything the gamut pull left slightly out of range.
            fun to8(v: Float) = (v * 255f + 0.5f).toInt().coerceIn(0, 255)
            // Alpha is copied from the input unchanged.
            out[i] = (argb[i] and 0xFF000000.toInt()) or
                (to8(r) shl 16) or (to8(gr) shl 8) or to8(b)
        }
        return out to Report(wb, low, high, gamma, clahe)
    }

    /** Soft shoulder above 0.9; never below the pre-stretch level [was]. */
    private fun shoulder(v: Float, was: Float): Float {
        // Above 0.9 the value is compressed into (0.9, 1.0): v = 1.0 → tanh(1)·0.1 + 0.9 ≈ 0.976.
        if (v <= 0.9f || v <= was) return v
        val eased = tanh(((v - 0.9f) / 0.1f).toDouble()).toFloat() * 0.1f + 0.9f
        return max(eased, was)
    }

    // ── white balance ────────────────────────────────────────────────────────

    /** Grey-world gains over unclipped (20 ≤ max < 250), least-saturated pixels, scaled by the
     *  size of the cast, capped per channel at 0.80–1.30 and normalised to keep the mean luma.
     *  1.0s when too few pixels can be measured or the cast is negligible. */
    private fun whiteBalance(argb: IntArray, n: Int): FloatArray {
        // Saturation histogram over the measurable pixels.
        val nb = 64
        val satHist = IntArray(nb)
        var satCount = 0
        for (i in 0 until n) {
            val c = argb[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val mx = max(r, max(g, b))
            val mn = min(r, min(g, b))
            if (mx < 250 && mx >= 20) {
                // mx is at least 20 here, so the division is safe, and mx − mn ≤ mx keeps the bin
                // in 0..63; e.g. (200,100,100) → 100·63/200 = 31.
                satHist[(mx - mn) * (nb - 1) / mx]++
                satCount++
            }
        }
        // Neutral gains when under 2% of pixels are measurable; satCount == 0 covers n < 50, where
        // n/50 is 0. Otherwise at least one pixel passes the cut below, so nMeas is never 0.
        if (satCount < n / 50 || satCount == 0) return floatArrayOf(1f, 1f, 1f)
        var acc = 0
        var satCut = nb - 1
        for (s in 0 until nb) {
            acc += satHist[s]
            if (acc * 5 >= satCount) { satCut = s; break } // 20th-percentile saturation
        }
        // Mean colour over the measured pixels only.
        var sr = 0.0
        var sg = 0.0
        var sb = 0.0
        var nMeas = 0
        for (i in 0 until n) {
            val c = argb[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val mx = max(r, max(g, b))
            val mn = min(r, min(g, b))
            if (mx >= 250 || mx < 20) continue
            if ((mx - mn) * (nb - 1) / mx > satCut) continue
            sr += r; sg += g; sb += b; nMeas++
        }
        sr /= nMeas; sg /= nMeas; sb /= nMeas
        val gray = (sr + sg + sb) / 3.0
        val gains = doubleArrayOf(gray / sr, gray / sg, gray / sb)
        var cast = abs(gains[0] - 1.0)
        for (k in 1..gains.lastIndex) cast = max(cast, abs(gains[k] - 1.0))
        if (cast < 0.04) return floatArrayOf(1f, 1f, 1f) // dead band
        val strength = ((cast - 0.04) / 0.10).coerceIn(0.0, 1.0) * 0.8
        for (k in 0..2) gains[k] = (1.0 + (gains[k] - 1.0) * strength).coerceIn(0.80, 1.30)
        // Keep the mean luma: divide by the luma change the gains would cause.
        val dot = 0.299 * sr * gains[0] + 0.587 * sg * gains[1] + 0.114 * sb * gains[2]
        // The rescale runs after the 0.80–1.30 clamp, so a final gain can sit slightly outside
        // that range.
        if (dot > 0) { val k = (sr * 0.299 + sg * 0.587 + sb * 0.114) / dot
            for (i in 0..2) gains[i] *= k }
        return floatArrayOf(gains[0].toFloat(), gains[1].toFloat(), gains[2].toFloat())
    }

    // ── spatial denoise helpers ──────────────────────────────────────────────

    /** Noise estimate: median absolute residual against [smooth] (1000 bins up to 0.25),
     *  turned into a sigma via the MAD factor 0.6745 with a ×1.06 correction. */
    private fun noiseSigma(y: FloatArray, smooth: FloatArray, n: Int): Float {
        val nb = 1000
        val hi = 0.25f
        val hist = IntArray(nb)
        for (i in 0 until n) hist[(abs(y[i] - smooth[i]) / hi * nb).toInt().coerceIn(0, nb - 1)]++
        var acc = 0
        for (b in 0 until nb) {
            acc += hist[b]
            // Uses the bin centre; e.g. median bin 10 → 10.5/1000·0.25/0.6745·1.06 ≈ 0.0041.
            if (acc * 2 >= n) return (b + 0.5f) / nb * hi / 0.6745f * 1.06f
        }
        // Reached only if the halfway count is never met; it returns the same value as bin 0.
        return 0.5f / nb * hi / 0.6745f * 1.06f
    }

    private fun histogram(y: FloatArray, n: Int): IntArray {
        val h = IntArray(256)
        for (i in 0 until n) h[(y[i] * 255f + 0.5f).toInt().coerceIn(0, 255)]++
        return h
    }

    /** Smallest 8-bit level whose cumulative count exceeds q·n. */
    private fun percentile(hist: IntArray, n: Int, q: Float): Float {
        // The comparison is strictly greater, so q = 0 returns the first occupied level.
        val k = (n * q).toLong()
        var acc = 0L
        for (b in 0..255) {
            acc += hist[b].toLong()
            if (acc > k) return b / 255f
        }
        return 1f
    }

    private fun stdDev(y: FloatArray, n: Int): Float {
        var s = 0.0
        var s2 = 0.0
        for (i in 0 until n) {
            s += y[i]
            s2 += y[i] * y[i]
        }
        val m = s / n
        // Float rounding can make s2/n − m² slightly negative; clamping to 0 avoids a NaN root.
        return kotlin.math.sqrt(max(0.0, s2 / n - m * m)).toFloat()
    }

    /** Contrast-limited adaptive equalisation: clipping keeps flat areas from being stretched
     *  into noise, bilinear tile blending avoids seams. */
    private fun localContrast(y: FloatArray, w: Int, h: Int, amount: Float) {
        if (amount <= 0f) return
        // At most 8 tiles per axis and about 32 px per tile; a side under 64 px gets a single
        // tile.
        val tx = min(8, max(1, w / 32))
        val ty = min(8, max(1, h / 32))
        val bins = 256
        val luts = Array(tx * ty) { FloatArray(bins) }
        val hist = IntArray(bins)
        for (jy in 0 until ty) for (ix in 0 until tx) {
            val x0 = ix * w / tx
            val x1 = (ix + 1) * w / tx
            val y0 = jy * h / ty
            val y1 = (jy + 1) * h / ty
            hist.fill(0)
            for (yy in y0 until y1) {
                val row = yy * w
                for (xx in x0 until x1) hist[(y[row + xx] * 255f + 0.5f).toInt().coerceIn(0, bins - 1)]++
            }
            val count = (x1 - x0) * (y1 - y0)
            // e.g. a 200×150 tile has 30000 pixels, so clip = 292.
            val clip = max(1, (2.5f * count / bins).toInt()) // CLAHE ~2.5× the mean bin height
            var excess = 0
            for (b in 0 until bins) if (hist[b] > clip) { excess += hist[b] - clip; hist[b] = clip }
            // Clipped counts are spread evenly, with the remainder going to the lowest bins, so
            // the total stays at count and the last LUT entry is exactly 1.
            val add = excess / bins
            val rem = excess % bins
            val lut = luts[jy * tx + ix]
            var acc = 0
            for (b in 0 until bins) {
                acc += hist[b] + add + (if (b < rem) 1 else 0)
                lut[b] = acc.toFloat() / count
            }
        }
        // Per-pixel bilinear blend of the four surrounding tile LUTs, mixed with the
        // original level by `amount`. Tile indices and weights per column are computed once.
        val px0 = IntArray(w); val px1 = IntArray(w); val wx = FloatArray(w)
        for (xx in 0 until w) {
            // Maps a pixel to tile-centre coordinates; pixels outside the outer centres clamp to
            // the edge tile with weight 0, so there is no extrapolation.
            val txf = ((xx + 0.5f) * tx / w - 0.5f).coerceIn(0f, (tx - 1).toFloat())
            px0[xx] = txf.toInt(); px1[xx] = min(px0[xx] + 1, tx - 1); wx[xx] = txf - px0[xx]
        }
        for (yy in 0 until h) {
            val tyf = ((yy + 0.5f) * ty / h - 0.5f).coerceIn(0f, (ty - 1).toFloat())
            val jA = tyf.toInt()
            val jB = min(jA + 1, ty - 1)
            val wyy = tyf - jA
            val row = yy * w
            for (xx in 0 until w) {
                val ixA = px0[xx]
                val ixB = px1[xx]
                val wxx = wx[xx]
                val idx = row + xx
                val b = (y[idx] * 255f + 0.5f).toInt().coerceIn(0, bins - 1)
                val top = luts[jA * tx + ixA][b] * (1 - wxx) + luts[jA * tx + ixB][b] * wxx
                val bot = luts[jB * tx + ixA][b] * (1 - wxx) + luts[jB * tx + ixB][b] * wxx
                val v = y[idx]
                y[idx] = v + ((top * (1 - wyy) + bot * wyy) - v) * amount
            }
        }
    }

    /** Separable box blur of radius [r], reading [src] and writing [dst] (may be the same
     *  array); [tmp] is n-sized scratch. Running sums, edges clamped. */
    private fun boxBlur(src: FloatArray, dst: FloatArray, tmp: FloatArray, w: Int, h: Int, r: Int) {
        if (r <= 0) {
            if (src !== dst) System.arraycopy(src, 0, dst, 0, w * h)
            return
        }
        val d = 2 * r + 1
        // Horizontal pass: running sum along each row (edge replicated by the clamp).
        for (yy in 0 until h) {
            val row = yy * w
            var sum = 0f
            // Initial window for x = 0; the left side replicates the first pixel.
            for (k in -r..r) sum += src[k.coerceIn(0, w - 1) + row]
            for (xx in 0 until w) {
                tmp[row + xx] = sum / d
                // Slides the window: add the entering pixel, drop the leaving one; the clamps
                // repeat edge pixels.
                sum += src[min(xx + r + 1, w - 1) + row] - src[max(xx - r, 0) + row]
            }
        }
        // Vertical pass: the same sliding window over rows, adding/subtracting whole rows.
        val acc = FloatArray(w)
        for (k in -r..r) {
            val row = k.coerceIn(0, h - 1) * w
            for (xx in 0 until w) acc[xx] += tmp[row + xx]
        }
        val inv = 1f / d
        for (yy in 0 until h) {
            val row = yy * w
            // dst is written only from tmp, and src was fully consumed in the horizontal pass, so
            // src === dst is allowed.
            for (xx in 0 until w) dst[row + xx] = acc[xx] * inv
            val addRow = min(yy + r + 1, h - 1) * w
            val subRow = max(yy - r, 0) * w
            for (xx in 0 until w) acc[xx] += tmp[addRow + xx] - tmp[subRow + xx]
        }
    }
}
