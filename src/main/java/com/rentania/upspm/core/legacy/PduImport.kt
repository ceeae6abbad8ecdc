package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.visit.InventoryLayout
import com.rentania.upspm.core.visit.PduLayout
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.RppLayout

/**
 * Reads the PDU blocks of a legacy Word report: monitored PDU parameter
 * blocks, the RPP parameters page and the PM information table. Returns
 * the importable sections, numbered `pdu1`, `pdu2`, … in block order.
 */
object PduImport {

    // Title text of a PDU block: "PDU Parameters - UPS 1" (dash variants
    // hyphen/en/em, or colon).
    private val TITLE =
        Regex("""(?i)^\s*PDU\s+(?:System\s+)?Parameters\s*[-–—:]?\s*(.*)$""")

    // Title line of the PDU Preventative Maintenance Information table.
    private val INVENTORY_TITLE =
        Regex("""(?i)^\s*PDU\s+Preventative\s+Maintenance\s+Information\s*$""")

    // Cells carrying the unit ahead of the value: "Hz 60.000" / "kVA 75.000".
    private val HZ = Regex("""(?i)^Hz\s*([0-9]+(?:\.[0-9]+)?)$""")
    private val KVA = Regex("""(?i)^kVA\s*([0-9]+(?:\.[0-9]+)?)$""")

    // Breaker label paragraph ahead of a hot-spot reading table: "Breaker #n".
    private val BREAKER = Regex("""(?i)^Breaker\s*#\s*(\d+)$""")

    /**
     * Plain decimals only: optional minus, no exponent, no leading dot.
     */
    private val NUM = Regex("""^-?\d+(?:\.\d+)?$""")

    // Body items in document order: whole tables and paragraphs (a
    // paragraph may hold several <w:t> runs).
    private val BODY_ITEM = Regex("""<w:tbl>.*?</w:tbl>|<w:p\b[^>]*/>|<w:p\b[^>]*>.*?</w:p>""", RegexOption.DOT_MATCHES_ALL)
    /**
     * Requires a space before attributes, so <w:tbl>, <w:tc> and <w:tr> never match as text runs.
     */
    private val TEXT = Regex("""<w:t(?:\s[^>]*)?>([^<]*)</w:t>""")

    /** Hot-spot heading paragraph: "<tag> hot spots". */
    private val HOT_HEAD = Regex("""(?i)^(\S+?)\s*hot\s*spots?$""")

    /** Whether a table's first non-blank cell of its first row is a PDU
     * parameters title or the PM information title. */
    fun isBlock(table: List<List<String>>): Boolean {
        val first = table.firstOrNull()?.firstOrNull { it.isNotBlank() } ?: return false
        val text = first.trim()
        return TITLE.matches(text) || INVENTORY_TITLE.matches(text)
    }

    /** Whether a first-row text is a PDU block title. */
    fun isTitle(firstRow: String): Boolean =
        Regex(TITLE.pattern).matches(firstRow.trim()) || Regex(INVENTORY_TITLE.pattern).matches(firstRow.trim())

    /** Which layout a block uses: the PM information table, the RPP
     *  measurement grid (recognised by the first RPP measure label in
     *  any cell), or a monitored PDU. */
    fun tableOf(table: List<List<String>>): PduTable = when {
        table.firstOrNull()?.firstOrNull { it.isNotBlank() }
            ?.let { INVENTORY_TITLE.matches(it.trim()) } == true -> PduTable.INVENTORY
        // Checked after the PM title, so a PM table holding an RPP label stays INVENTORY.
        table.any { row -> row.any { norm(it) == norm(RppLayout.measures.first().label) } } -> PduTable.RPP
        else -> PduTable.MONITORED
    }

