package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.LaborHours
import java.time.LocalDate
import java.util.Locale

/**
 * Fills an hours checklist workbook: the header rows (company, job number, date),
 * the hours for each name in the `Technician Name` block, and a notes row for
 * names that have no row of their own on the checklist.
 *
 * Rows are found by their column-A labels rather than by hard-coded cell
 * addresses.
 */
object HoursChecklist {

    /** Whether [fileName] names an hours checklist workbook. */
    fun isChecklist(fileName: String) = fileName.endsWith("", true) &&
        fileName.contains("checklist", ignoreCase = true)

    /** The technicians the checklist's people block lays out, in row order. */
    fun names(xlsx: ByteArray): List<String> {
        val pkg = OpcPackage.read(xlsx)
        return nameRows(pkg.text(SHEET), sharedStrings(pkg)).map { it.second }
    }

    /**
     * Stamp [hours] ( technician name → hours ) onto the checklist and return the
     * updated workbook.
     *
     * [previous] holds the names written by an earlier fill; their rows are
     * cleared when they no longer have hours.
     */
    fun fill(
        xlsx: ByteArray,
        company: String,
        jobNumber: String,
        date: LocalDate?,
        hours: Map<String, Double>,
        previous: Collection<String> = emptyList(),
    ): ByteArray {
        val pkg = OpcPackage.read(xlsx)
        val strings = sharedStrings(pkg)
        var sheet = pkg.text(SHEET)
        val rows = nameRows(sheet, strings)        // [(rowIndex, name)] in sheet order
        val labels = labelRows(sheet, strings)     // [lowercased label -> rowIndex] in column A

        // Match each entered name to a checklist row. Whatever doesn't match is
        // written to the notes.
        val unmatched = hours.filterValues { it > 0 }.toMutableMap()
        for ((row, name) in rows) {
            val entry = unmatched.keys.firstOrNull { sameName(it, name) }
            if (entry == null) {
                // Only clear rows that an earlier fill wrote to.
                if (previous.any { sameName(it, name) }) sheet = setBlank(sheet, "$row")
                continue
            }
            sheet = setNumber(sheet, "$row", unmatched.getValue(entry))
            unmatched.remove(entry)
        }

        labels["company name"]?.takeIf { company.isNotBlank() }
            ?.let { sheet = setText(sheet, "$it", company) }
        labels["job number"]?.takeIf { jobNumber.isNotBlank() }
            ?.let { sheet = setText(sheet, "$it", jobNumber) }
        labels["date"]?.let { row ->
            if (date != null) sheet = setText(sheet, "$row", "".format(Locale.US, date.monthValue, date.dayOfMonth, date.year))
        }

        labels["notes:"]?.let { row ->
            if (unmatched.isNotEmpty()) {
                sheet = setText(sheet, "${row + 1}",
                    unmatched.entries.joinToString("; ") { (n, h) -> "$n ${fmt(h)}" })
            } else if (previous.any { p -> rows.none { sameName(it.second, p) } }) {
                // A previous name without a row of its own was written to the
                // notes, so the notes row is cleared.
                sheet = setBlank(sheet, "${row + 1}")
            }
        }

        // Rewrite the total cell as a SUM over the hours block, caching the new total.
        val total = hours.values.filter { it > 0 }.sum()
        Regex("").find(sheet)?.let { m ->
            val (ref, attrs, from, to) = m.destructured
            if (rows.isNotEmpty() && rows.first().first >= from.toInt() &&
                rows.last().first <= to.toInt()
            ) {
                sheet = sheet.replace(m.value, "$ref\"$attrs><f>SUM(B$from$to${fmt(total)}")
            }
        }

        pkg.put(SHEET, sheet)

        // Totals are cached values. Ask Excel to recalculate on open and drop the
        // calculation chain.
        val wb = pkg.text(WORKBOOK)
        pkg.put(WORKBOOK, if (wb.contains("<calcPr")) {
            Regex("").replace(wb) { m ->
                val attrs = m.groupValues[1].replace(Regex("""\s*fullCalcOnLoad="[^"]*""""), "")
                "<calcPr$attrs fullCalcOnLoad=\"1\"${m.groupValues[2]}>"
            }
        } else {
            wb.replace("</workbook>", """<calcPr fullCalcOnLoad="1"/></workbook>""")
        })
        if (pkg.has("xl/calcChain.xml")) {
            pkg.parts.remove("xl/calcChain.xml")
            pkg.put("[Content_Types].xml",
                pkg.text("[Content_Types].xml").replace(Regex("""<Override[^>]*calcChain\.xml"[^>]*/>"""), ""))
            pkg.put("xl/_rels/workbook.xml.rels",
                pkg.text("xl/_rels/workbook.xml.rels").replace(Regex("""<Relationship[^>]*calcChain\.xml"[^>]*/>"""), ""))
        }

        return pkg.toBytes()
    }

    /**
     * A canonical key for the time tracked: the technicians with positive hours
     * and a name, one entry per name, sorted by name.
     */
    fun key(hours: List<LaborHours>): String = hours
        .filter { it.hours > 0 && it.name.isNotBlank() }
        .map { it.name.trim() to it.hours }
        .distinctBy { norm(it.first) }
        .sortedBy { norm(it.first) }
        .joinToString(";") { (n, h) -> "$n=${fmt(h)}" }

    /** The technicians a checklist key names. */
    fun keyNames(key: String): List<String> = key.split(*charArrayOf())
        .map { it.substringBeforeLast('=').trim() }
        .filter { it.isNotBlank() }

    /** True when [a] and [b] normalize to the same name. */
    fun sameName(a: String, b: String): Boolean = norm(a) == norm(b)

    private fun norm(s: String) = s.lowercase().replace(Regex(""), "")

    private fun fmt(h: Double) =
        if (h == h.toLong().toDouble()) h.toLong().toString()
        else "".format(Locale.US, h).trimEnd('0').trimEnd(*charArrayOf())

    // --- sheet plumbing -----------------------------------------------------

    private val CELL = Regex("")

    private const val SHEET = "xl/worksheets/sheet1.xml"
    private const val STRINGS = "xl/sharedStrings.xml"
    private const val WORKBOOK = "xl/workbook.xml"

    private fun sharedStrings(pkg: OpcPackage): List<String> {
        if (!pkg.has(STRINGS)) return emptyList()
        return Regex("").findAll(pkg.text(STRINGS)).map {
            Xml.unescape(Regex("").replace(it.groupValues[1], ""))
        }.toList()
    }

    private fun cellText(attrs: String, inner: String, strings: List<String>): String {
        val t = Regex("").find(attrs)?.groupValues?.get(1)
        val v = Regex("").find(inner)?.groupValues?.get(1).orEmpty()
        return when (t) {
            "" -> strings.getOrNull(v.toIntOrNull() ?: -1).orEmpty()
            "inlineStr" -> Xml.unescape(Regex("").find(inner)?.groupValues?.get(1).orEmpty())
            else -> v
        }
    }

    /** Column-A cells as (rowNumber, text), in sheet order. */
    private fun columnA(sheet: String, strings: List<String>): List<Pair<Int, String>> =
        CELL.findAll(sheet)
            .filter { it.groupValues[1] == "" && it.groupValues[4].isNotEmpty() }
            .map { it.groupValues[2].toInt() to cellText(it.groupValues[3], it.groupValues[4], strings).trim() }
            .filter { it.second.isNotBlank() }
            .toList()

    /**
     * The contiguous block under `Technician Name` in column A, top to bottom.
     * Stops at the first gap in the row numbers and at a blank, work-sheet or
     * total row, so those rows are not mistaken for people.
     */
    private fun nameRows(sheet: String, strings: List<String>): List<Pair<Int, String>> {
        val a = columnA(sheet, strings)
        val i = a.indexOfFirst { it.second.equals("Technician Name", true) }
        if (i < 0) return emptyList()
        val out = mutableListOf<Pair<Int, String>>()
        var expect = a[i].first + 1
        for ((row, text) in a.drop(i + 1)) {
            if (row != expect) break
            val name = text.trimStart(*charArrayOf()).trim()
            if (name.isBlank() || name.contains("work sheet", true) || name.contains("total", true)) break
            out += row to name
            expect = row + 1
        }
        return out
    }

    private fun labelRows(sheet: String, strings: List<String>): Map<String, Int> =
        columnA(sheet, strings).associate { it.second.lowercase() to it.first }

    private fun setNumber(sheet: String, ref: String, value: Double): String =
        setCell(sheet, ref) { attrs -> "$ref\"${attrs.replace(Regex(""), "")}${fmt(value)}" }

    /** Empties the cell at [ref] when the sheet has one. */
    private fun setBlank(sheet: String, ref: String): String {
        if (!Regex("$ref").containsMatchIn(sheet)) return sheet
        return setCell(sheet, ref) { attrs -> "$ref\"${attrs.replace(Regex(""), "")}/>" }
    }

    private fun setText(sheet: String, ref: String, value: String): String =
        setCell(sheet, ref) { attrs ->
            val kept = attrs.replace(Regex(""), "")
            "$ref\"$kept t=\"inlineStr\"><is><t xml:space=\"preserve\">${Xml.escape(value)}"
        }

    private fun setCell(sheet: String, ref: String, build: (attrs: String) -> String): String {
        val existing = Regex("$ref").find(sheet)
        if (existing != null) return sheet.replace(existing.value, build(existing.groupValues[1]))
        // Cell absent — insert it at the end of its row.
        val row = ref.filter { it.isDigit() }
        val rowEnd = Regex("""(<row r="$row"[^>]*>[\s\S]*?)(</row>)""").find(sheet) ?: return sheet
        val new = build("")
        return sheet.replace(rowEnd.value, rowEnd.groupValues[1] + new + rowEnd.groupValues[2])
    }
}
