package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoEnhance
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The photo page appended to the report.
 *
 * It picks the strongest photo for each slot (the unit itself, the open
 * battery cabinet, the thermal image), lays them out on a fixed area and
 * renders them as data-URI <img> elements inside the report HTML. Reading the
 * photo files and decoding their bytes are injected through [Source] and
 * [Decoder]; everything else here is pure.
 */
object PhotoPage {

    /** The slots the page has room for, in page order. */
    enum class Slot(val label: String) {
        /** The strongest view of the whole unit. */
        UNIT("UPS unit"),
        CABINET("Battery cabinet, open"),
        /** The infrared image, titled with its readings. */
        THERMAL("Thermal image"),
    }

    /**
     * Which photo kinds feed each slot, in preference order.
     *
     * [slotOf] reads it from kind to slot, [candidates] from slot to kinds.
     */
    internal val KINDS: Map<Slot, List<PhotoKind>> = mapOf(
        Slot.UNIT to listOf(PhotoKind.UPS_UNIT, PhotoKind.DISPLAY, PhotoKind.NAMEPLATE),
        Slot.CABINET to listOf(PhotoKind.BATTERY_CABINET),
        Slot.THERMAL to listOf(PhotoKind.INFRARED))

    /**
     * The slot a photo of [kind] fills by default; null for a kind that feeds
     * no slot, such as [PhotoKind.OTHER].
     */
    fun slotOf(kind: PhotoKind): Slot? =
        KINDS.entries.firstOrNull { kind in it.value }?.key

    /**
     * A visit's photos that may fill [slot], best first. Photos hidden from
     * the report are skipped.
     */
    internal fun candidates(v: Visit, slot: Slot): List<Photo> {
        val kinds = KINDS.getValue(slot)
        // A null inReport counts as shown; only an explicit false hides the photo.
        val usable = v.photos.filter { it.inReport != false }
        // A unit photo whose caption names the unit or an overview comes first.
        val named = if (slot != Slot.UNIT) emptyList() else usable.filter {
            (kinds + PhotoKind.OTHER).any { k -> k == it.kind } &&
                UNIT_CAPTION.containsMatchIn(it.caption)
        }
        // Named photos also appear under their kind, so duplicates are dropped while the first
        // position is kept.
        return (named + kinds.flatMap { k -> usable.filter { it.kind == k } }).distinct()
    }

    /**
     * Whole words only: "units" does not match.
     */
    private val UNIT_CAPTION =
        Regex("\\b(ups|unit|front|overview|whole)\\b", RegexOption.IGNORE_CASE)

    /**
     * Other visits of the same unit, newest first, that may fill a slot the
     * current visit left empty. Never a later visit.
     */
    internal fun earlier(visit: Visit, history: List<Visit>): List<Visit> {
        // Compared by date only, so other visits on the same day count as earlier.
        val day = visit.startedAt.take(10)
        return history
            .filter {
                // A blank unit id matches no history.
                it.id != visit.id && it.unitId == visit.unitId &&
                    visit.unitId.isNotBlank() && it.startedAt.take(10) <= day
            }
            .sortedByDescending { it.startedAt }
    }

    /**
     * What the page will hold: each slot's first candidate that reads and
     * decodes from this visit, else from the most recent earlier visit of the
     * same unit that has one.
     */
    fun gather(
        visit: Visit,
        history: List<Visit>,
        source: Source,
        decoder: Decoder,
        maxSide: Int = MAX_SIDE,
    ): List<Shown> {
        val out = HashMap<Slot, Shown>()

        fun fromPhotos(v: Visit, today: Boolean) {
            for (slot in Slot.entries) {
                // A slot filled from this visit or a more recent one is never overwritten.
                if (slot in out) continue
                for (p in candidates(v, slot)) {
                    val bytes = source.photo(v, p) ?: continue
                    // A decode that throws or returns null moves on to the next candidate.
                    val d = runCatching { decoder.decode(bytes, maxSide) }.getOrNull() ?: continue
                    out[slot] = shown(
                        slot, d,
                        // The thermal image is titled with its readings.
                        title = if (slot == Slot.THERMAL) Appendix.readings(p) else "",
                        v, today, p.id)
                    break  // the first candidate that decodes wins
                }
            }
        }

        fromPhotos(visit, today = true)
        for (v in earlier(visit, history)) {
            // Stops once every slot is filled.
            if (out.size == Slot.entries.size) break
            fromPhotos(v, today = false)
        }
        // In slot order; an empty slot is left out.
        return Slot.entries.mapNotNull { out[it] }
    }

