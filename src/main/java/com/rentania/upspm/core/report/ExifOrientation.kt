package com.rentania.upspm.core.report

/**
 * The EXIF orientation of a JPEG photo: 1 is upright, 5 to 8 are turned by 90 degrees.
 */
object ExifOrientation {
    /** 1..8; `1` (upright) whenever none can be read. */
    fun of(bytes: ByteArray): Int =
        runCatching { read(bytes) }.getOrNull()?.takeIf { it in 1..8 } ?: 1

    /** True when the photo must be turned 90 degrees to read, in either direction. */
    fun sideways(o: Int) = o in 5..8

    private fun read(b: ByteArray): Int? {
        fun u8(i: Int) = b[i].toInt() and 0xFF
        if (b.size < 4 || u8(0) != 0xFF || u8(1) != 0xD8) return null // not a JPEG
        var i = 2
        while (i + 4 <= b.size) {
            if (u8(i) != 0xFF) return null
            val m = u8(i + 1)
            // These markers have no length field, so only the two marker bytes are skipped.
            if (m == 0xD8 || m in 0xD0..0xD7 || m == 0x01) { i += 2; continue } // standalone marker
            if (m == 0xD9 || m == 0xDA) return null // end of image or start of scan, no EXIF found
            // Big-endian length that counts its own two bytes but not the marker, hence the next
            // marker at i + 2 + len.
            val len = (u8(i + 2) shl 8) or u8(i + 3)
            val body = i + 4
            // A len of at least 8 covers the two length bytes and the six-byte Exif identifier.
            if (m == 0xE1 && len >= 8 && body + 6 <= b.size &&
                String(b, body, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000") {
                return tiff(b, body + 6, minOf(b.size, i + 2 + len))
            }
            i += 2 + len
        }
        return null
    }

    /** The orientation tag out of a TIFF header. A bad file costs only the rotation, as [of]
     *  falls back to upright. */
    private fun tiff(b: ByteArray, t: Int, end: Int): Int? {
        fun u8(i: Int) = b[i].toInt() and 0xFF
        fun u16(le: Boolean, i: Int) = if (le) u8(i) or (u8(i + 1) shl 8) else (u8(i) shl 8) or u8(i + 1)
        fun u32(le: Boolean, i: Int) =
            if (le) u16(le, i).toLong() or (u16(le, i + 2).toLong() shl 16)
            else (u16(le, i).toLong() shl 16) or u16(le, i + 2).toLong()
        // "II" means little-endian and "MM" big-endian for every later field.
        val le = when (String(b, t, 2, Charsets.ISO_8859_1)) {
            "II" -> true
            "MM" -> false
            else -> return null
        }
        // The IFD offset counts from the TIFF header, not from the file start.
        val ifd = t + u32(le, t + 4).toInt()
        if (ifd + 2 > end) return null
        repeat(u16(le, ifd)) { k ->
            val e = ifd + 2 + k * 12
            if (e + 12 > end) return null
            // Entries are 12 bytes after a two-byte count; the orientation value sits at entry +
            // 8. A read past the array throws, and [of] then returns 1.
            if (u16(le, e) == 0x0112) return u16(le, e + 8)
        }
        return null
    }

}
