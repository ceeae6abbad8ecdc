package com.rentania.upspm.core.report

import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.util.Base64
import kotlin.math.min

/**
 * The report's GENEREX page: the table capture(s) and the info panel, or the best of the shots when
 * there are no table captures, placed as inline pictures by an [Appendix].
 */
object GenerexSection {
    // Header-row labels (lower-cased, whitespace collapsed) mapped to the network keys that fill them.
    val HEADER_LABELS = mapOf(
        "generex sn" to "generex_sn", "generex serial" to "generex_sn",
        "generex ip" to "generex_ip",
        "gen gateway" to "generex_gateway", "generex gateway" to "generex_gateway",
        "gen subnet" to "generex_subnet", "generex subnet" to "generex_subnet", "generex mask" to "generex_subnet",
        "rmti ip" to "rmti_ip", "rmti mac" to "rmti_mac",
        "rmti gateway" to "rmti_gateway",
        "rmti subnet" to "rmti_subnet", "rmti mask" to "rmti_subnet",
    )
    const val VALUES_MAX_WIDTH_IN = 7.24
    const val VALUES_MAX_HEIGHT_IN = 8.5
    const val INFO_MAX_WIDTH_IN = 6.67
    const val INFO_MAX_HEIGHT_IN = 3.5
    private val row = Regex("<w:tr[ >].*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    private val cell = Regex("<w:tc>.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    private val text = Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>")
    private val runProps = Regex("<w:r>\\s*(<w:rPr>.*?</w:rPr>)", RegexOption.DOT_MATCHES_ALL)

    /** Read the capture off disk, skipping files that have gone missing. */
    fun load(dir: File, visit: Visit): ReportGenerator.GenerexImages? {
        // A BACS reading takes precedence over any captured pictures.
        BacsTable.of(visit)?.let { bacs ->
            // A BACS reading is written out as a table, so no pictures are carried.
            return ReportGenerator.GenerexImages(emptyList(), info = null, bacs = bacs, samePhotos = samePhotos(dir, visit))
        }
        val pictures = pictures(dir, visit) ?: return null
        return ReportGenerator.GenerexImages(
            tables = pictures.tables.map { it.toReport() },
            info = pictures.info?.toReport(),
            samePhotos = samePhotos(dir, visit),
        )
    }

    private fun Picture.toReport() = ReportGenerator.ReportImage(bytes, width, height, mime)

    /** The same pictures as figures with embedded data URLs, chosen by the same [pictures] selection. */
    fun figures(dir: File, visit: Visit): List<OhmeeReport.Figure> {
        // A BACS reading is shown as a table instead of pictures.
        if (BacsTable.of(visit) != null) return emptyList()
        val pictures = pictures(dir, visit) ?: return emptyList()
        return pictures.tables.map { it.toFigure(info = false) } +
            listOfNotNull(pictures.info?.toFigure(info = true))
    }

    private fun Picture.toFigure(info: Boolean) = OhmeeReport.Figure(
        dataUrl = "data:$mime;base64,${Base64.getEncoder().encodeToString(bytes)}",
        widthPx = width,
        heightPx = height,
        info = info,
    )

    /** The captured bitmaps, whole. */
    class Pictures(val tables: List<Picture>, val info: Picture?)

    class Picture(val path: String, val bytes: ByteArray, val width: Int, val height: Int, val mime: String)

    /**
     * The table captures, without byte-identical repeats, together with the info panel. Without any
     * table capture, the best readable shot is used alone: a PNG over a JPEG, then the later one.
     */
    internal fun pictures(dir: File, visit: Visit): Pictures? {
        val c = visit.generexCapture
        // Repeats are matched by content hash and length, and the first occurrence of each is
        // kept.
        val tables = c.tables.mapNotNull { picture(dir, it) }.distinctBy { it.bytes.contentHashCode() to it.bytes.size }
        if (tables.isNotEmpty()) return Pictures(tables, info = c.info.takeIf { it.isNotBlank() }?.let { picture(dir, it) })
        val shots = c.shots.mapIndexedNotNull { i, p -> picture(dir, p)?.let { i to it } }
        // Booleans sort false before true, so a PNG beats any JPEG and, among equals, the higher
        // index (the later shot) wins. With no readable shot this returns null.
        val best = shots.maxWithOrNull(compareBy({ it.second.mime == "image/png" }, { it.first })) ?: return null
        return Pictures(listOf(best.second), info = null)
    }

    private fun picture(dir: File, path: String): Picture? {
        // A missing file, or bytes that are neither PNG nor JPEG, give null.
        val file = File(dir, path).takeIf { it.isFile } ?: return null
        val bytes = file.readBytes()
        return BacsImage.pngSize(bytes)
            ?.let { (w, h) -> Picture(path, bytes, w, h, "image/png") }
            ?: jpegSize(bytes)?.let { (w, h) -> Picture(path, bytes, w, h, "image/jpeg") }
    }

    /** Width and height read from a JPEG's start-of-frame marker, without decoding the image. */
    internal fun jpegSize(b: ByteArray): Pair<Int, Int>? {
        if (b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return null
        var i = 2
        // Leaves room to read the frame size at i+5..i+8 without running past the array.
        while (i + 9 < b.size) {
            if (b[i] != 0xFF.toByte()) { i++; continue }
            val m = b[i + 1].toInt() and 0xFF
            when {
                // A 0xFF fill byte comes before the real marker.
                m == 0xFF -> i++
                m == 0xD8 || m == 0x01 || m in 0xD0..0xD7 -> i += 2
                // Start-of-frame markers (C0-C3, C5-C7, C9-CB, CD-CF); C4/C8/CC are not frames.
                m in 0xC0..0xCF && m !in listOf(0xC4, 0xC8, 0xCC) -> return u16(b, i + 7) to u16(b, i + 5)
                // End of image or start of scan before any frame header.
                m == 0xD9 || m == 0xDA -> return null
                else -> i += 2 + u16(b, i + 2)
            }
        }
        return null
    }

    /**
     * JPEG fields are big-endian.
     */
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    /** Ids of the visit's photographs that are byte-identical to one of the capture's shots. */
    fun samePhotos(dir: File, visit: Visit): Set<String> {
        val stills = visit.generexCapture.shots.mapNotNull { File(dir, it).takeIf { f -> f.isFile } }
        if (stills.isEmpty()) return emptySet()
        // Files are grouped by length so a photo is read in full only when some shot has the same
        // size.
        val sizes = stills.groupBy { it.length() }
        return visit.photos.filter { p ->
            val f = FileStore.photoFile(dir, p.file)?.takeIf { it.isFile } ?: return@filter false
            val same = sizes[f.length()] ?: return@filter false
            val bytes = f.readBytes()
            same.any { it.readBytes().contentEquals(bytes) }
        }.map { it.id }.toSet()
    }

    /**
     * Which photographs a report leaves out because the page itself shows them: none for a positive
     * job type, none when there is neither a BACS reading nor a figure, otherwise [samePhotos].
     */
    fun ohmeeSamePhotos(dir: File, visit: Visit, figures: List<OhmeeReport.Figure>): Set<String> = when {
        // A positive job type never leaves any photograph out.
        JobType.forReport(visit).positive -> emptySet()
        BacsTable.of(visit) != null || figures.isNotEmpty() -> samePhotos(dir, visit)
        else -> emptySet()
    }

    /**
     * The GENEREX page body: the BACS table when there is one, otherwise a spacer paragraph, the
     * table captures and then the info panel.
     */
    internal fun paragraphs(pics: Appendix, g: ReportGenerator.GenerexImages): String = buildString {
        g.bacs?.let { bacs ->
            append(BacsTable.word(bacs) { id, width, height, inset, whole ->
                pics.inlinePicture(id, width / 96.0, height / 96.0, inset, whole)
            })
        } ?: run {
            // The spacing is in twentieths of a point, so 120 is 6 pt.
            append("<w:p><w:pPr><w:spacing w:before=\"120\"/></w:pPr></w:p>")
            val info = g.info
            // Height in inches the info panel takes once fitted into its box.
            val panelScale = info?.let {
                val w = it.widthPx / 96.0
                val h = it.heightPx / 96.0
                // The panel scales to fit both boxes but grows at most 1.5 times. Example: 960x480
                // px is 10x5 in, the factors are 0.667 and 0.7, so it takes 0.667 and the height
                // is about 3.33 in.
                h * min(INFO_MAX_WIDTH_IN / w, min(INFO_MAX_HEIGHT_IN / h, 1.5))
            } ?: 0.0
            // Example: with that 3.33 in panel, 8.5 - 3.33 - 0.2 leaves about 4.97 in, under the
            // 6.0 floor, so the last table keeps the full 8.5 in.
            val tableBudget = VALUES_MAX_HEIGHT_IN - panelScale - 0.2
            g.tables.forEachIndexed { index, t ->
                // The last table shares its page with the info panel when enough height is left.
                val last = index == g.tables.size - 1
                val budget = if (last && g.info != null && tableBudget >= 6.0) tableBudget else VALUES_MAX_HEIGHT_IN
                append(pics.imageParagraph(t, VALUES_MAX_WIDTH_IN, budget, 2.0))
            }
            g.info?.let { append(pics.imageParagraph(it, INFO_MAX_WIDTH_IN, INFO_MAX_HEIGHT_IN, 1.5)) }
        }
    }

    /**
     * Writes the network values into the first table of the header: each label cell named in
     * [HEADER_LABELS] gets its value in the following cell, only where that cell has no text yet.
     */
    fun fillHeader(xml: String, network: Map<String, String>): String {
        // An empty map or all-blank values leaves the header unchanged.
        if (network.values.all { it.isBlank() }) return xml
        // Only the text before the first table end is filled; without a table the XML is returned
        // as is.
        val end = xml.indexOf("</w:tbl>").takeIf { it >= 0 } ?: return xml
        val table = xml.substring(0, end)
        val filled = row.replace(table) { r ->
            val row = r.value
            val cells = cell.findAll(row).toList()
            if (cells.size < 2) row else {
                // Walk backwards so earlier cell ranges stay valid after a later cell is rewritten.
                var r = row
                // Starts at the second-to-last cell because a label needs a following cell for its
                // value.
                for (i in cells.size - 2 downTo 0) {
                    val label = text.findAll(cells[i].value).joinToString("") { it.groupValues[1] }
                        .trim().lowercase().replace(Regex("\\s+"), " ")
                    val value = network[HEADER_LABELS[label] ?: continue]?.trim()?.takeIf { it.isNotBlank() } ?: continue
                    val next = cells[i + 1]
                    // A value cell that already shows text is never overwritten.
                    if (text.findAll(next.value).any { it.groupValues[1].isNotBlank() }) continue
                    // The run goes before the end of the cell's first paragraph; a cell without a
                    // paragraph is skipped.
                    val at = next.value.indexOf("</w:p>").takeIf { it >= 0 } ?: continue
                    // The value takes the label's run formatting.
                    val props = runProps.find(cells[i].value)?.groupValues?.get(1).orEmpty()
                    val written = next.value.substring(0, at) +
                        "<w:r>$props<w:t xml:space=\"preserve\">${Xml.wordText(value)}</w:t></w:r>" +
                        next.value.substring(at)
                    // The cell ranges come from the original row, which holds only while later
                    // cells are rewritten first.
                    r = r.substring(0, next.range.first) + written + r.substring(next.range.last + 1)
                }
                r
            }
        }
        return filled + xml.substring(end)
    }

}
