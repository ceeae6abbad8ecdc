package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ParameterField
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ParameterTableXml
import com.rentania.upspm.core.report.Xml
import com.rentania.upspm.core.visit.Visit

object LegacyTables {

    /**
     * The \b after the tag name keeps these from matching longer names that share the prefix:
     * <w:trPr>, <w:tcPr>, <w:rPr> and <w:tbl> are not taken for rows, cells, runs or text.
     */
    private val rowRegex = Regex("<w:tr\\b.*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    private val cellRegex = Regex("<w:tc\\b.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    private val textRegex = Regex("<w:t\\b[^>]*>(.*?)</w:t>", RegexOption.DOT_MATCHES_ALL)
    private val runRegex = Regex("<w:r\\b.*?</w:r>", RegexOption.DOT_MATCHES_ALL)
    private val keyRegex = Regex("^tbl(\\d+)_r(\\d+)_c(\\d+)$")
    // Phase names and column headings; such a cell is never a reading.
    private val HEADING = Regex(
        "(?i)^(l[1-3](\\s*[-+/]\\s*l?[1-3])*|[abc]|phase\\s*[abc1-3]|[abc]\\s*[-+/]\\s*[abc]" +
            "|[abc]n|parameters?|values?|units?|menu|code|reading|totals?|freq)$"
    )
    private val tcRegex = Regex("<w:tc\\b.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)

    // A table cell with its address.
    data class TableCell(
        val key: String,        // tbl{t}_r{r}_c{c}
        val table: Int,
        val row: Int,
        val col: Int,
        val rowLabel: String,   // the row's label, with " (A)".." (C)" for phased cells
        val value: String,      // the cell's current text
    )

    /**
     * Joins all text runs of the cell, unescaped, so text split across runs reads as one string.
     */
    fun cellText(cellXml: String): String =
        textRegex.findAll(cellXml).joinToString("") { Xml.unescape(it.groupValues[1]) }.trim()

    /** The text of every cell of the table, row by row. */
    fun cellTexts(tableXml: String): List<List<String>> =
        rowRegex.findAll(tableXml).map { r ->
            cellRegex.findAll(r.value).map { cellText(it.value) }.toList()
        }.toList()

    fun cellKey(table: Int, row: Int, col: Int) = "tbl${table}_r${row}_c${col}"

    /**
     * The filled cells of the tables that look like values and that the layout does not
     * already place, each with the label found to its left. The first row and first
     * column are skipped.
     */
    fun editableCells(tables: List<String>, layout: String): List<TableCell> {
        val out = mutableListOf<TableCell>()
        val layoutLabels = ParameterLayouts.labelGrid(layout).map { norm(it.label) }.toSet()
        tables.forEachIndexed { t, xml ->
            val grid = cellTexts(xml)
            val covered = placements(grid, layout, t, gridStarts(xml)).keys
            for (r in 1 until grid.size) {
                val row = grid[r]
                for (c in 1 until row.size) {
                    val s = row[c].trim()
                    if (s.isBlank()) continue
                    if (r to c in covered) continue                // the form already has this cell
                    if (norm(s) in layoutLabels) continue          // a label the layout knows
                    if (HEADING.matches(s)) continue               // "Parameters", "Values", "Units"...
                    // c starts at 1, so the left neighbour always exists.
                    val left = row[c - 1].trim()
                    // The left neighbour counts as a label when it has some letters or is a known label.
                    val leftIsLabel = left.count { ch -> ch.isLetter() } >= 3 ||
                        norm(left) in layoutLabels
                    if (!valueLike(s, leftIsLabel)) continue
                    // A word followed by a figure is that figure's label, not a value.
                    if (s.none { it.isDigit() } && (row.getOrNull(c + 1)?.any { d -> d.isDigit() } == true)) continue
                    val (label, labelCol) = labelFor(row, c)
                    if (label.isBlank() || label == s) continue    // nothing named beside it
                    // When the label is followed by more than one value, the first three are
                    // named as phases A, B and C.
                    val taken = ((labelCol + 1) until row.size).takeWhile { k ->
                        k ==c || (row[k].isNotBlank() && norm(row[k]) !in layoutLabels && row[k].any { ch -> ch.isDigit() })
                    }
                    // Labels the value by its distance from the label. With the label in column 1
                    // and values in 2, 3 and 4, the cell at column 3 gets " (B)". A fourth value
                    // gets no phase.
                    val phase = if (taken.size > 1 && c - labelCol in 1..3)
                        " (${'A' + (c - labelCol - 1)})" else ""
                    out += TableCell(cellKey(t, r, c), t, r, c, label + phase, s)
                }
            }
        }
        return out
    }

    /** A label reduced to lowercase letters and digits, so that spacing and punctuation
     *  do not matter: "Battery  Rack" and "battery_rack." compare equal. */
    private fun norm(s: String) =
        s.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** Positions (row, cell) that are the lower part of a vertical merge. */
    fun mergedCells(tableXml: String): Set<Pair<Int, Int>> {
        val out = HashSet<Pair<Int, Int>>()
        rowRegex.findAll(tableXml).forEachIndexed { ri, row ->
            tcRegex.findAll(row.value).forEachIndexed { ci, cell ->
                if (Regex("<w:vMerge(\\s*/>|\\s+w:val=\"continue\")").containsMatchIn(cell.value))
                    out += ri to ci
            }
        }
        return out
    }

    /** The unit's layout; a "generic" one is worked out from the visit's first table when
     *  that table has content. */
    fun resolvedLayout(visit: Visit): String =
        if (visit.unit.parameterLayout != "generic") visit.unit.parameterLayout
        else (visit.parameterTablesXml.ifEmpty { listOfNotNull(visit.legacyParameterTableXml.ifBlank { null }) }
            .firstOrNull()?.let { xml ->
                val rows = cellTexts(xml)
                // A blank first table leaves the layout as "generic".
                if (ReportImporter.isBlank(rows)) return@let visit.unit.parameterLayout
                ReportImporter.layoutFor(
                    rows, "${visit.unit.make} ${visit.unit.nickname}",
                    "${visit.unit.series} ${visit.unit.model} ${visit.unit.nickname}")
            })
            ?: visit.unit.parameterLayout

    /** The visit with the resolved layout stored on its unit, when it differs. */
    fun withResolvedLayout(visit: Visit): Visit {
        val l = resolvedLayout(visit)
        // The same instance is returned when nothing changes.
        return if (l == visit.unit.parameterLayout) visit
        else visit.copy(unit = visit.unit.copy(parameterLayout = l))
    }

    private fun valueLike(s: String, leftIsLabel: Boolean): Boolean {
        // A short text with a figure and few letters is a value.
        if (s.length > 30) return false
        // A cell with a digit is a value when it has at most 12 letters, as in "230 V".
        if (s.any { it.isDigit() }) return s.count { it.isLetter() } <= 12
        if (!leftIsLabel) return false
        // Without figures only a short, not all-caps word or two beside a label counts.
        if (s.length < 2 || s == s.uppercase()) return false
        return s.matches(Regex("[A-Za-z][A-Za-z ./-]{0,19}"))
            && s.split(" ").size <= 2
    }

    private fun labelFor(row: List<String>, c: Int): Pair<String, Int> {
        // The nearest cell to the left with letters and either no digits or an instance
        // number at its end ("O/P V #2"); else the row's first cell.
        for (i in c - 1 downTo 0) {
            val t = row[i].trim()
            // "O/P V #2" is accepted as a label. "L1" is skipped because its digit is not an
            // instance number.
            if (t.isNotBlank() && t.any { ch -> ch.isLetter() } &&
                (!t.any { ch -> ch.isDigit() } || t.contains(Regex("#\\s*\\d$"))))
                return t to i
        }
        // May return a blank first cell; editableCells then skips the value.
        return row[0].trim() to 0
    }

    /**
     * Write the parameters into the table: layout fields where the layout places them,
     * and address keys (tbl{t}_r{r}_c{c}) whose table is [tableIndex] at their cell.
     */
    fun patch(tableXml: String, layout: String, params: Map<String, String>, tableIndex: Int = 0): String {
        val placed = LinkedHashMap<Pair<Int, Int>, String>()
        placed += placements(cellTexts(tableXml), layout, tableIndex, gridStarts(tableXml))
        for (k in params.keys) {
            val m = keyRegex.find(k) ?: continue
            val (t, r, c) = m.destructured
            // Address keys are put after the layout placements, so a key replaces a layout field
            // placed on the same cell.
            if (t.toInt() == tableIndex) placed[r.toInt() to c.toInt()] = k
        }
        // Returns before any parsing when there is nothing to write.
        if (placed.isEmpty()) return tableXml
        // Lower parts of vertical merges are never written.
        val merged = mergedCells(tableXml)
        // Removed after the address keys are added, so an explicit key on a merge's lower part is
        // dropped too.
        placed.keys.removeAll(merged)

        val single = singleFigureCells(placed, cellTexts(tableXml), params)

        val doc = StringBuilder(tableXml)
        // back to front, so the offsets of earlier cells stay valid
        val rows = rowRegex.findAll(tableXml).toList()
        val rowCells = rows.map { cellRegex.findAll(it.value).toList() }
        val rowTexts = rowCells.map { cells -> cells.map { cellText(it.value) } }
        for (ri in rows.indices.reversed()) {
            for (ci in rowCells[ri].indices.reversed()) {
                val id = placed[ri to ci] ?: continue
                // A cell listed in single is decided by that map alone. A null there becomes "",
                // which the blank check skips, so the other cells of the group are not written
                // from params.
                val value = (if (ri to ci in single) single[ri to ci] else params[id])?.trim() ?: ""
                if (value.isBlank() || value == rowTexts[ri][ci]) continue // never blank or restate a cell
                if (ParameterLayouts.isLabelCell(rowTexts[ri], ci)) continue // a printed label is never a reading
                val cell = rowCells[ri][ci]
                // Cell matches were found inside the row's text, so the row's offset is added to
                // get a position in the whole table.
                val absStart = rows[ri].range.first + cell.range.first
                doc.replace(absStart, absStart + cell.value.length, setCellText(cell.value, value))
            }
        }
        return doc.toString()
    }

    /**
     * For a phased group (x_a, x_b, x_c) placed on one row where only one cell already shows
     * a figure and only one phase has a value: that value goes to the cell with the figure,
     * and the group's other cells get none.
     */
    private fun singleFigureCells(
        placed: Map<Pair<Int, Int>, String>, texts: List<List<String>>, params: Map<String, String>,
    ): Map<Pair<Int, Int>, String?> {
        val out = HashMap<Pair<Int, Int>, String?>()
        val phased = Regex("^(.+)_([abc])$")
        placed.entries.filter { (_, id) -> !keyRegex.matches(id) && phased.matches(id) }
            .groupBy { (coord, id) -> coord.first to id.substringBeforeLast('_') }
            .forEach { (rowBase, cells) ->
                if (cells.size < 2) return@forEach
                // The check reads the table's current text, not the new values.
                val filled = cells.filter { (coord, _) -> texts[coord.first][coord.second].any { c -> c.isDigit() } }
                val readings = listOf("a", "b", "c")
                    .mapNotNull { params["${rowBase.second}_$it"]?.trim()?.takeIf { v -> v.isNotBlank() } }
                // Applies only when exactly one cell already shows a figure and exactly one phase
                // has a reading. Otherwise the group is written as usual.
                if (filled.size == 1 && readings.size == 1) {
                    cells.forEach { e -> out[e.key] = if (e == filled[0]) readings[0] else null }
                }
            }
        return out
    }

    /**
     * Does the third phase column of the carried tables hold the total of the first two?
     *
     * True for a total row headed with only phases A and B. Otherwise amps, kW and kVA rows
     * are weighed: three figures where the first two add up to the third count for a total,
     * the others against. With no such evidence, a single-phase unit counts as total.
     */
    fun thirdIsTotal(visit: Visit, history: List<Visit> = emptyList()): Boolean {
        var totals = 0; var measured = 0
        val figure = Regex("\\d+(\\.\\d+)?")
        for (t in carriedTables(visit, history)) {
            val rows = cellTexts(t)
            for (row in rows) {
                val cols = row.mapNotNull { c -> ParameterLayouts.phaseOf(c)?.takeUnless { it.second }?.first }
                if (row.any { c -> ParameterLayouts.isTotalHeading(c) } && cols.sorted() == listOf(0, 1)) return true
                if (row.any { c -> ParameterLayouts.isTotalHeading(c) } && rowHas(row, "A") && rowHas(row, "B") && !rowHas(row, "C")) return true
                // A quantity label followed by three positive figures.
                for (i in row.indices) {
                    val label = row[i].trim()
                    if (label.none { it.isLetter() } || label.any { it.isDigit() }) continue
                    val q = ParameterLayouts.unitQuantity(label) ?: ParameterLayouts.quantityOf(label, "out")
                    if (q !in setOf("amps", "kw", "kva")) continue
                    // The three cells after the label. A missing or figure-less cell gives null,
                    // and the row is then skipped.
                    val v = (i + 1..i + 3).map { figure.find(row.getOrNull(it) ?: "")?.value?.toDoubleOrNull() }
                    if (v.any { it == null || it <= 0 }) continue
                    // The first two figures count as summing to the third within 6% of the third,
                    // or 0.15 if that is larger. For 10, 12 and 21.5 the gap is 0.5 and the
                    // tolerance is 1.29, so the row counts as a total.
                    if (kotlin.math.abs(v[0]!! + v[1]!! - v[2]!!) <= maxOf(v[2]!! * 0.06, 0.15)) totals++ else measured++
                }
            }
        }
        // More total rows than measured rows gives true. Otherwise any measured row gives false,
        // including a tie. With no rows at all, the unit's phase count decides.
        if (totals > measured) return true
        if (measured > 0) return false
        return visit.unit.phases == 1
    }
    private fun rowHas(row: List<String>, label: String) =
        row.any { it.trim().equals(label, ignoreCase = true) }

    /**
     * When [thirdIsTotal] holds, a photo reading stored on phase A whose label names a total
     * (or names no phase while phase B's label does) is moved to the empty phase C field,
     * with its source and label. Voltage and load-percent fields are left alone.
     */
    internal fun totalsMoved(visit: Visit, history: List<Visit> = emptyList()): Visit {
        if (!thirdIsTotal(visit, history)) return visit
        val layoutIds = ParameterLayouts.fields(visit.unit.parameterLayout).map { it.id }.toSet()
        val p = LinkedHashMap(visit.parameters)
        val s = LinkedHashMap(visit.parameterSources)
        val l = LinkedHashMap(visit.parameterLabels)
        for ((id, v) in visit.parameters) {
            if (!id.endsWith("_a") || v.isBlank()) continue
            val base = id.removeSuffix("_a")
            val c = "${base}_c"
            if (c !in layoutIds) continue
            // Voltages and load percent are per phase even in a total layout, so they are never
            // moved.
            if (base.endsWith("_vll") || base.endsWith("_vln") || base.endsWith("_volts") || base.endsWith("_load_percent")) continue
            // a value already in C stays
            if (!p[c].isNullOrBlank()) continue
            val src = visit.parameterSources[id] ?: ""
            if (!src.startsWith("photo:")) continue
            val label = (visit.parameterLabels[id] ?: "").lowercase()
            val otherLabel = (visit.parameterLabels["${base}_b"] ?: "").lowercase()
            val totalByName = label.contains(Regex("\\btotal\\b"))
                || (label.isNotBlank() && !namesPhase.containsMatchIn(label)
                    && namesPhase.containsMatchIn(otherLabel))
            if (!totalByName) continue
            // The reading moves: the phase A entry, its source and its label are removed.
            p[c] = v; p.remove(id)
            visit.parameterSources[id]?.let { s[c] = it }; s.remove(id)
            visit.parameterLabels[id]?.let { l[c] = it }; l.remove(id)
        }
        return visit.copy(parameters = p, parameterLabels = l, parameterSources = s)
    }
    private val namesPhase = Regex("phase|\\bl[123]\\b|\\bph\\s*[123ab]\\b|n\\s*-\\s*l|l\\s*-\\s*n")

    private val NOT_READINGS = setOf("event", "hist")
    private val spanRegex = Regex("<w:gridSpan\\b[^>]*w:val=\"(\\d+)\"")
    private val beforeRegex = Regex("<w:gridBefore\\b[^>]*w:val=\"(\\d+)\"")

    /** This visit's readings with a figure that no cell of the carried tables shows.
     *  None for a visit without carried tables or an imported one. */
    fun unplaced(visitIn: Visit, history: List<Visit> = emptyList()): List<Pair<ParameterField, String>> {
        val layout = visitIn.unit.parameterLayout
        val carried = carriedTables(visitIn, history)
        // Imported visits and visits without tables are checked before totalsMoved, so they return
        // early.
        if (carried.isEmpty() || visitIn.id.startsWith("imp-")) return emptyList()
        val visit = totalsMoved(visitIn, history)
        val placedCells = mutableSetOf<String>()
        carried.forEachIndexed { t, xml ->
            val grid = cellTexts(xml)
            val merged = mergedCells(xml)
            // A field placed only on a merge's lower part is not counted as shown, so it is listed
            // as unplaced.
            placedCells += placements(grid, layout, t, gridStarts(xml)).filterKeys { it !in merged }.values
        }
        // Menu-coded layouts also list menu readings (m000) that are not layout fields.
        val coded = ParameterLayouts.isMenuCoded(layout)
        val synthetic = if (coded) visit.parameters.keys
            .filter { it.matches(Regex("m\\d{3}")) && ParameterLayouts.fields(layout).none { f -> f.id == it } }
            .sorted().map { id -> ParameterField(id, ParameterLayouts.label(layout, id, visit.parameterLabels), "") }
        else emptyList()
        val all = ParameterLayouts.fields(layout, thirdIsTotal(visit, history)) + synthetic
        return all.mapNotNull { f ->
                val value = visit.parameters[f.id]?.trim() ?: return@mapNotNull null
                // A reading is listed only when it has a digit, has no cell, is not "event" or
                // "hist", and was not carried.
                if (value.isNotBlank() && f.id !in placedCells && f.id !in NOT_READINGS && value.any { it.isDigit() } && visit.parameterSources[f.id] != "carried")
                f to value else null
            }
    }

    /** The unplaced readings as a two-column table under a heading row; empty when there
     *  are none. */
    fun unplacedTableXml(visit: Visit, history: List<Visit> = emptyList()): String {
        val rows = unplaced(visit, history)
        if (rows.isEmpty()) return ""
        val header = listOf(ParameterTableXml.Cell(
            "Readings taken this visit that have no place in the table above", bold = true, gridSpan = 2, shaded = true))
        val body = rows.map { (f, value) ->
            listOf(ParameterTableXml.Cell(f.label),
                ParameterTableXml.Cell(value, alignRight = true))
        }
        return ParameterTableXml.table(listOf(header) + body, listOf(6440, 4000))
    }

    internal fun setCellText(cellXml: String, value: String): String {
        val v = Xml.escape(value)
        val matches = textRegex.findAll(cellXml).toList()
        if (matches.isNotEmpty()) {
            val doc = StringBuilder(cellXml)
            for (m in matches.reversed()) {
                val keep = matches.first() == m
                val openTag = m.value.substring(0, m.value.indexOf('>') + 1)
                // xml:space="preserve" is added when absent so spaces at the value's ends are kept
                // in Word.
                val repl = if (keep)
                    (if (openTag.contains("xml:space")) openTag else openTag.dropLast(1) + " xml:space=\"preserve\">") + v + "</w:t>"
                else ""
                // Matches are replaced from last to first so earlier ranges stay valid. Only the
                // first <w:t> keeps text; the rest are emptied, so the cell shows the value once.
                doc.replace(m.range.first, m.range.last + 1, repl)
            }
            return doc.toString()
        }
        // no <w:t>: inject a run into the first paragraph, reusing its rPr
        val pClose = cellXml.indexOf("</w:p>")
        // A cell without a paragraph is returned unchanged.
        if (pClose < 0) return cellXml
        // The new run takes the formatting of the paragraph mark from the first paragraph's pPr;
        // without one it has no rPr.
        val rPr = Regex("<w:pPr>.*?<w:rPr>(.*?)</w:rPr>.*?</w:pPr>", RegexOption.DOT_MATCHES_ALL)
            .find(cellXml.substring(0, pClose))?.groupValues?.get(1)
        val rpr = rPr?.let { "<w:rPr>$it</w:rPr>" } ?: ""
        val run = "<w:r>$rpr<w:t xml:space=\"preserve\">$v</w:t></w:r>"
        return cellXml.substring(0, pClose) + run + cellXml.substring(pClose)
    }

    /** Every layout prints its carried tables. */
    fun printsCarriedTables(layout: String): Boolean {
        return true
    }

    private fun ownTables(v: Visit) =
        v.parameterTablesXml.ifEmpty { listOfNotNull(v.legacyParameterTableXml.ifBlank { null }) }

    /**
     * The tables to patch and read: the visit's own, or those of a visit it was carried
     * over from when that ancestor has more tables and the same titles in front.
     */
    fun carriedTables(visit: Visit, history: List<Visit> = emptyList()): List<String> {
        var best = ownTables(visit)
        val byId = history.associateBy { it.id }
        var cursor = visit.carriedOverFromVisitId
        val seen = HashSet<String>()
        // seen stops a loop in the carried-over chain. A blank id or an ancestor missing from
        // history ends the walk.
        while (cursor.isNotBlank() && seen.add(cursor)) {
            val ancestor = byId[cursor] ?: break
            val own = ownTables(ancestor)
            // Each later ancestor must beat the current best, not the visit's own tables.
            if (own.size > best.size && titles(own).take(best.size) == titles(best))
                best = own
            cursor = ancestor.carriedOverFromVisitId
        }
        return best
    }

    /** Each table's title, or else its first non-blank cell, lowercased with whitespace
     *  collapsed. */
    fun titles(tables: List<String>): List<String> = tables.map { x ->
            (ReportImporter.titleOf(cellTexts(x)).ifBlank { cellTexts(x).flatten().firstOrNull { it.isNotBlank() } ?: "" })
                .lowercase().replace(Regex("\\s+"), " ").trim()
        }

    /** Cell position -> field id: menu positions for menu-coded layouts; otherwise only the
     *  first table is placed, by the G9000 map or by the layout's grid. */
    fun placements(
        texts: List<List<String>>,
        layout: String,
        tableIndex: Int,
        cols: List<List<Int>>? = null,
    ): Map<Pair<Int, Int>, String> = when {
        // Menu positions apply to every table. The first-table-only rule below is for other
        // layouts.
        ParameterLayouts.isMenuCoded(layout) -> ReportImporter.menuPositions(texts).toMap()
        tableIndex != 0 -> emptyMap()
        layout == "toshiba-g9000" -> ReportImporter.g9000Positions(texts)
        else -> ParameterLayouts.gridPositions(texts, layout, lastLabelWins = true, starts = cols)
    }

    /** The starting grid column of each cell, row by row, from gridBefore and gridSpan. */
    fun gridStarts(tableXml: String): List<List<Int>> =
        rowRegex.findAll(tableXml).map { r ->
            var at = beforeRegex.find(r.value.substringBefore("<w:tc"))?.groupValues?.get(1)?.toIntOrNull() ?: 0
            cellRegex.findAll(r.value).map { c ->
                val span = spanRegex.find(c.value)?.groupValues?.get(1)?.toIntOrNull() ?: 1
                // Returns the cell's start and then advances past its span. With gridBefore 1 and
                // spans 2 and 1, the starts are 1 and 3.
                at.also { at += span }
            }.toList()
        }.toList()

    /**
     * The readings taken this visit, after moving totals. An import keeps those with a
     * source other than "carried"; otherwise a carried value counts only when it differs
     * from the visit it was carried over from.
     */
    fun todays(visitIn: Visit, history: List<Visit> = emptyList()): Map<String, String> =
        totalsMoved(visitIn, history).let { movedVisit ->
        val carried = history.firstOrNull { it.id == movedVisit.carriedOverFromVisitId && it.id != movedVisit.id }
        movedVisit.parameters.filterKeys { id ->
            val s = movedVisit.parameterSources[id] ?: ""
            // For an import, a reading with no source is also left out.
            if (movedVisit.id.startsWith("imp-")) s.isNotBlank() && s != "carried"
            else s != "carried" ||
                carried?.parameters?.get(id)?.trim() != movedVisit.parameters[id]?.trim()
        }
    }

}