    private fun shown(
        slot: Slot, d: Decoded, title: String, v: Visit, today: Boolean, id: String,
    ): Shown {
        // The decoder's output is embedded as JPEG.
        val uri = "data:image/jpeg;base64," +
            Base64.getEncoder().encodeToString(d.jpeg)
        // An unparsable start time gives an empty date, and then no date line.
        val date = longDate(v.startedAt)
        return Shown(
            slot = slot, dataUri = uri, width = d.width, height = d.height,
            title = title,
            date = if (today || date.isBlank()) "" else "From the $date report",
            // Only a photo of this visit carries its id.
            photoId = if (today) id else "")
    }

    /** “June 5, 2026”; empty when [iso] holds no date. */
    internal fun longDate(iso: String): String =
        runCatching { LocalDateTime.parse(iso).format(LONG) }
            .getOrElse { runCatching { LocalDate.parse(iso.take(10)).format(LONG) }
                .getOrElse { "" } }

    private val LONG: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)

    /** Reads a photo's bytes; null when there are none. */
    interface Source { fun photo(v: Visit, p: Photo): ByteArray? }

    /**
     * Reads each photo's print file from its visit's folder under
     * [visitsDir], if it is a non-empty file of at most [MAX_FILE] bytes.
     */
    class Folder(private val visitsDir: File) : Source {

        override fun photo(v: Visit, p: Photo): ByteArray? {
            val dir = dir(v) ?: return null
            val f = PhotoEnhance.printFile(dir, p)
                ?.takeIf { it.isFile && it.length() in 1..MAX_FILE } ?: return null
            return runCatching { f.readBytes() }.getOrNull()
        }

        // Only a valid visit id resolves, and only to an existing directory.
        private fun dir(v: Visit): File? {
            // The id is checked before it is used as a path segment. A childOf failure or a
            // non-directory gives null.
            if (!FileStore.validId(v.id)) return null
            return runCatching { FileStore.childOf(visitsDir, v.id) }
                .getOrNull()?.takeIf { it.isDirectory }
        }
    }

    fun interface Decoder {
        /** [maxSide] longest edge, aspect kept. */
        fun decode(bytes: ByteArray, maxSide: Int): Decoded?
    }

    class Decoded(val jpeg: ByteArray, val width: Int, val height: Int)

    /**
     * One slot as it will be drawn.
     *
     * [date] is empty except for a photo from an earlier visit, where it says
     * which report the photo came from.
     */
    class Shown(
        val slot: Slot,
        val dataUri: String,
        val width: Int,
        val height: Int,
        val title: String,
        val date: String,
        val photoId: String = "",
    )

    // Geometry, in CSS px.
    const val AREA_W = 736
    const val AREA_H = 924

    /** A shorter photo area, for a page that leaves less height to the photos. */
    const val AREA_H_IMAGE_LOGO = 912
    /** Default room under each frame for its caption: two lines. */
    const val CAPTION_H = 38
    const val CROP = 0.12
    private const val LINE_TOP = 5       // margin-top on the first caption line
    private const val LINE_H = 15        // line-height on the caption
    const val MAX_SIDE = 1400            // longest edge at decode, aspect kept
    private const val GAP = 16           // between frames
    private const val STEP = 6.0         // step of the split-position search
    private const val MAX_FILE = 40L * 1024 * 1024  // largest photo file read

    /**
     * The candidate arrangements for [n] photos. Each takes the split
     * positions t and s and the caption room under each slice, and returns
     * the slices, or null when one of them falls below 100 px.
     */
    private fun arrangements(n: Int, areaH: Int):
        List<(t: Double, s: Double, rooms: DoubleArray) -> List<B>?> {
        val w = AREA_W.toDouble(); val h = areaH.toDouble(); val g = GAP.toDouble()

        fun ok(bs: List<B>) =
            if (bs.all { it.w >= 100 && it.h >= 100 }) bs else null

        // gather yields at most one photo per slot, three in all. Any other count gets no
        // arrangement.
        return when (n) {
            1 -> listOf { _, _, c -> listOf(B(0.0, 0.0, w, h - c[0])) }
            // Stacked: the first slice is t tall, then its caption room and the gap, and the
            // second slice takes the rest less its own caption. Side by side, the split is at s.
            2 -> listOf(
                { t, _, c -> ok(listOf(
                    B(0.0, 0.0, w, t),
                    B(0.0, t + c[0] + g, w, h - t - c[0] - g - c[1]))) },
                { _, s, c -> ok(listOf(
                    B(0.0, 0.0, s, h - c[0]),
                    B(s + g, 0.0, w - s - g, h - c[1]))) }  // side by side
            )
            // Either a full-width slice over two slices split at s, or a full-height column s wide
            // beside two slices stacked at t.
            3 -> listOf(
                { t, s, c -> ok(listOf(
                    B(0.0, 0.0, w, t),
                    B(0.0, t + c[0] + g, s, h - t - c[0] - g - c[1]),
                    B(s + g, t + c[0] + g, w - s - g, h - t - c[0] - g - c[2]))) },
                { t, s, c -> ok(listOf(
                    B(0.0, 0.0, s, h - c[0]),
                    B(s + g, 0.0, w - s - g, t),
                    B(s + g, t + c[1] + g, w - s - g, h - t - c[1] - g - c[2]))) }
            )
            else -> emptyList()
        }
    }

    private class B(val x: Double, val y: Double, val w: Double, val h: Double)

    /**
     * One photo's frame, in whole CSS px. The photo is cropped to it with
     * `object-fit: cover`.
     */
    class Frame(val x: Int, val y: Int, val w: Int, val h: Int)

    /**
     * The frame drawn in [place]: the slot's own shape, kept within a factor
     * of [keep] of the photo ratio [r], as large as fits and centred.
     */
    private fun fit(place: B, r: Double): B {
        val keep = 0.76
        /**
         * Example: a 736x400 slice and a square photo give f = 1.84, clamped to 1/0.76 ≈ 1.316.
         * Then w = min(736, 526.3) = 526.3 and h = 400, centred 104.8 px from the slice's left
         * edge.
         */
        val f = (place.w / place.h).coerceIn(r * keep, r / keep)
        val w = minOf(place.w, place.h * f)
        val h = w / f
        return B(
            place.x + (place.w - w) / 2,
            place.y + (place.h - h) / 2, w, h)
    }

    /**
     * Score a page: the sum over its frames of the square root of the area,
     * discounted where the frame's shape departs from the photo's.
     */
    private fun score(frames: List<Frame>, ratios: List<Double>): Double =
        frames.zip(ratios).sumOf { (f, r) ->
            val a = f.w.toDouble() / f.h
            // Square root of area, so two mid-size frames outscore one large and one small of the
            // same total. Example: a 400x300 frame (a = 1.333) for a square photo (r = 1) keeps
            // 0.75 of the match, loses 0.25 * 0.6 = 15%, and scores sqrt(120000 * 0.85) ≈ 319.4,
            // against 346.4 for a matching shape.
            sqrt(f.w.toDouble() * f.h * (1 - (1 - min(a / r, r / a)) * 0.6))
        }

    /** Every order of the indices 0 until [n]. */
    private fun permutations(n: Int): List<List<Int>> =
        if (n <= 1) listOf((0 until n).toList())
        else permutations(n - 1).flatMap { p -> (n - 1 downTo 0).map { p.take(it) + (n - 1) + p.drop(it) } }

    /** The number of out-of-order pairs in [o]. */
    private fun inversions(o: List<Int>) =
        o.indices.sumOf { i -> (i + 1 until o.size).count { j -> o[i] > o[j] } }

    /** The best frames of each arrangement, with the same caption room under every photo. */
    internal fun layouts(ratios: List<Double>, areaH: Int = AREA_H, captionH: Int = CAPTION_H): List<List<Frame>> =
        scored(ratios, areaH, List(ratios.size) { captionH }).map { it.second }

    /** The highest-scoring frames for [photos], each reserving its own caption height. */
    internal fun best(photos: List<Shown>, areaH: Int = AREA_H): List<Frame> =
        scored(photos.map { it.width.toDouble() / maxOf(1, it.height) },
               areaH,
               photos.map { captionH(it) })
            .maxByOrNull { it.first }?.second ?: emptyList()

    /**
     * For each arrangement, the best-scoring frames over every photo order
     * and split position, with their score. Frames are in photo order.
     */
    private fun scored(ratios: List<Double>, areaH: Int, rooms: List<Int>): List<Pair<Double, List<Frame>>> {
        val n = ratios.size
        return arrangements(n, areaH).mapNotNull { arrange ->
            var best: List<Frame>? = null; var top = -1.0
            for (order in permutations(n)) {
                // Caption room under each slice, for the photo placed there.
                val c = DoubleArray(n) { rooms[order[it]].toDouble() }
                // The split search steps by 6 px over the whole area: about 154 t values by 123 s
                // values for each photo order and arrangement.
                var t = STEP
                while (t < areaH) {
                    var s = STEP
                    while (s < AREA_W) {
                        val places = arrange(t, s, c)
                        if (places != null) {
                            // Fit each photo into its slice, stored in photo order.
                            val frames = arrayOfNulls<Frame>(n)
                            for ((i, p) in places.withIndex()) {
                                val b = fit(p, ratios[order[i]])
                                // Frames are rounded inward (ceil for the start, floor for the
                                // end) so a frame never spills past its slice. The 1e-6 keeps
                                // float noise from costing a pixel: an edge computed as 16.0000001
                                // still starts at 16, not 17.
                                val px = ceil(b.x - 1e-6).toInt(); val py = ceil(b.y - 1e-6).toInt()
                                frames[order[i]] = Frame(px, py, floor(b.x + b.w + 1e-6).toInt() - px, floor(b.y + b.h + 1e-6).toInt() - py)
                            }
                            val fs = frames.map { it!! }
                            // Orders closer to the photo order are slightly preferred.
                            val p = score(fs, ratios) *
                                (1 - 0.02 * inversions(order))
                            // The comparison is strict, so a tie keeps the first found: the
                            // smallest t and s, and the earliest order. The identity order is
                            // generated first. The one-photo arrangement ignores t and s, so only
                            // its first position is kept.
                            if (p > top + 1e-6) { top = p; best = fs }
                        }
                        s += STEP
                    }
                    t += STEP
                }
            }
            best?.let { Pair(top, it) }
        }
    }

    /**
     * Height under a frame for its caption: [LINE_TOP], [LINE_H] per line and
     * 3 px more; 0 without a caption.
     */
    internal fun captionH(p: Shown): Int {
        val lines = listOf(p.title, p.date).count { it.isNotBlank() }
        // Two lines give 2 * 15 + 5 + 3 = 38, the same as CAPTION_H; one line gives 23.
        return if (lines == 0) 0 else lines * LINE_H + LINE_TOP + 3
    }

    /** The deepest caption among [photos]; 0 without photos. */
    internal fun captionH(photos: List<Shown>): Int = photos.maxOfOrNull { captionH(it) } ?: 0

    /**
     * The page's HTML: each photo in its frame, with its title and date
     * under it. Empty without photos.
     */
    fun body(
        photos: List<Shown>,
        line: String = "#e3e6ea", ink: String = "#1f2430", muted: String = "#6b7280",
        areaH: Int = AREA_H,
    ): String {
        if (photos.isEmpty()) return ""  // no photo, no page
        val frames = best(photos, areaH)
        // As tall as the lowest caption reaches.
        val height = frames.zip(photos).maxOf { (f, p) ->
            f.y + f.h + captionH(p) }
        return buildString {
            append("<div data-role=\"photo-page\"><div class=\"k\">Photos</div>")
            append("<div style=\"position:relative;width:${AREA_W}px;height:${height}px\">")
            frames.zip(photos).forEach { (f, p) ->
                append("<div style=\"position:absolute;left:${f.x}px;top:${f.y}px;width:${f.w}px\">")
                // The data URI is a fixed prefix plus base64, which holds no quote; the label and
                // caption text go through esc.
                append("<img src=\"${p.dataUri}\" alt=\"${OhmeeReport.esc(p.slot.label)}\" " +
                    "style=\"display:block;width:${f.w}px;height:${f.h}px;object-fit:cover;" +
                    "object-position:center;border-radius:6px;border:1.5px solid $line;" +
                    "box-sizing:border-box\">")
                // Title, then date; blank lines are left out.
                val lines = listOf(p.title to ink, p.date to muted)
                    .filter { it.first.isNotBlank() }
                lines.forEachIndexed { i, (text, colour) ->
                    append("<div style=\"${if (i == 0) "margin-top:${LINE_TOP}px;" else ""}" +
                        "font-size:11px;line-height:${LINE_H}px;color:$colour;white-space:nowrap;" +
                        "overflow:hidden;text-overflow:ellipsis\">${OhmeeReport.esc(text)}</div>")
                }
                append("</div>")
            }
            append("</div></div>")
        }
    }

}