    fun sections(
        tables: List<List<List<String>>>,
        documentXml: String = "",
        blockXmls: List<String> = emptyList(),
    ): List<PduSection> {
        val blocks = tables.filter { isBlock(it) }
        // Block XMLs pair with blocks by position only when the counts match; otherwise every
        // monitored block is read from table text and keeps no cell ids.
        val xmls = blockXmls.takeIf { it.size == blocks.size }
        val out = mutableListOf<PduSection>()
        blocks.forEachIndexed { i, t ->
            when (tableOf(t)) {
                // start is the running section count, so ids continue across blocks even when one
                // block yields none or several sections.
                PduTable.INVENTORY -> out += inventory(t, start = out.size)
                PduTable.RPP -> out += rpp(t, start = out.size)
                PduTable.MONITORED -> {
                    // With a matching block XML the section is read from
                    // the XML's cells, so the cell ids can be kept.
                    val x = xmls?.get(i)
                    out += x?.let { section(LegacyTables.cellTexts(it), out.size, it) } ?: section(t, out.size)
                }
            }
        }
        // Hot-spot lines go into the notes of the first section whose
        // name mentions the tag.
        hotSpots(documentXml).forEach { (tag, lines) ->
            val at = out.indexOfFirst { s -> Regex("""\b${Regex.escape(tag)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(s.name) }
            // Lines for a tag that no section name mentions as a whole word are dropped.
            if (at >= 0) {
                val line = "$tag hot spots: ${lines.joinToString("; ")}."
                // Appends to existing notes with a space; blank notes are not joined.
                out[at] = out[at].copy(notes = listOf(out[at].notes, line).filter { it.isNotBlank() }.joinToString(" "))
            }
        }
        return out
    }

    /** Hot-spot tables, tag → lines. A table after a "<tag> hot spots"
     * heading and a "Breaker #n" paragraph, whose header row has a
     * "Current %" column, gives one line for that breaker; a new heading
     * resets the breaker, and each line uses it up. */
    internal fun hotSpots(documentXml: String): Map<String, List<String>> {
        val out = mutableMapOf<String, MutableList<String>>()
        var tag: String? = null
        var breaker: String? = null
        BODY_ITEM.findAll(documentXml).forEach { m ->
            val item = m.value
            if (!item.startsWith("<w:tbl>")) {
                val t = hotSpotsText(item)
                HOT_HEAD.find(t)?.let {
                    tag = it.groupValues[1]
                    breaker = null
                    // A heading clears the breaker, so a table needs a fresh "Breaker #n"
                    // paragraph after each heading.
                    return@forEach
                }
                BREAKER.find(t)?.let { breaker = it.groupValues[1] }
            } else {
                val t = tag ?: return@forEach
                // A table counts only after both a heading and a breaker paragraph have been seen.
                val b = breaker ?: return@forEach
                val rows = Regex("""<w:tr\b.*?</w:tr>""", RegexOption.DOT_MATCHES_ALL)
                    .findAll(item).map { r ->
                        Regex("""<w:tc>.*?</w:tc>""", RegexOption.DOT_MATCHES_ALL)
                            .findAll(r.value).map { c -> hotSpotsText(c.value) }.toList()
                    }.toList()
                val head = rows.firstOrNull()?.map { it.lowercase() } ?: emptyList()
                // Needs a header plus at least one data row; only the first data row is read.
                if (rows.size >= 2 && head.any { it.startsWith("current %") }) {
                    val pct = hotSpotsCol(head, rows, "current %")
                    val ph = hotSpotsCol(head, rows, "phase")
                    val irms = hotSpotsCol(head, rows, "i rms")
                    val rating = hotSpotsCol(head, rows, "rating")
                    // Example line: "Breaker #3 at 85% (40 A of 50 A, phase B)". A non-numeric
                    // percentage gives no line and keeps the breaker for the next table.
                    if (NUM.matches(pct)) {
                        out.getOrPut(t) { mutableListOf() } +=
                            "Breaker #$b at $pct%" +
                                (if (irms.isNotBlank() && rating.isNotBlank()) " ($irms A of $rating A" +
                                    (if (ph.isBlank()) ")" else ", phase $ph)") else "")
                        // Each breaker paragraph yields at most one line.
                        breaker = null
                    }
                }
            }
        }
        return out
    }

    private fun hotSpotsText(xml: String): String =
        TEXT.findAll(xml).joinToString("") { it.groupValues[1] }.trim()

    private fun hotSpotsCol(head: List<String>, rows: List<List<String>>, name: String): String {
        // Matched as a prefix of the lowercased heading, so "current % load" matches "current %".
        val col = head.indexOfFirst { it.startsWith(name) }
        if (col < 0) return ""
        return rows[1].getOrElse(col) { "" }
    }

    /** One monitored-PDU block → a section. With a non-blank [xml], every
     * cell read is recorded as "<row>_<col>" → "<hint>:<id>" and the xml
     * is kept alongside. */
    fun section(table: List<List<String>>, index: Int, xml: String = ""): PduSection {
        val name = TITLE.find(table.first().firstOrNull { it.isNotBlank() }.orEmpty().trim())
            ?.groupValues?.get(1)?.trim().orEmpty()
        val readings = linkedMapOf<String, String>()
        val cells = linkedMapOf<String, String>()
        // The value grid: a header row with two or more "Parameter"
        // cells, each opening a group whose title sits on the row below.
        val headerAt = table.indexOfFirst { row -> row.count { it.trim().equals("Parameter", true) } >= 2 }
        if (headerAt >= 0) {
            val labels = table[headerAt]
            val starts = labels.indices.filter { labels[it].trim().equals("Parameter", true) }
            val groupNames = PduLayout.groups.map { it.title }
            val groupRow = table.getOrElse(headerAt + 1) { emptyList() }
            // A group is matched by its title in the row below at the same column, else by
            // position among the layout groups; a group left null has its columns skipped.
            val groupAt = starts.mapIndexed { i, c ->
                PduLayout.groups.firstOrNull { it.title.equals(groupRow.getOrNull(c)?.trim(), true) }
                    ?: PduLayout.groups.getOrNull(i)
            }
            // Once a group meets a "Panel" label, later labels in that group prefer panel rows of
            // the same name.
            val panelMode = BooleanArray(starts.size)
            for (ri in headerAt + 1 until table.size) {
                val r = table[ri]
                starts.forEachIndexed { i, c ->
                    val group = groupAt[i] ?: return@forEachIndexed
                    val label = r.getOrNull(c)?.trim().orEmpty()
                    if (label.isBlank() || label in groupNames) return@forEachIndexed
                    if (label.equals("Panel", true)) { panelMode[i] = true; return@forEachIndexed }
                    val key = norm(label)
                    val rows = group.rows.filter { it !== PduLayout.PANEL_HEAD && norm(it.label) == key }
                    (rows.firstOrNull { it.panels == panelMode[i] } ?: rows.firstOrNull())?.let { row ->
                        // Non-panel rows: a blank cell right of the label
                        // with the following cells all filled means the
                        // values start one column further right.
                        val values = (1..4).map { c + it }.map { r.getOrNull(it)?.trim().orEmpty() }
                        // Example: label in column 0 with cells 1..4 holding "", "480", "479",
                        // "481" counts as shifted, so columns 2, 3 and 4 are read and the fourth
                        // value cell is dropped.
                        val shifted = !row.panels && values[0].isBlank() && values.drop(1).all { it.isNotBlank() }
                        val cols = if (shifted) (1..4).drop(1).map { c + it } + listOf(-1) else (1..4).map { c + it }
                        row.cells.forEachIndexed { i, id ->
                            if (id == null) return@forEachIndexed
                            val col = cols.getOrNull(i) ?: return@forEachIndexed
                            if (col < 0) return@forEachIndexed
                            val raw = r.getOrNull(col)?.trim().orEmpty()
                            val hint = row.hints.getOrNull(i)
                            // Hz/kVA cells may carry the unit ahead of the
                            // number; other cells must not look like one.
                            val value = when (hint) {
                                "Hz" -> HZ.find(raw)?.groupValues?.get(1) ?: raw.takeIf { NUM.matches(it) }.orEmpty()
                                "kVA" -> KVA.find(raw)?.groupValues?.get(1) ?: raw.takeIf { NUM.matches(it) }.orEmpty()
                                else -> raw.takeIf { HZ.find(raw) == null && KVA.find(raw) == null }.orEmpty()
                            }
                            if (value.isNotBlank()) readings[id] = value
                            // The cell id is recorded even when the value is blank. Example: row
                            // 5, column 3 with hint "Hz" gives "5_3" → "hz:<id>".
                            if (xml.isNotBlank()) cells["${ri}_$col"] = (hint?.lowercase()?.plus(":") ?: "") + id
                        }
                    }
                }
            }
        }
        // Rows with exactly one filled cell carry the serial/location line and the notes line.
        val sub = table.drop(1).filter { r -> r.count { it.isNotBlank() } == 1 }.map { r -> r.first { it.isNotBlank() }.trim() }
        // Example: "S/N 1234 · Room A · Rack 2" gives ref "1234" and location "Room A · Rack 2".
        val tail = sub.firstOrNull { it.startsWith("S/N ") }?.split(" · ").orEmpty()
        val comment = sub.firstOrNull { it.startsWith("Notes:") }?.removePrefix("Notes:")?.trim().orEmpty()
        return PduSection(
            id = "pdu${index + 1}",
            name = name.ifBlank { "PDU ${index + 1}" },
            serial = tail.firstOrNull()?.removePrefix("S/N ")?.trim().orEmpty(),
            location = tail.drop(1).joinToString(" · ").trim(),
            notes = comment,
            readings = readings,
            layout = PduTable.MONITORED.id,
            // No cells recorded, no xml kept.
            officeXml = if (cells.isEmpty()) "" else xml,
            officeCells = cells,
        )
    }

    /** The RPP parameters page: two PDUs side by side, each row holding
     * up to two label | values bands, one per PDU. The first row without
     * a known label names the PDUs; PDUs with neither name nor readings
     * are left out. */
    fun rpp(table: List<List<String>>, start: Int): List<PduSection> {
        val labels = (RppLayout.info.map { it.label } + RppLayout.measures.map { it.label } +
            RppLayout.halves.map { it.label } + RppLayout.tail.map { it.label } + "Comments")
        val known = labels.associateBy { norm(it) }
        val names = arrayOf("", "")
        val serials = arrayOf("", "")
        val readings = Array(2) { linkedMapOf<String, String>() }
        val notes = arrayOf("", "")
        // Without any "Parameter" row this is -1 and only row 0 is skipped.
        val i = table.indexOfFirst { row -> row.count { it.trim().equals("Parameter", true) } >= 1 }
        table.forEachIndexed { ri, r ->
            if (ri <= i || ri == 0) return@forEachIndexed
            val at = r.indices.filter { rppLabelOf(known, r[it].trim()) != null }
            if (at.isEmpty()) {
                // Names come from the first label-less row that has text; later label-less rows
                // are ignored.
                if (names.all { it.isBlank() }) {
                    r.map { it.trim() }.filter { it.isNotBlank() }.take(2)
                        .forEachIndexed { i, n -> names[i] = n }
                }
                return@forEachIndexed
            }
            // Cells before the first label are dropped.
            val pdus = at.take(2)
            pdus.forEachIndexed { i, c ->
                val label = rppLabelOf(known, r[c].trim())!!
                val end = at.getOrNull(i + 1) ?: r.size
                val values = r.subList(c + 1, end).map { it.trim() }
                val rd = readings[i]
                RppLayout.info.firstOrNull { it.label == label }?.let { info ->
                    if (info.id == null) serials[i] = values.firstOrNull { it.isNotBlank() }.orEmpty()
                    else values.firstOrNull { it.isNotBlank() }?.let { rd[info.id] = it }
                }
                RppLayout.tail.firstOrNull { it.label == label }?.let { info ->
                    values.firstOrNull { it.isNotBlank() }?.let { rd[info.id!!] = it }
                }
                if (label == "Comments") notes[i] = values.firstOrNull { it.isNotBlank() }.orEmpty()
                // The two halves take the first two non-blank values wherever they sit.
                RppLayout.halves.firstOrNull { it.label == label }?.let { hv ->
                    val texts = values.filter { it.isNotBlank() }
                    texts.getOrNull(0)?.let { rd[hv.first] = it }
                    texts.getOrNull(1)?.let { rd[hv.second] = it }
                }
                // Measures map by position, so blank cells keep later values in their columns.
                RppLayout.measures.firstOrNull { it.label == label }?.let { m ->
                    m.cells.forEachIndexed { i, id ->
                        if (id != null) values.getOrNull(i).orEmpty().takeIf { it.isNotBlank() }?.let { rd[id] = it }
                    }
                }
            }
        }
        return (0..1).mapNotNull { h ->
            if (names[h].isBlank() && readings[h].isEmpty()) return@mapNotNull null
            val i = start + h
            PduSection(id = "pdu${i + 1}", name = names[h].ifBlank { "PDU ${i + 1}" },
                serial = serials[h], readings = readings[h], notes = notes[h], layout = PduTable.RPP.id)
        }.mapIndexed { i, s -> s.copy(id = "pdu${start + i + 1}") }
    }

    private fun rppLabelOf(known: Map<String, String>, text: String): String? =
        known[norm(text)] ?: known.entries.firstOrNull { norm(text).length >= 8 && it.key.startsWith(norm(text).take(10)) }?.value

    /** The PM information table (header row carries «PDU # | Serial No.»)
     * → one section per row with a PDU name. Empty without a header row.
     * [start] continues the id numbering. */
    fun inventory(table: List<List<String>>, start: Int): List<PduSection> {
        // Header row: a cell normalising to "pdu#" and a cell starting with "serial".
        val head = table.indexOfFirst { r ->
            r.any { norm(it) == norm("PDU #") } && r.any { norm(it).startsWith("serial") }
        }
        if (head < 0) return emptyList()
        val heads = table[head].map { norm(it) }
        return table.drop(head + 1).mapNotNull { r ->
            val name = r.getOrElse(inventoryCol(heads, "PDU #")) { "" }.trim()
            if (name.isBlank()) return@mapNotNull null
            val readings = InventoryLayout.columns.filter { it.id != null }
                .associate { it.id!! to inventoryAt(heads, r, it.head) }.filterValues { it.isNotBlank() }
            PduSection(
                id = "pdu${start + 1}",
                name = name,
                serial = inventoryAt(heads, r, "Serial No."),
                location = inventoryAt(heads, r, "Location"),
                notes = inventoryAt(heads, r, "Notes").let { if (it.equals("OK", true)) "" else it },
                readings = readings,
                layout = PduTable.INVENTORY.id,
            )
        }.mapIndexed { i, s -> s.copy(id = "pdu${start + i + 1}") }
    }

    // Column of a heading: the exact normalised match, else the first
    // heading that starts with it.
    private fun inventoryCol(heads: List<String>, name: String): Int {
        // Example: "Serial No." normalises to "serialno", which also matches a heading "Serial No.
        // (Unit)" by prefix.
        val exact = heads.indexOf(norm(name))
        if (exact >= 0) return exact
        return heads.indexOfFirst { it.startsWith(norm(name)) }
    }

    private fun inventoryAt(heads: List<String>, r: List<String>, head: String): String {
        val c = inventoryCol(heads, head)
        return if (c < 0) "" else r.getOrElse(c) { "" }.trim()
    }

    /**
     * Lowercases and keeps only a–z, digits, %, # and /: "PDU #" → "pdu#".
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("""[^a-z0-9%#/]"""), "")

    /** Sections from raw table XMLs: the PDU blocks are picked here and
     * handed on together with their XML. */
    fun fromTablesXml(tablesXml: List<String>): List<PduSection> {
        // Filtering here keeps block and XML counts equal, so the XML pairing in sections always
        // applies.
        val xmls = tablesXml.filter { isBlock(LegacyTables.cellTexts(it)) }
        return sections(xmls.map { LegacyTables.cellTexts(it) }, blockXmls = xmls)
    }
}
