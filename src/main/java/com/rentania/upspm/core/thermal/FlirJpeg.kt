/*
 * Pulls camera identity, capture time, radiometric settings and derived temperatures out of FLIR
 * radiometric JPEGs. segments walks the JPEG markers up to the scan, collecting the FLIR APP1
 * chunks and the first Exif APP1. readOrThrow joins the chunks into one FFF buffer, chooses its
 * byte order and finds the camera-info and raw-image records through the record directory.
 * Constants turns camera-info fields into a conversion from raw counts to °C, which is applied to
 * the raw minimum, maximum and center pixel. Raw frames are either packed 16-bit samples or a
 * 16-bit grey PNG decoded by Png16, and the public entry points turn any exception into false or
 * null.
 */
package com.rentania.upspm.core.thermal

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.zip.Inflater
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Reads thermal metadata from FLIR radiometric JPEGs.
 *
 * The FFF payload is carried in APP1 "FLIR" segments. Each segment holds a sequence byte, and
 * the segment payloads are joined in sequence order before the FFF structures are interpreted.
 * Derived temperatures outside a plausible range are returned as null.
 */
object FlirJpeg {
    data class Info(
        val make: String,
        val model: String,
        /** Capture timestamp from the camera record, ISO-8601 without zone. */
        val takenAt: String = "",
        /** Per-image radiometric parameters recorded by the camera. */
        val emissivity: Double? = null,
        val reflectedC: Double? = null,
        val atmosphericC: Double? = null,
        val distanceM: Double? = null,
        /** Hottest, coldest and image-center object temperatures in °C. */
        val maxC: Double? = null,
        val minC: Double? = null,
        val spotC: Double? = null,
        val width: Int = 0,
        val height: Int = 0,
        /** Raw frame is stored as a 16-bit PNG rather than packed uint16. */
        val pngRaw: Boolean = false,
    ) {
        /**
         * Display name, for example: blank model and blank make give "FLIR"; model "ABC" gives
         * "FLIR ABC"; a model already containing "flir" in any case is used unchanged.
         */
        val camera: String
            get() = if (model.isBlank()) make.ifBlank { "FLIR" } else if (model.contains("flir", true)) model else "FLIR $model"
    }

    /**
     * Each FLIR chunk is kept as (sequence byte, payload after the 8-byte chunk header); exif is
     * the TIFF data after the 6-byte Exif header, or null.
     */
    private class Segments(val flir: List<Pair<Int, ByteArray>>, val exif: ByteArray?)

    /**
     * True when at least one FLIR APP1 chunk is found before the scan; malformed input gives false
     * rather than an exception.
     */
    fun isFlir(bytes: ByteArray): Boolean = try {
        segments(bytes).flir.isNotEmpty()
    } catch (_: Throwable) {
        false
    }

    /**
     * Null when there is no FLIR chunk or parsing throws; an Info holding only make and model when
     * the FFF data is missing or unusable.
     */
    fun read(bytes: ByteArray): Info? = try {
        readOrThrow(bytes)
    } catch (_: Throwable) {
        null
    }

    // ---- container: JPEG segments ------------------------------------

    private fun segments(b: ByteArray): Segments {
        // Input that does not start with the JPEG start-of-image marker yields no segments at all.
        if (b.size < 4 || b[0].u() != 0xFF || b[1].u() != 0xD8) return Segments(emptyList(), null)
        val flir = mutableListOf<Pair<Int, ByteArray>>()
        var exif: ByteArray? = null
        var i = 2
        while (i + 4 <= b.size && b[i].u() == 0xFF) {
            val marker = b[i + 1].u()
            // A repeated 0xFF is fill before a marker, so the scan moves one byte and reads the
            // marker again.
            if (marker == 0xFF) { i++; continue }
            // These markers carry no length field, so only the two marker bytes are skipped.
            if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) { i += 2; continue }
            // The scan stops at end of image or start of scan.
            if (marker == 0xD9 || marker == 0xDA) break
            // The big-endian length counts its own two bytes but not the marker: for FF E1 00 10
            // at i, the payload is i+4 until i+18.
            val len = ((b[i + 2].u() shl 8) or b[i + 3].u())
            // A truncated or impossible length ends the walk, keeping whatever segments were
            // already collected.
            if (len < 2 || i + 2 + len > b.size) break
            val start = i + 4
            val end = i + 2 + len
            if (marker == 0xE1) {
                if (end - start > 8 && b[start] == 0x46.toByte() && b[start + 1] == 0x4C.toByte() &&
                    b[start + 2] == 0x49.toByte() && b[start + 3] == 0x52.toByte() && b[start + 4] == 0.toByte()
                ) {
                    // Byte 6 of the chunk is the sequence number used later for ordering; the
                    // payload starts at byte 8.
                    flir.add(b[start + 6].u() to b.copyOfRange(start + 8, end))
                } else if (exif == null && end - start > 6 && String(b, start, 4, Charsets.ISO_8859_1) == "Exif") {
                    exif = b.copyOfRange(start + 6, end)
                }
            }
            i = end
        }
        return Segments(flir, exif)
    }

    // ---- FFF container ------------------------------------------------

    private fun readOrThrow(bytes: ByteArray): Info? {
        val seg = segments(bytes)
        if (seg.flir.isEmpty()) return null
        val out = ByteArrayOutputStream()
        // sortedBy is stable, so chunks sharing a sequence byte stay in file order.
        seg.flir.sortedBy { it.first }.forEach { out.write(it.second) }
        val fff = out.toByteArray()
        // A broken Exif block only loses make and model; it does not stop the FFF parse.
        val exif = seg.exif?.let { try { exifMakeModel(it) } catch (_: Throwable) { null } }
        val make = exif?.first?.takeIf { it.isNotBlank() } ?: "FLIR"
        val fallback = Info(make, exif?.second ?: "")
        // An FFF buffer under 64 bytes or without the FFF signature leaves just the Exif identity.
        if (fff.size < 64 || String(fff, 0, 3, Charsets.ISO_8859_1) != "FFF") return fallback

        // The header value at offset 20 decides the byte order; the record directory holds
        // 32-byte entries with absolute offsets into the FFF data.
        val swapProbe = ByteBuffer.wrap(fff).order(ByteOrder.BIG_ENDIAN).getInt(20)
        // Example: header bytes 00 00 00 64 read big-endian give 100, so the file is treated as
        // big-endian; any value outside 100..199 selects little-endian.
        val fileOrder = if (swapProbe in 100..199) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
        val h = ByteBuffer.wrap(fff).order(fileOrder)
        val dirAt = h.getInt(24)
        val count = h.getInt(28)
        // The Long product keeps a large count from overflowing the bounds check.
        if (dirAt < 0 || count !in 1..1000 || dirAt + count * 32L > fff.size) return fallback

        var camera: ByteBuffer? = null
        var raw: ByteBuffer? = null
        for (k in 0 until count) {
            // Each entry holds the record type at byte 0, the absolute offset at 12 and the length
            // at 16.
            val e = dirAt + k * 32
            val type = h.getShort(e).toInt() and 0xFFFF
            val off = h.getInt(e + 12)
            val len = h.getInt(e + 16)
            // Entries pointing outside the buffer are skipped instead of failing the whole read.
            if (off < 0 || len <= 0 || off.toLong() + len > fff.size) continue
            // slice makes the record start at index 0, so later fixed offsets are record-relative.
            val rec = ByteBuffer.wrap(fff, off, len).slice()
            when (type) {
                // raw image record
                1 -> if (raw == null) raw = ordered(rec)
                // camera info record
                32 -> if (camera == null) camera = ordered(rec)
            }
        }
        // Without a camera-info record, no radiometric data can be derived and only the identity
        // is returned.
        val cam = camera ?: return fallback
        // The camera record's model string wins when it holds any letter or digit; otherwise the
        // Exif model, otherwise empty.
        val model = listOf(str(cam, 212, 32), fallback.model).firstNotNullOfOrNull { m ->
            m.takeIf { it.any(Char::isLetterOrDigit) }
        } ?: ""

        val k = Constants.of(cam)
        val taken = takenAt(cam)

        // Min and max over all raw values, spot at the center pixel.
        var maxC: Double? = null; var minC: Double? = null; var spotC: Double? = null
        var w = 0; var hgt = 0; var png = false
        raw?.let { r ->
            val img = rawImage(r)
            if (img != null) {
                w = img.width; hgt = img.height; png = img.png
                if (k != null) {
                    var lo = Int.MAX_VALUE; var hi = Int.MIN_VALUE
                    for (v in img.values) { if (v < lo) lo = v; if (v > hi) hi = v }
                    maxC = k.celsius(hi.toDouble())
                    minC = k.celsius(lo.toDouble())
                    // Row-major center: width 4, height 3 gives 3/2*4 + 4/2 = 6, row 1 column 2.
                    val center = img.height / 2 * img.width + img.width / 2
                    spotC = k.celsius(img.values[center].toDouble())
                }
            }
        }
        return Info(
            make = make,
            model = model,
            takenAt = taken,
            emissivity = k?.emissivity,
            reflectedC = k?.reflectedC,
            atmosphericC = k?.atmosphericC,
            distanceM = k?.distance,
            maxC = maxC,
            minC = minC,
            spotC = spotC,
            width = w,
            height = hgt,
            pngRaw = png,
        )
    }

    // ---- records -------------------------------------------------------

    private fun ordered(rec: ByteBuffer): ByteBuffer {
        // A record whose first 16-bit word reads 2 in little-endian (bytes 02 00) is treated as
        // little-endian; anything else as big-endian.
        val le = rec.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        return if (le.getShort(0).toInt() and 0xFFFF == 2) le else rec.duplicate().order(ByteOrder.BIG_ENDIAN)
    }

    private fun str(b: ByteBuffer, at: Int, len: Int): String {
        // Strings lying past the record end read as empty; otherwise text stops at the first NUL
        // and is trimmed.
        if (at + len > b.limit()) return ""
        val a = ByteArray(len) { b.get(at + it) }
        val nul = a.indexOf(0)
        return String(a, 0, if (nul < 0) len else nul, Charsets.ISO_8859_1).trim()
    }

    /** Reads a finite float, or returns null when out of range or for IEEE infinity/NaN payloads. */
    private fun ByteBuffer.f(at: Int): Double? = if (at + 4 > limit()) null else getFloat(at).toDouble().takeIf { it.isFinite() }

    private fun takenAt(cam: ByteBuffer): String {
        // Seconds since the epoch at 900, zone offset in minutes at 908.
        if (910 > cam.limit()) return ""
        // The seconds field is read as unsigned 32-bit, so large values do not go negative.
        val sec = cam.getInt(900).toLong() and 0xFFFFFFFFL
        val tz = cam.getShort(908).toInt()
        // Timestamps under the fixed lower bound or offsets beyond ±840 minutes count as absent.
        if (sec < 1_104_537_600L || tz !in -840..840) return ""
        // The offset is subtracted as minutes: tz 60 moves the time back 3600 seconds before
        // formatting as a zone-less ISO string.
        return LocalDateTime.ofEpochSecond(sec - tz * 60L, 0, ZoneOffset.UTC).toString()
    }

    private class RawImage(val width: Int, val height: Int, val values: IntArray, val png: Boolean)

    private fun rawImage(r: ByteBuffer): RawImage? {
        /**
         * The frame sits after a 32-byte header holding width at byte 2 and height at byte 4.
         */
        if (r.limit() < 40) return null
        val w = r.getShort(2).toInt() and 0xFFFF
        val h = r.getShort(4).toInt() and 0xFFFF
        if (w !in 1..4096 || h !in 1..4096) return null
        val pixels = ByteArray(r.limit() - 32) { r.get(32 + it) }
        /**
         * A frame beginning with the PNG signature is decoded as an image and its dimensions must
         * match the header.
         */
        if (pixels.size >= 8 && pixels[0].u() == 0x89 && pixels[1] == 0x50.toByte() &&
            pixels[2] == 0x4E.toByte() && pixels[3] == 0x47.toByte()
        ) {
            val png = Png16.decode(pixels)
            if (png == null || png.width != w || png.height != h) return null
            // Each decoded PNG sample has its two bytes swapped, so 0x1234 becomes 0x3412.
            return RawImage(w, h, IntArray(png.values.size) { i ->
                val px = png.values[i]
                ((px and 0xFF) shl 8) or (px ushr 8)
            }, true)
        }
        /**
         * Packed frames are read in the record's own byte order; trailing bytes beyond w*h samples
         * are ignored.
         */
        if (pixels.size < w * h * 2) return null
        val bb = ByteBuffer.wrap(pixels).order(r.order())
        return RawImage(w, h, IntArray(w * h) { bb.getShort(it * 2).toInt() and 0xFFFF }, false)
    }

    private fun exifMakeModel(t: ByteArray): Pair<String, String> {
        val order = when (String(t, 0, 2, Charsets.ISO_8859_1)) {
            "II" -> ByteOrder.LITTLE_ENDIAN
            "MM" -> ByteOrder.BIG_ENDIAN
            else -> return "" to ""
        }
        val b = ByteBuffer.wrap(t).order(order)
        val ifd = b.getInt(4)
        // The first IFD offset must lie past the 8-byte TIFF header and leave room for its entry
        // count.
        if (ifd < 8 || ifd + 2 > t.size) return "" to ""
        val n = b.getShort(ifd).toInt() and 0xFFFF
        var make = ""; var model = ""
        for (k in 0 until n) {
            val e = ifd + 2 + k * 12
            if (e + 12 > t.size) break
            val tag = b.getShort(e).toInt() and 0xFFFF
            val type = b.getShort(e + 2).toInt() and 0xFFFF
            val cnt = b.getInt(e + 4)
            // Only ASCII entries for the Make and Model tags, up to 256 bytes, are read.
            if (type != 2 || (tag != 0x010F && tag != 0x0110) || cnt !in 1..256) continue
            // Values of four bytes or fewer are stored inline in the entry; longer ones are at the
            // stored offset.
            val at = if (cnt <= 4) e + 8 else b.getInt(e + 8)
            if (at < 0 || at + cnt > t.size) continue
            val s = String(t, at, cnt, Charsets.ISO_8859_1).substringBefore('\u0000').trim()
            // If a tag repeats, the later entry wins.
            if (tag == 0x010F) make = s else model = s
        }
        return make to model
    }

    private fun Byte.u() = toInt() and 0xFF

    // ---- radiometrics ----------------------------------------------------

    class Constants(
        val emissivity: Double,
        val distance: Double,
        val reflectedC: Double,
        val atmosphericC: Double,
        val windowC: Double,
        val windowTransmission: Double,
        val humidity: Double,
        val r1: Double,
        val r2: Double,
        val b: Double,
        val f: Double,
        val o: Double,
        val alpha1: Double,
        val alpha2: Double,
        val beta1: Double,
        val beta2: Double,
        val x: Double,
    ) {
        /**
         * Removes atmosphere, window and reflected contributions from the raw value, then turns
         * the object signal into °C.
         */
        fun celsius(raw: Double): Double? {
            val e = emissivity
            val irt = windowTransmission
            val reflectedM = 1.0 - e
            val windowM = 1.0 - irt
            val windowR = 0.0

            // Water vapour content from relative humidity and air temperature.
            val h2o = humidity * exp(1.5587 + 0.06939 * atmosphericC - 0.00027816 * atmosphericC * atmosphericC +
                0.00000068455 * atmosphericC * atmosphericC * atmosphericC)
            // Path-length term taken from the square root of half the distance.
            val atmAtDistance = sqrt(distance / 2.0)
            val tau = x * exp(-atmAtDistance * (alpha1 + beta1 * sqrt(h2o))) +
                (1.0 - x) * exp(-atmAtDistance * (alpha2 + beta2 * sqrt(h2o)))

            val refl1 = rawOf(reflectedC)
            val atm1 = rawOf(atmosphericC)
            val window = rawOf(windowC)
            val refl2 = refl1
            val atm2 = atm1
            val radObj = raw / e / tau / irt / tau -
                atm1 * ((1.0 - tau) / e / tau) -
                atm2 * ((1.0 - tau) / e / tau / irt / tau) -
                window * (windowM / e / tau / irt) -
                refl2 * (windowR / e / tau / irt / tau) -
                refl1 * (reflectedM / e)
            // Exact inverse of rawOf, so rawOf(20.0) fed through this line gives 20.0.
            val t = b / ln(r1 / (r2 * (radObj + o)) + f) - 273.15
            // Non-finite or implausible results are treated as absent.
            return t.takeIf { it.isFinite() && it > -100.0 && it < 3000.0 }
        }

        /**
         * Raw signal that an object at c °C would produce with these calibration values.
         */
        private fun rawOf(c: Double): Double = r1 / (r2 * (exp(b / (c + 273.15)) - f)) - o

        /** Inverse of [celsius]: raw signal for an object at [c] °C. */
        fun rawFor(c: Double): Double {
            val e = emissivity; val irt = windowTransmission
            val h2o = humidity * exp(1.5587 + 0.06939 * atmosphericC - 0.00027816 * atmosphericC * atmosphericC +
                0.00000068455 * atmosphericC * atmosphericC * atmosphericC)
            val s = sqrt(distance / 2.0)
            val tau = x * exp(-s * (alpha1 + beta1 * sqrt(h2o))) +
                (1.0 - x) * exp(-s * (alpha2 + beta2 * sqrt(h2o)))
            val refl1 = rawOf(reflectedC); val atm1 = rawOf(atmosphericC); val window = rawOf(windowC)
            val contrib = atm1 * ((1.0 - tau) / e / tau) +
                atm1 * ((1.0 - tau) / e / tau / irt / tau) +
                window * ((1.0 - irt) / e / tau / irt) +
                refl1 * ((1.0 - e) / e)
            // Adds back the same surroundings terms that celsius subtracts, then applies the same
            // transmission factors.
            return (rawOf(c) + contrib) * e * tau * irt * tau
        }

        companion object {
            /**
             * Returns null when the record ends before byte 780 or the r1, B or F calibration
             * floats are missing or r1 or B are not positive.
             */
            fun of(cam: ByteBuffer): Constants? {
                val r1 = cam.f(88); val bb = cam.f(92); val ff = cam.f(96)
                if (780 > cam.limit()) return null
                val o = cam.getInt(776).toDouble()
                // A missing or non-positive r2 falls back to 1.0, which leaves the raw conversion
                // unscaled.
                val r2 = cam.f(780)?.takeIf { it > 0.0 } ?: 1.0
                if (r1 == null || bb == null || ff == null || r1 <= 0.0 || bb <= 0.0) return null
                // Temperature fields are Kelvin: 293.15 becomes 20.0 °C; zero, negative, 2000 or
                // more, or unreadable values also give 20.0.
                fun kAt(at: Int): Double = cam.f(at)?.takeIf { it > 0.0 && it < 2000.0 }?.minus(273.15) ?: 20.0
                return Constants(
                    emissivity = cam.f(32)?.takeIf { it > 0.0 && it <= 1.0 } ?: 1.0,
                    distance = cam.f(36)?.takeIf { it >= 0.0 && it < 10000.0 } ?: 1.0,
                    reflectedC = kAt(40),
                    atmosphericC = kAt(44),
                    windowC = kAt(48),
                    windowTransmission = cam.f(52)?.takeIf { it > 0.0 && it <= 1.0 } ?: 1.0,
                    humidity = cam.f(60)?.let { if (it > 2.0) it / 100.0 else it }?.takeIf { it in 0.0..1.0 } ?: 0.5,
                    r1 = r1, r2 = r2, b = bb, f = ff, o = o,
                    alpha1 = cam.f(112) ?: 0.006569,
                    beta1 = cam.f(120) ?: -0.002276,
                    alpha2 = cam.f(116) ?: 0.01262,
                    beta2 = cam.f(124) ?: -0.00667,
                    x = cam.f(128) ?: 1.9,
                )
            }
        }
    }

    // ---- minimal PNG16 decoder (non-interlaced 16-bit grey) ---------------

    object Png16 {
        class Image(val width: Int, val height: Int, val values: IntArray)

        /**
         * Accepts only non-interlaced 16-bit greyscale up to 4096 pixels per side; every other
         * input, including truncated data, returns null.
         */
        fun decode(p: ByteArray): Image? { return try {
            if (p.size < 8 || p[0].u() != 0x89) null else {
            val bb = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN)
            var i = 8
            var w = 0; var h = 0; var depth = 0; var color = -1; var interlace = 0
            val idat = ByteArrayOutputStream()
            while (i + 8 <= p.size) {
                val len = bb.getInt(i); val type = String(p, i + 4, 4, Charsets.ISO_8859_1)
                // A chunk whose length runs past the data ends the chunk walk; chunks other than
                // IHDR, IDAT and IEND are skipped.
                if (len < 0 || i + 12 + len > p.size) break
                val at = i + 8
                when (type) {
                    "IHDR" -> { w = bb.getInt(at); h = bb.getInt(at + 4); depth = p[at + 8].u(); color = p[at + 9].u(); interlace = p[at + 12].u() }
                    "IDAT" -> idat.write(p, at, len)
                    "IEND" -> break
                }
                i += 12 + len
            }
            if (w !in 1..4096 || h !in 1..4096 || depth != 16 || color != 0 || interlace != 0) return null
            val stride = w * 2
            // Every row has one filter byte before its pixels: width 3 gives a stride of 6 and
            // rows of 7 bytes.
            val raw = ByteArray((stride + 1) * h)
            val inf = Inflater()
            var n = 0
            try {
                inf.setInput(idat.toByteArray())
                while (n < raw.size && !inf.finished()) {
                    val got = inf.inflate(raw, n, raw.size - n)
                    // Stops when the stream needs more input or a dictionary, which leaves n short
                    // and makes the decode fail below.
                    if (got == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    n += got
                }
            } finally {
                inf.end()
            }
            if (n < raw.size) return null
            val cur = ByteArray(stride); val prev = ByteArray(stride)
            val out = IntArray(w * h)
            val bpp = 2 // 16-bit, 1 channel => 2 bytes/pixel
            for (y in 0 until h) {
                // Filters undo against the previous unfiltered row, which starts as all zeros for
                // row 0.
                val f = raw[y * (stride + 1)].u()
                for (x in 0 until stride) {
                    val v = raw[y * (stride + 1) + 1 + x].u()
                    val a = if (x >= bpp) cur[x - bpp].u() else 0
                    val b = prev[x].u()
                    val c = if (x >= bpp) prev[x - bpp].u() else 0
                    // Sums are taken as Int and truncated by toByte, giving the modulo-256
                    // arithmetic the PNG filters rely on.
                    cur[x] = when (f) {
                        0 -> v
                        1 -> v + a
                        2 -> v + b
                        3 -> v + (a + b) / 2
                        4 -> v + paeth(a, b, c)
                        else -> return null
                    }.toByte()
                }
                // Samples are rebuilt big-endian from each pair of unfiltered bytes.
                for (x in 0 until w) out[y * w + x] = ((cur[x * 2].u()) shl 8) or cur[x * 2 + 1].u()
                System.arraycopy(cur, 0, prev, 0, stride)
            }
            Image(w, h, out)
        }
        } catch (_: Throwable) {
            null
        } }

        private fun paeth(a: Int, b: Int, c: Int): Int {
            // Returns whichever of left, above or upper-left is nearest to a + b - c, ties going
            // to left, then above.
            val p = a + b - c; val pa = kotlin.math.abs(p - a); val pb = kotlin.math.abs(p - b); val pc = kotlin.math.abs(p - c)
            return if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
        }
    }
}
