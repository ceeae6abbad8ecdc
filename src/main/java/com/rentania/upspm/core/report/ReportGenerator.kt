package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.ChemistryDecision
import com.rentania.upspm.core.battery.LithiumOutlook
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.io.readBytes

/**
 * Fills the bundled .docx template with a visit's values and returns the
 * finished report. Tokens come from [ReportTokens], charts from [ChartXml].
 */
class ReportGenerator(
    private val template: ByteArray,
    private val creator: String = "Acme Field Service",
) {

    /** The work-performed lines of a repair report, in place of the checklist step. */
    internal val REPAIR_SCOPE = listOf(
        "Investigate the problem reported.",
        "Repair or service the equipment as needed.",
        "Record the work, the parts and the unit's status on departure.",
    )

    /**
     * This matches a self-closing <w:p .../> or a whole paragraph. The tempered repeat never
     * crosses a </w:p>, so a match can't run into the next paragraph.
     */
    private val anyParagraph = Regex(
        """<w:p\b[^>]*?(?:/>|>(?:(?!</w:p>).)*?</w:p>)""",
        RegexOption.DOT_MATCHES_ALL,
    )
    /**
     * The tempered part keeps a match from starting at an earlier paragraph. The match ends at the
     * first </w:p> after the step's text.
     */
    private val scopeParagraph = Regex(
        """<w:p\b[^>]*>(?:(?!</w:p>).)*?Complete an all-points checklist\..*?</w:p>""",
        RegexOption.DOT_MATCHES_ALL,
    )
    private val batteriesParagraph = Regex(
        """<w:p\b[^>]*>(?:(?!</w:p>).)*?\{\{notes\.batteries\}\}.*?</w:p>""",
        RegexOption.DOT_MATCHES_ALL,
    )
    private val checklistParagraph = Regex(
        """<w:p\b[^>]*>(?:(?!</w:p>).)*?\{\{notes\.checklist\}\}.*?</w:p>""",
        RegexOption.DOT_MATCHES_ALL,
    )
    private val outlookParagraph = Regex(
        """<w:p\b[^>]*>(?:(?!</w:p>).)*?\{\{notes\.outlook\}\}.*?</w:p>""",
        RegexOption.DOT_MATCHES_ALL,
    )
    /**
     * Captures the width and height, in EMU, of an inline drawing's extent.
     */
    private val splitExtent = Regex("""<wp:extent cx="(\d+)" cy="(\d+)"/>""")

    /**
     * Builds one report. Charts, trends, outlook and Generex are used only on the standard path.
     * The PDU branch takes only photos and signature, and the repair branch also takes history and
     * chemistry.
     */
    fun generate(
        visitIn: Visit,
        photos: Map<String, ReportImage> = emptyMap(),
        signature: ReportImage? = null,
        trends: List<TrendChart.Data> = emptyList(),
        generex: GenerexImages? = null,
        chemistry: ChemistryDecision? = null,
        outlook: OutlookChart.Data? = null,
        history: List<Visit> = emptyList(),
    ): ByteArray {
        val pkg = OpcPackage.read(template)
        var doc = pkg.text(DOCUMENT)
        val visit0 = LegacyTables.withResolvedLayout(visitIn)
        // A PDU report has its own layout and always reads as a PM.
        val pdu = visit0.isPdu
        val job = if (pdu) JobType.PM else JobType.forReport(visit0)
        // Report wording follows the classification, whatever the visit's own
        // summary says.
        val visit1 = if (pdu || job == JobType.of(visit0)) visit0
            else visit0.copy(jobSummary = job.summary)

        // PM / new-battery reports carry no fault: the notes are replaced by
        // the work note alone.
        val visit = if (job.positive) {
            visit1.copy(serviceNotes = ServiceNotes(
                batteries = JobType.positiveBatteriesNote(visit1, job),
            ))
        } else {
            visit1
        }

        // This runs before the PDU and repair branches, so whichever branch follows works on the
        // trimmed document.
        if (job.positive) doc = onlyTheWork(doc, job)

        if (pdu) {
            return generatePdu(pkg, doc, visit, photos, signature)
        }

        // A repair report has its own layout.
        if (job.repair) {
            return generateRepair(pkg, doc, visit, photos, signature, history, chemistry)
        }

        doc = renderChecklist(doc, visit)
        doc = renderParameterTable(doc, visit, history)

        // Chemistry is detected on visit0, before the summary and notes are rewritten.
        val lithium0 = (chemistry ?: BatteryChemistry.detect(visit0)).lithium
        // Measured lithium impedance brings the string charts back; otherwise a
        // lithium visit prints the module summary in place of the charts.
        val lithiumCharts = lithium0 && LithiumOutlook.impedanceRead(visit1.stringTests)
        val lithium = lithium0 && !lithiumCharts
        val notToday = VisitFactory.carriedStrings(visit0, history)
        // A string not re-read this visit stays out of the charts.
        val charted0 = if (notToday.isEmpty()) visit
            else visit.copy(stringTests = visit.stringTests.filter { it.label !in notToday })
        val charted = if (lithiumCharts) {
            charted0.copy(stringTests = LithiumOutlook.withoutLines(charted0.stringTests))
        } else {
            charted0
        }
        // This is built from the unfiltered strings. A carried string with no jars, or a template
        // sample, is not named in the notice.
        val notTodayCharted = visit.stringTests.filter {
            it.label in notToday && it.jars.isNotEmpty() && !ChartImport.isTemplateSample(it)
        }
        // The previous report's date is named only when all those strings
        // come from one date.
        val notRetested = notTodayCharted.map { it.label }
        // Each non-blank carried date counts once. singleOrNull gives null when there are no dates
        // or two different ones, and the visit's carriedOverFromDate is used instead.
        val testedOn = visit.stringTests
            .filter { it.label in notRetested }
            .map { it.carriedFromDate }
            .filter { it.isNotBlank() }
            .distinct()
            .singleOrNull()
        val notice = notRetestedLine(notRetested, testedOn ?: visit0.carriedOverFromDate)
        // Trend and outlook charts print only when the visit asks for the outlook.
        val outlookOn = visit0.outlookInReport
        // Trends are dropped entirely when the outlook is off.
        val chartTrends = if (outlookOn) trends else emptyList()
        doc = renderCharts(
            xml0 = doc,
            visit = charted,
            pkg = pkg,
            trends = chartTrends,
            generex = if (job.positive) null else generex,
            lithium = lithium,
            outlook = if (lithiumCharts || !outlookOn) null else outlook,
            notice = notice,
            lithiumCharts = lithiumCharts,
        )
        doc = GenerexSection.fillHeader(doc, visit.unit.network)
        doc = renderEvents(doc, visit)
        // The outlook paragraph is removed only after renderEvents, which places the event log
        // after it. Removing it first would put the event log after the Batteries paragraph
        // instead.
        doc = outlookParagraph.replace(doc, "")
        val shown = Narrative.printable(visit, history)
        // This has to run before replaceTokens. It finds the paragraphs to drop by their
        // {{notes.*}} token text, which is gone once the tokens are filled.
        doc = withoutBlankNotes(doc, shown)
        doc = replaceTokens(doc, ReportTokens.from(shown))
        // Runs keep their leading and trailing spaces.
        doc = doc.replace("<w:t>", """<w:t xml:space="preserve">""")
        // Photos already shown in the Generex section are not repeated in the
        // appendix.
        val printedPhotos = if (generex == null || generex.isEmpty() || job.positive
                || generex.samePhotos.isEmpty()) photos
            else photos - generex.samePhotos
        // Jobs with typed notes only get no appendix, so no photos and no signature.
        if (!job.typedNotesOnly) {
            doc = Appendix(pkg).render(doc, visit, printedPhotos, signature)
        }
        doc = PageFlow.keepTablesTogether(doc)

        pkg.put(DOCUMENT, doc)
        scrubProperties(pkg)
        if (visit.trackChanges) keepTrackChanges(pkg)
        return pkg.toBytes()
    }

    /**
     * The PDU report: PDU tables in place of the parameter table, no string
     * charts and no battery notes.
     */
    private fun generatePdu(
        pkg: OpcPackage,
        doc0: String,
        visit: Visit,
        photos: Map<String, ReportImage>,
        signature: ReportImage?,
    ): ByteArray {
        var doc = doc0
        // A PDU has no batteries to test.
        doc = removeParagraph(doc) { it.trim() == "Test the batteries." }
        doc = renderChecklist(doc, visit)
        doc = renderPduTables(doc, visit)
        // With no strings, trends, outlook or notice, renderCharts removes the chart block
        // entirely.
        doc = renderCharts(doc, visit.copy(stringTests = emptyList()), pkg)
        doc = renderEvents(doc, visit)
        doc = outlookParagraph.replace(doc, "")
        // The Batteries row goes entirely, with the empty line in front of it.
        doc = removeParagraph(doc, withEmptyBefore = true) { "{{notes.batteries}}" in it }
        // This works only while the heading is a single text run reading exactly "UPS Notes".
        doc = doc.replace(">UPS Notes<", ">PDU Notes<")
        val shown = Narrative.printable(visit)
        doc = withoutBlankNotes(doc, shown)
        val tokens = ReportTokens.from(shown).toMutableMap()
        // UPS-only tokens a PDU never fills in.
        for (key in listOf(
            "battery.model", "battery.date", "battery.installed",
            "battery.total_qty", "unit.runtime", "flags.batt_conn", "flags.batt_monitor",
        )) {
            // These overwrite whatever ReportTokens gave, so these cells always read N/A.
            tokens[key] = "N/A"
        }
        doc = replaceTokens(doc, tokens)
            .replace("<w:t>", """<w:t xml:space="preserve">""")
        doc = Appendix(pkg).render(doc, visit, photos, signature)
        doc = PageFlow.keepTablesTogether(doc)
        pkg.put(DOCUMENT, doc)
        scrubProperties(pkg, title = "PDU Service Report")
        if (visit.trackChanges) keepTrackChanges(pkg)
        return pkg.toBytes()
    }

    private fun generateRepair(
        pkg: OpcPackage,
        doc0: String,
        visit: Visit,
        photos: Map<String, ReportImage>,
        signature: ReportImage?,
        history: List<Visit>,
        chemistry: ChemistryDecision?,
    ): ByteArray {
        var doc = doc0
        // The notes cell is rebuilt with {{notes.*}} tokens that the token pass below fills, so
        // this must come before replaceTokens.
        doc = repairNotesCell(doc, visit)
        // A repair report carries no checklist.
        doc = removeTable(doc, "{{ck.left.text}}")

        val repair = RepairNotes
        val todays = repair.todaysParameters(visit)
        // With the stored legacy table blanked, renderParameterTable can never fall back to it in
        // place of today's values.
        val readVisit = visit.copy(
            parameters = todays,
            legacyParameterTableXml = "",
            parameterTablesXml = emptyList(),
        )
        if (todays.isEmpty()) {
            // Nothing read today: no parameter table at all.
            doc = removeTable(doc, "{{p.layout_title}}")
        } else {
            doc = renderParameterTable(doc, readVisit, emptyList())
        }

        // Only the strings measured on this visit are charted.
        val notToday = VisitFactory.carriedStrings(visit, history)
        val tested = visit.stringTests
            .filter { it.label !in notToday && it.jars.isNotEmpty() && !ChartImport.isTemplateSample(it) }
        val lithium0 = (chemistry ?: BatteryChemistry.detect(visit)).lithium
        val lithiumCharts = lithium0 && LithiumOutlook.impedanceRead(tested)
        val charted = visit.copy(
            stringTests = if (lithiumCharts) LithiumOutlook.withoutLines(tested) else tested,
        )
        doc = renderCharts(
            doc,
            charted,
            pkg,
            lithium = lithium0 && !lithiumCharts && tested.isNotEmpty(),
            lithiumCharts = lithiumCharts,
        )

        // The empty lines after the action-required table fold into small spacers.
        val altIdx = doc.indexOf("{{visit.action_required}}")
        // The table is located by the {{visit.action_required}} token, so this runs before tokens
        // are replaced. If the token is gone, altIdx is -1 and nothing changes.
        doc = foldEmptyLines(doc, altIdx)
        val shown = Narrative.printable(visit, history).copy(parameters = todays)
        val tokens = ReportTokens.from(shown).toMutableMap()
        val notes = visit.serviceNotes
        // Every note prints trimmed.
        for ((key, _) in repair.SECTIONS) {
            // These override the note tokens that ReportTokens produced.
            tokens["notes.$key"] = repair.text(notes, key).trim()
        }
        // One part needs no introduction; several start on a new line.
        val parts = repair.parts(notes)
        // With one part, the text prints right after the "Parts replaced:" label. With two or
        // more, it gets a leading newline so the list starts below the label.
        tokens["notes.parts"] = if (parts.size <= 1) repair.partsText(notes)
            else "\n" + repair.partsText(notes)
        doc = replaceTokens(doc, tokens).replace("<w:t>", """<w:t xml:space="preserve">""")
        doc = Appendix(pkg).render(
            doc,
            visit.copy(parameters = emptyMap()),
            photos,
            signature,
        )
        doc = PageFlow.keepTablesTogether(doc)

        pkg.put(DOCUMENT, doc)
        scrubProperties(pkg)
        if (visit.trackChanges) keepTrackChanges(pkg)
        return pkg.toBytes()
    }

    /**
     * Rewrites the two cells of a repair report. The notes cell gets one
     * labelled paragraph per written note, built from the Batteries paragraph's
     * own shape, with the parts list before the departure note. The scope cell
     * gets the [REPAIR_SCOPE] lines in place of the checklist step.
     */
    internal fun repairNotesCell(xml: String, visit: Visit): String {
        var out = xml
        val repair = RepairNotes
        val notes = visit.serviceNotes

        batteriesParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            // The paragraphs start right after the cell properties, if any.
            val propsEnd = out.indexOf("</w:tcPr>", cellStart)
                .takeIf { it in cellStart until cellEnd }
                ?.let { it + "</w:tcPr>".length }
                ?: (cellStart + "<w:tc>".length)
            // An empty spacer paragraph between sections.
            val gap = "<w:p><w:pPr><w:ind w:left=\"342\"/><w:rPr><w:sz w:val=\"14\"/>" +
                "<w:szCs w:val=\"16\"/></w:rPr></w:pPr></w:p>"

            // Each note paragraph is a copy of the Batteries paragraph with its label and token
            // swapped. Its w14:paraId is removed so the copies don't all repeat one id.
            fun para(label: String, token: String): String =
                Regex("w14:paraId=\"[^\"]*\"").replace(
                    m.value.replace(">Batteries:<", ">${Xml.escape(label)}:<")
                        .replace("{{notes.batteries}}", "{{$token}}"),
                    "",
                )

            val sections = repair.SECTIONS.map { (key, label) -> Triple(key, label, repair.text(notes, key)) }
            // The order is the written notes in SECTIONS order except departure, then the parts
            // paragraph when there are parts, then departure last.
            val paras =
                sections.filter { it.first != "departure" && it.third.isNotBlank() }
                    .map { para(it.second, "notes.${it.first}") } +
                    listOfNotNull(para("Parts replaced", "notes.parts").takeIf { repair.parts(notes).isNotEmpty() }) +
                    // The departure note closes the cell.
                    sections.filter { it.first == "departure" && it.third.isNotBlank() }
                        .map { para(it.second, "notes.${it.first}") }
            // A table cell must still hold a paragraph, so with no notes and no parts an empty one
            // stands in.
            val body = if (paras.isEmpty()) "<w:p/>" else paras.joinToString(gap)
            if (cellStart >= 0 && cellEnd > cellStart) {
                // Everything in the cell after its properties is replaced. The other paragraphs of
                // the cell go.
                out = out.substring(0, propsEnd) + body + out.substring(cellEnd)
            }
        }

        scopeParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart)
                .takeIf { it in cellStart until cellEnd }
                ?.let { it + "</w:tcPr>".length }
                ?: (cellStart + "<w:tc>".length)
            val rows = REPAIR_SCOPE.joinToString("") { line ->
                m.value.replace("Complete an all-points checklist.", Xml.wordText(line))
            }
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) + rows + out.substring(cellEnd)
            }
        }
        return out
    }

    /**
     * Between the table after [from] and the section properties, empty
     * paragraphs outside tables become small spacers, a run of them showing as
     * one.
     */
    internal fun foldEmptyLines(xml: String, from: Int): String {
        if (from < 0) return xml
        val tblEnd = xml.indexOf("</w:tbl>", from)
        if (tblEnd < 0) return xml
        val start = tblEnd + "</w:tbl>".length
        // end is the last <w:sectPr> in the document; nothing from there on is touched.
        val end = xml.lastIndexOf("<w:sectPr")
        if (end <= start) return xml

        val spacer = "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\"/>" +
            "<w:rPr><w:sz w:val=\"4\"/><w:szCs w:val=\"4\"/></w:rPr></w:pPr></w:p>"
        val out = StringBuilder(xml.substring(0, start))
        var tableDepth = 0
        var needSpacer = false
        // Paragraphs, self-closing paragraphs and table bounds, in document order.
        val block = Regex(
            """<w:tbl>|</w:tbl>|<w:p\b[^>]*?/>|<w:p\b[^>]*>(?:(?!</w:p>).)*?</w:p>""",
            RegexOption.DOT_MATCHES_ALL,
        )
        var pos = start
        while (pos < end) {
            // A match starting at or past the section properties is ignored, and the rest up to
            // end is copied as is.
            val m = block.find(xml, pos)?.takeIf { it.range.first < end }
            if (m == null) {
                out.append(xml, pos, end)
                break
            }
            val gap = xml.substring(pos, m.range.first)
            // Outside tables, whitespace between blocks is dropped. Any other text between them is
            // kept, and a pending spacer is written in front of it first.
            if (tableDepth > 0 || gap.isNotBlank()) {
                if (needSpacer) {
                    out.append(spacer)
                    needSpacer = false
                }
                out.append(gap)
            }
            val tag = m.value
            // Three empty paragraphs followed by a text paragraph leave one spacer and then the
            // text paragraph.
            when {
                tag == "<w:tbl>" -> {
                    // A pending spacer goes in front of a top-level table.
                    if (tableDepth == 0 && needSpacer) {
                        out.append(spacer)
                        needSpacer = false
                    }
                    tableDepth++
                    out.append(tag)
                }
                tag == "</w:tbl>" -> {
                    tableDepth--
                    out.append(tag)
                }
                // Inside a table everything is kept as it is.
                tableDepth > 0 -> out.append(tag)
                // A paragraph is empty when it carries no text, drawing, break,
                // picture or object.
                !Regex("<w:t[ >]|<w:drawing|<w:br|<w:pict|<w:object").containsMatchIn(tag) ->
                    needSpacer = true
                else -> {
                    if (needSpacer) {
                        out.append(spacer)
                        needSpacer = false
                    }
                    out.append(tag)
                }
            }
            pos = m.range.last + 1
        }
        // Empty paragraphs right before the section properties still leave one spacer.
        if (needSpacer) out.append(spacer)
        out.append(xml.substring(end))
        return out.toString()
    }

    /** Removes the table that carries [token]. */
    internal fun removeTable(xml: String, token: String): String {
        // Only the first occurrence of the token counts. The table runs from the nearest <w:tbl>
        // before the token through the next </w:tbl> after it.
        val tok = xml.indexOf(token).takeIf { it >= 0 } ?: return xml
        val start = xml.lastIndexOf("<w:tbl>", tok).takeIf { it >= 0 } ?: return xml
        val end = (xml.indexOf("</w:tbl>", tok).takeIf { it >= 0 } ?: return xml) + "</w:tbl>".length
        return xml.substring(0, start) + xml.substring(end)
    }

    /** Replaces the parameter table with the PDU's section tables. */
    private fun renderPduTables(xml: String, visit: Visit): String {
        val tok = xml.indexOf("{{p.layout_title}}").takeIf { it >= 0 } ?: return xml
        val start = xml.lastIndexOf("<w:tbl>", tok).takeIf { it >= 0 } ?: return xml
        val end = (xml.indexOf("</w:tbl>", tok).takeIf { it >= 0 } ?: return xml) + "</w:tbl>".length
        return xml.substring(0, start) +
            PduTables.word(Pdu.sectionsOf(visit), visit.unit) +
            xml.substring(end)
    }

    /** Removes the first paragraph whose visible text satisfies [match].
     *
     * @param withEmptyBefore also removes an empty paragraph directly in front
     * of it.
     */
    internal fun removeParagraph(
        xml: String,
        withEmptyBefore: Boolean = false,
        match: (String) -> Boolean,
    ): String {
        var prev: MatchResult? = null
        for (m in anyParagraph.findAll(xml)) {
            if (m.value.startsWith("<w:pPr") || m.value.startsWith("<w:pict")) continue
            // The text is the raw contents of every <w:t> in the paragraph joined together, so a
            // phrase split across runs still matches. Entities stay escaped.
            val text = Regex("""<w:t(?:\s[^>]*)?>([^<]*)</w:t>""").findAll(m.value)
                .joinToString("") { it.groupValues[1] }
            if (!match(text)) { prev = m; continue }
            val p = prev
            // The earlier paragraph goes too only when it touches the match with nothing in
            // between and has no text, drawing or break.
            val emptyBefore = withEmptyBefore && p != null &&
                p.range.last + 1 == m.range.first &&
                !Regex("<w:t[ >]|<w:drawing|<w:br").containsMatchIn(p.value)
            // In that case the cut runs from the start of the empty paragraph to the end of the
            // match.
            val range = if (emptyBefore) p!!.range else m.range
            return xml.substring(0, range.first) + xml.substring(m.range.last + 1)
        }
        return xml
    }

    /**
     * A PM or new-battery report carries its work and nothing else: the
     * document after the action-required table is dropped, the Batteries label
     * takes the job's wording, and the checklist step becomes the job's work
     * lines.
     */
    internal fun onlyTheWork(xml: String, job: JobType): String {
        var out = xml

        // Everything between the action-required table and the section
        // properties goes.
        val actionTok = out.indexOf("{{visit.action_required}}")
        var tblEnd = -1
        if (actionTok >= 0) {
            out.indexOf("</w:tbl>", actionTok).takeIf { it >= 0 }?.let { tblEnd = it + "</w:tbl>".length }
        }
        val sect = out.lastIndexOf("<w:sectPr")
        // The cut happens only when the table closes before the section properties. A single empty
        // paragraph stands in for what was removed.
        if (tblEnd >= 0 && tblEnd < sect) {
            out = out.substring(0, tblEnd) + "<w:p/>" + out.substring(sect)
        }

        // The notes cell keeps only the Batteries paragraph, labelled for the job.
        batteriesParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart)
                .takeIf { it in cellStart until cellEnd }
                ?.let { it + "</w:tcPr>".length }
                ?: (cellStart + "<w:tc>".length)
            if (cellStart >= 0 && cellEnd > cellStart) {
                val one = m.value
                    .replace(">Batteries:<", ">${job.reportLabel}:<")
                // The cell keeps only this paragraph, still holding {{notes.batteries}} for the
                // token pass.
                out = out.substring(0, propsEnd) + one + out.substring(cellEnd)
            }
        }

        // The scope cell lists the job's work, each line in the checklist
        // step's paragraph.
        scopeParagraph.find(out)?.let { m ->
            val cellStart = out.lastIndexOf("<w:tc>", m.range.first)
            val cellEnd = out.indexOf("</w:tc>", m.range.last)
            val propsEnd = out.indexOf("</w:tcPr>", cellStart)
                .takeIf { it in cellStart until cellEnd }
                ?.let { it + "</w:tcPr>".length }
                ?: (cellStart + "<w:tc>".length)
            // newUnit is checked first, so a new-unit job gets the install lines even if
            // newBatteries is also set.
            val lines = when {
                job.newUnit -> listOf(
                    "Install the new UPS and its batteries.",
                    "Start the unit up and verify its operation.",
                    "Leave the unit in normal operation.",
                )
                !job.newBatteries -> listOf(
                    "Remove the failed batteries and install the replacements.",
                    "Check placement and connections of the replacement batteries.",
                    "Return the unit to normal operation.",
                )
                else -> listOf(
                    "Remove the existing batteries and install the new set.",
                    "Check placement and connections of the new batteries.",
                    "Return the unit to normal operation on the new set.",
                )
            }
            val rows = lines.joinToString("") { line ->
                m.value.replace("Complete an all-points checklist.", Xml.wordText(line))
            }
            if (cellStart >= 0 && cellEnd > cellStart) {
                out = out.substring(0, propsEnd) + rows + out.substring(cellEnd)
            }
        }
        return out
    }

    /** Shades the cells of [MANUAL_TOKENS] with [MANUAL_FILL]. */
    private fun shadeManualCells(xml: String): String {
        var out = xml
        for (tok in MANUAL_TOKENS) {
            val pos = out.indexOf(tok)
            if (pos < 0) continue
            // The cell's opening tag may be bare or carry attributes, so both forms are searched
            // and the nearer one is taken.
            val start = maxOf(out.lastIndexOf("<w:tc>", pos), out.lastIndexOf("<w:tc ", pos))
            if (start < 0) continue
            // Word expects the cell properties in schema order: shd comes before
            // noWrap, tcMar, textDirection, tcFitText, vAlign and hideMark.
            val after = out.indexOf('>', start) + 1
            val shd = """<w:shd w:val="clear" w:color="auto" w:fill="${MANUAL_FILL}"/>"""
            val prStart = out.indexOf("<w:tcPr>", after)
            // A <w:tcPr> counts as this cell's only when it lies between the cell's opening tag
            // and the token. Otherwise a new one is made right after the tag.
            if (after <= prStart && prStart < pos) {
                val end = out.indexOf("</w:tcPr>", prStart)
                val props = out.substring(prStart, end)
                val patched = if (props.contains("<w:shd ")) {
                    // Re-shade in place rather than adding a second shd.
                    props.replace(Regex("<w:shd [^>]*/>"), shd)
                } else {
                    val marker = listOf(
                        "<w:noWrap", "<w:tcMar", "<w:textDirection",
                        "<w:tcFitText", "<w:vAlign", "<w:hideMark",
                    ).map { props.indexOf(it) }.filter { it >= 0 }.minOrNull()
                    // When none of those elements is present, shd goes at the end of the
                    // properties.
                    if (marker == null) props + shd
                    else props.substring(0, marker) + shd + props.substring(marker)
                }
                out = out.substring(0, prStart) + patched + out.substring(end)
            } else {
                out = out.substring(0, after) + "<w:tcPr>$shd</w:tcPr>" + out.substring(after)
            }
        }
        return out
    }

    /**
     * Adds an event-log paragraph, made from the checklist paragraph's shape,
     * after the outlook paragraph or, failing that, the batteries paragraph.
     */
    private fun renderEvents(xml: String, visit: Visit): String {
        if (visit.serviceNotes.events.isBlank()) return xml
        val cl = checklistParagraph.find(xml) ?: return xml
        val bm = outlookParagraph.find(xml) ?: batteriesParagraph.find(xml) ?: return xml
        val one = cl.value
            .replace(">Checklist:<", ">Event log:<")
            .replace("{{notes.checklist}}", "{{notes.events}}")
            .replace("""w14:paraId="[^"]*"""".toRegex(), """w14:paraId="5A77100D"""")
        // An empty spacer paragraph ahead of the event field.
        val gap = "<w:p><w:pPr><w:ind w:left=\"342\"/></w:pPr></w:p>"
        // The gap and the event-log paragraph go right after the anchor paragraph.
        return xml.substring(0, bm.range.last + 1) + gap + one +
            xml.substring(bm.range.last + 1)
    }

    /** Removes the paragraphs of the notes that are blank in [shown]. */
    internal fun withoutBlankNotes(xml: String, shown: Visit): String {
        val notes = shown.serviceNotes
        val values = mapOf(
            "inspection" to notes.inspection,
            "measurements" to notes.measurements,
            "batteries" to notes.batteries,
            "checklist" to notes.checklist,
            "events" to notes.events,
        )
        var out = xml
        for ((key, value) in values) {
            if (value.isNotBlank()) continue
            val token = "{{notes.$key}}"
            // Every occurrence of the token goes. Each dropNotesLine call removes at least the
            // token text, so the loop ends.
            while (true) {
                val at = out.indexOf(token)
                if (at < 0) break
                out = dropNotesLine(out, at)
            }
        }
        return out
    }

    /**
     * Removes the paragraph holding [at], together with an adjoining empty
     * paragraph (the one before it first). A cell left without paragraphs gets
     * an empty one back.
     */
    private fun dropNotesLine(xml: String, at: Int): String {
        val all = anyParagraph.findAll(xml).toList()
        val p = all.firstOrNull { at in it.range }
            ?: return xml.substring(0, at) + xml.substring(xml.indexOf("}}", at) + 2)
        val i = all.indexOfFirst { it.range == p.range }
        val prev = all.getOrNull(i - 1)?.takeIf { it.range.last + 1 == p.range.first }
        val next = all.getOrNull(i + 1)?.takeIf { it.range.first == p.range.last + 1 }

        // A paragraph with no text, drawing, break or picture.
        fun empty(m: MatchResult?): Boolean =
            m != null && !Regex("<w:t[ >]|<w:drawing|<w:br|<w:pict").containsMatchIn(m.value)

        // Only one neighbour goes, with the empty one before preferred over the one after.
        // Neighbours count only when directly adjacent.
        val range = when {
            empty(prev) -> prev!!.range.first..p.range.last
            empty(next) -> p.range.first..next!!.range.last
            else -> p.range
        }
        var out = xml.substring(0, range.first) + xml.substring(range.last + 1)
        val cellEnd = out.indexOf("</w:tc>", range.first)
        val cellStart = out.lastIndexOf("<w:tc", range.first).takeIf { it >= 0 }
        if (cellEnd >= 0 && cellStart != null) {
            val cell = out.substring(cellStart, cellEnd)
            // <w:p[ >/] matches paragraphs but not <w:pPr>, so a cell left with only its
            // properties gets <w:p/> back before </w:tc>.
            if (!cell.contains(Regex("<w:p[ >/]"))) {
                out = out.substring(0, cellEnd) + "<w:p/>" + out.substring(cellEnd)
            }
        }
        return out
    }

    /** Replaces every `{{field}}`; a field without a value prints empty. */
    private fun replaceTokens(xml: String, values: Map<String, String>) =
        TOKEN.replace(xml) { m -> values[m.groupValues[1]]?.let(Xml::wordText) ?: "" }

    /**
     * Rebuilds the checklist table from the unit's catalogue: left and right
     * items paired into rows of the template row, each with its printed comment.
     */
    private fun renderChecklist(xml: String, visit: Visit): String {
        val anchor = xml.indexOf("{{ck.left.text}}")
        // The template row is the <w:tr with attributes that comes before the anchor. A missing
        // anchor gives -1, and the table is left as is.
        val rowStart = xml.lastIndexOf("<w:tr ", anchor)
        if (rowStart < 0) return xml
        val rowEnd = xml.indexOf("</w:tr>", rowStart) + "</w:tr>".length
        val template = xml.substring(rowStart, rowEnd)

        val comments = ChecklistComments.printed(visit)
        val items = Checklist.itemsFor(visit.unit)
        val left = items.filter { it.column == 1 }
        val right = items.filter { it.column == 2 }
        val rows = buildString {
            // The row count is the length of the longer column. Five left and three right items
            // give five rows, the last two with empty right cells. With no items, the template row
            // is simply removed.
            for (i in 0 until maxOf(left.size, right.size)) {
                val l = left.getOrNull(i)
                val r = right.getOrNull(i)
                append(template
                    .replace("{{ck.left.text}}", Xml.wordText(l?.text ?: ""))
                    .replace("{{ck.left.comment}}", Xml.wordText(l?.let { comments[it.id] } ?: ""))
                    .replace("{{ck.right.text}}", Xml.wordText(r?.text ?: ""))
                    .replace("{{ck.right.comment}}", Xml.wordText(r?.let { comments[it.id] } ?: "")))
            }
        }
        return xml.substring(0, rowStart) + rows + xml.substring(rowEnd)
    }

    /**
     * Replaces the template's parameter table: carried legacy tables patched
     * with today's values, else the visit's stored legacy table when no
     * parameter was entered, else the table rendered for the unit's layout.
     */
    private fun renderParameterTable(xml: String, visit: Visit, history: List<Visit>): String {
        val layout = visit.unit.parameterLayout
        val carried = LegacyTables.carriedTables(visit, history)
        // This layout keeps the template's own table unless legacy tables are carried.
        if (layout == "toshiba-g9000" && carried.isEmpty()) return xml
        val tok = xml.indexOf("{{p.layout_title}}").takeIf { it >= 0 } ?: return xml
        val start = xml.lastIndexOf("<w:tbl>", tok).takeIf { it >= 0 } ?: return xml
        val end = (xml.indexOf("</w:tbl>", tok).takeIf { it >= 0 } ?: return xml) + "</w:tbl>".length
        val today = LegacyTables.todays(visit, history)
        val replacement = if (carried.isNotEmpty()) {
            // Each carried table is patched with its index. An empty paragraph with 120 twips (6
            // pt) before and after separates the tables.
            carried.mapIndexed { i, t -> LegacyTables.patch(t, layout, today, i) }
                .joinToString("<w:p><w:pPr><w:spacing w:before=\"120\" w:after=\"120\"/></w:pPr></w:p>")
        } else if (visit.parameters.values.none { it.isNotBlank() } &&
            visit.legacyParameterTableXml.isNotBlank()) {
            visit.legacyParameterTableXml
        } else {
            ParameterTableXml.render(visit)
        }
        return xml.substring(0, start) + replacement + xml.substring(end)
    }

    /** The line naming the strings not re-tested, with the previous report's date when known. */
    internal fun notRetestedLine(labels: List<String>, fromDate: String): String {
        if (labels.isEmpty()) return ""
        // ["A", "B", "C"] with a blank date gives "Strings A, B and C were not re-tested on this
        // visit; the last test is on the previous report."
        val names = if (labels.size == 1) {
            "String ${labels[0]} was"
        } else {
            "Strings ${labels.dropLast(1).joinToString(", ")} and ${labels.last()} were"
        }
        val date = fromDate.takeIf { it.isNotBlank() }?.let { " of " + ReportTokens.formatDate(it) } ?: ""
        return names + " not re-tested on this visit; the last test is on the previous report" + date + "."
    }

    /**
     * Replaces the chart block of the template with one chart per string part,
     * the outlook chart and the trend charts, followed by the Generex section.
     * A lithium visit gets the module summary in place of the charts.
     */
    private fun renderCharts(
        xml0: String,
        visit: Visit,
        pkg: OpcPackage,
        trends: List<TrendChart.Data> = emptyList(),
        generex: GenerexImages? = null,
        lithium: Boolean = false,
        outlook: OutlookChart.Data? = null,
        notice: String = "",
        lithiumCharts: Boolean = false,
    ): String {
        // Spacers are folded first and the token is looked up again, because folding shifts
        // positions.
        val xml = foldSpacers(xml0, xml0.indexOf("{{chart.begin}}"))
        val beginTok = xml.indexOf("{{chart.begin}}").takeIf { it >= 0 } ?: return xml
        val blockStart = xml.lastIndexOf("<w:p ", beginTok)
        val endTok = xml.indexOf("{{chart.end}}", beginTok)
        // The block runs from the paragraph holding {{chart.begin}} to the end of the one holding
        // {{chart.end}}. It is the pattern copied for every chart.
        val blockEnd = xml.indexOf("</w:p>", endTok) + "</w:p>".length
        val block = xml.substring(blockStart, blockEnd)
        // The lithium summary returns before any chart part, relationship or content type is
        // written.
        if (lithium) {
            val gx = if (generex != null && !generex.isEmpty()) {
                GenerexSection.paragraphs(Appendix(pkg, 7000), generex)
            } else {
                ""
            }
            return xml.substring(0, blockStart) + lithiumParagraphs(visit) + gx + xml.substring(blockEnd)
        }

        val relsName = "word/_rels/document.xml.rels"
        var rels = pkg.text(relsName)
        val chartRid = Regex("r:id=\"(rId\\d+)\"").find(block)?.groupValues?.get(1) ?: "rId8"
        val templateChart = pkg.text("word/charts/chart1.xml")
        val chartRels = pkg.text("word/charts/_rels/chart1.xml.rels")
        var contentTypes = pkg.text("[Content_Types].xml")
        val out = StringBuilder()
        if (notice.isNotBlank()) {
            out.append(
                "<w:p><w:pPr><w:keepNext/><w:spacing w:before=\"120\" w:after=\"120\"/></w:pPr>" +
                    "<w:r><w:rPr><w:sz w:val=\"20\"/><w:szCs w:val=\"20\"/></w:rPr><w:t>" +
                    Xml.escape(notice) + "</w:t></w:r></w:p>"
            )
        }
        val spans = ReadingSpans.forVisit(visit, if (lithiumCharts) true else null)
        var lastBlockAt = -1
        ChartGroups.splitAll(visit.stringTests, visit.unit.batteriesPerChart).forEachIndexed { index, part ->
            lastBlockAt = out.length
            val test = part.test
            val n = index + 1
            val chartPart = "word/charts/chart$n.xml"
            // Workbook names follow the chart number. Chart 1 keeps Microsoft_Excel_Worksheet.xlsx
            // and chart 3 uses Microsoft_Excel_Worksheet3.xlsx, the same name its rels copy is
            // rewritten to below.
            val workbookPart = "word/embeddings/Microsoft_Excel_Worksheet${if (n == 1) "" else n.toString()}.xlsx"
            // The first chart reuses the template's own relationship.
            val rid = if (n == 1) chartRid else "rIdChart$n"
            val label = if (part.split) "${test.label}, ${part.range}" else test.label
            val span = spans[test.label] ?: ReadingSpan.SINGLE
            // Chart 1 overwrites the template's own chart part, whose content type and
            // relationship already exist. Only later charts add both.
            pkg.put(chartPart, ChartXml.render(templateChart, test, part.whole, span, part.split))
            pkg.put(workbookPart, ChartXml.workbook(test, span))
            if (n > 1) {
                pkg.put(
                    "word/charts/_rels/chart$n.xml.rels",
                    chartRels.replace("Microsoft_Excel_Worksheet.xlsx", "Microsoft_Excel_Worksheet$n.xlsx"),
                )
                contentTypes = contentTypes.replace(
                    "</Types>",
                    "<Override PartName=\"/$chartPart\" ContentType=\"application/vnd.openxmlformats-officedocument.drawingml.chart+xml\"/></Types>",
                )
                rels = rels.replace(
                    "</Relationships>",
                    "<Relationship Id=\"$rid\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"charts/chart$n.xml\"/></Relationships>",
                )
            }
            val model = visit.unit.battery.model.trim().takeIf { it.isNotBlank() }
                ?.let { Xml.escape(it) + " " } ?: ""
            val reference = when {
                // Zero or a negative reference prints "none on file". Values are formatted with
                // Locale.US, so 4.0 prints as "4.0mΩ" whatever the default locale.
                test.referenceImpedanceMilliOhm <= 0.0 -> "none on file"
                span.referenceFactor > 1 -> String.format(
                    Locale.US,
                    "%.1fm\u2126 a battery, %.1fm\u2126 a reading of %s (bars R1, R2 ... are readings)",
                    test.referenceImpedanceMilliOhm, span.reference(test), ReadingSpans.word(span.batteries),
                )
                span.multi -> String.format(
                    Locale.US,
                    "%.1fm\u2126 a reading of %s batteries",
                    test.referenceImpedanceMilliOhm, ReadingSpans.word(span.batteries),
                )
                else -> String.format(Locale.US, "%.1fm\u2126", test.referenceImpedanceMilliOhm)
            }
            // Each chart drawing gets its own docPr id, n + 1000 (1002 for the second chart), and
            // a name carrying its label.
            var chart = Regex("<wp:docPr id=\"\\d+\" name=\"[^\"]*\"").replace(
                block
                    .replace("{{chart.begin}}", "")
                    .replace("{{chart.end}}", "")
                    .replace("{{chart.label}}", Xml.escape(label))
                    .replace("Reference: {{chart.reference}}", model + "Reference: {{chart.reference}}")
                    .replace("{{chart.reference}}", reference)
                    .replace("r:id=\"$chartRid\"", "r:id=\"$rid\""),
                "<wp:docPr id=\"${n + 1000}\" name=\"Chart String ${Xml.escape(label)}\"",
            )
            // A split string's chart is printed lower.
            if (part.split) {
                // Only the height shrinks: cy 3200400 becomes 1856232 (× 0.58, truncated), and cx
                // stays.
                chart = splitExtent.replace(chart) { m ->
                    val cy = (m.groupValues[2].toLong() * SPLIT_HEIGHT).toLong()
                    "<wp:extent cx=\"${m.groupValues[1]}\" cy=\"$cy\"/>"
                }
            }
            out.append(chart)
        }

        // The outlook prints only when it is available and something precedes it: a string chart
        // or the not-re-tested notice.
        val outlookShown = outlook?.takeIf {
            it.available && (visit.stringTests.isNotEmpty() || notice.isNotBlank())
        }
        if (outlookShown != null) {
            // The last string chart stays on the page with the outlook.
            if (lastBlockAt >= 0) {
                // Marking the last chart's paragraphs keep-with-next holds that chart on the page
                // with the outlook.
                out.replace(lastBlockAt, out.length, keepNext(out.substring(lastBlockAt)))
            }
            val textEmu = splitExtent.find(block)?.groupValues?.get(1)?.toLongOrNull() ?: 6623685L
            // 635 EMU make one twip (914400 per inch over 1440). The division rounds the width
            // down to whole twips, so cx 5943600 gives 9360 twips.
            val emuPerTwip = 635L
            val textTwips = textEmu / emuPerTwip
            val width = OutlookChart.widthFor(emuPerTwip * textTwips)
            val chartPart = "word/charts/chartOutlook.xml"
            val rid = "rIdChartOutlook"
            pkg.put(chartPart, OutlookChart.render(outlookShown, width, OutlookChart.heightFor(width)))
            contentTypes = contentTypes.replace(
                "</Types>",
                "<Override PartName=\"/$chartPart\" ContentType=\"application/vnd.openxmlformats-officedocument.drawingml.chart+xml\"/></Types>",
            )
            rels = rels.replace(
                "</Relationships>",
                "<Relationship Id=\"$rid\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"charts/chartOutlook.xml\"/></Relationships>",
            )
            // Thin spacer paragraphs sit on both sides of the outlook row, and the first one keeps
            // with it.
            out.append("<w:p><w:pPr><w:keepNext/><w:spacing w:before=\"0\" w:after=\"0\"/><w:rPr><w:sz w:val=\"12\"/></w:rPr></w:pPr></w:p>")
            out.append(OutlookChart.wordRow(outlookShown, rid, textTwips))
            out.append("<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\"/><w:rPr><w:sz w:val=\"12\"/></w:rPr></w:pPr></w:p>")
        }

        val shownTrends = trends.filter { it.available }
        shownTrends.forEachIndexed { i, trend ->
            val chartPart = "word/charts/chartTrend${i + 1}.xml"
            val rid = "rIdChartTrend${i + 1}"
            pkg.put(chartPart, TrendChart.render(trend))
            contentTypes = contentTypes.replace(
                "</Types>",
                "<Override PartName=\"/$chartPart\" ContentType=\"application/vnd.openxmlformats-officedocument.drawingml.chart+xml\"/></Types>",
            )
            rels = rels.replace(
                "</Relationships>",
                "<Relationship Id=\"$rid\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"charts/chartTrend${i + 1}.xml\"/></Relationships>",
            )
            // The heading replaces the text "{{chart.begin}}String {{chart.label}}" as a whole, so
            // the block must carry it in exactly that form. Trend drawing ids start at 1990.
            out.append(
                Regex("<wp:docPr id=\"\\d+\" name=\"[^\"]*\"").replace(
                    block
                        .replace("{{chart.begin}}String {{chart.label}}", Xml.escape(trend.heading))
                        .replace("{{chart.end}}", "")
                        .replace("Reference: {{chart.reference}}", Xml.escape(trend.caption()))
                        .replace("r:id=\"$chartRid\"", "r:id=\"$rid\""),
                    "<wp:docPr id=\"${i + 1990}\" name=\"Chart Battery Trend ${i + 1}\"",
                )
            )
        }
        // Relationships and content types are written back once, after every chart has been added.
        pkg.put(relsName, rels)
        pkg.put("[Content_Types].xml", contentTypes)
        // With no string, trend, outlook or notice, the whole chart block is dropped. The Generex
        // section still follows.
        val body = if (visit.stringTests.isEmpty() && shownTrends.isEmpty() && outlookShown == null &&
            notice.isBlank()) "" else out.toString()
        val gx = if (generex != null && !generex.isEmpty()) {
            GenerexSection.paragraphs(Appendix(pkg, 7000), generex)
        } else {
            ""
        }
        return xml.substring(0, blockStart) + body + gx + xml.substring(blockEnd)
    }

    /** A run of empty paragraphs right before the paragraph at [tokenAt] shrinks to one. */
    internal fun foldSpacers(xml: String, tokenAt: Int): String {
        if (tokenAt < 0) return xml
        val start = xml.lastIndexOf("<w:p ", tokenAt).takeIf { it >= 0 } ?: return xml
        var cut = start
        var kept: String? = null
        // This walks back over paragraphs that end exactly where the next one begins. It stops at
        // one with text, a drawing, a break, a picture, section properties, a page break before,
        // or a cell boundary.
        while (true) {
            val before = xml.substring(0, cut)
            if (!before.endsWith("</w:p>")) break
            val open = maxOf(before.lastIndexOf("<w:p "), before.lastIndexOf("<w:p>"))
            if (open < 0) break
            val p = before.substring(open)
            if (Regex("<w:t[ >]|<w:drawing|<w:br |<w:br/>|<w:pict|<w:sectPr|<w:pageBreakBefore|</w:tc>|<w:tc[ >]")
                    .containsMatchIn(p)) break
            kept = p
            cut = open
        }
        // The earliest empty paragraph of the run is kept and the rest are dropped, so three
        // empties leave the first one.
        return if (kept != null) xml.substring(0, cut) + kept + xml.substring(start) else xml
    }

    /** Gives every paragraph without a style a keep-with-next mark. */
    internal fun keepNext(xml: String): String {
        // A paragraph whose first child is not <w:pPr> gets an empty one, so the mark has
        // somewhere to go.
        val withProps = Regex("<w:p\\b([^>]*)>(?!<w:pPr>)").replace(xml, "<w:p\$1><w:pPr></w:pPr>")
        // A pPr that starts with a style or an existing keepNext is left alone.
        return Regex("<w:pPr>(?!<w:pStyle)(?!<w:keepNext)").replace(withProps, "<w:pPr><w:keepNext/>")
    }

    /** The lithium placeholder: a note and one voltage range line per string. */
    internal fun lithiumParagraphs(visit: Visit): String {
        fun p(text: String, size: Int) =
            """<w:p><w:pPr><w:jc w:val="center"/></w:pPr>""" +
                """<w:r><w:rPr><w:sz w:val="$size"/><w:szCs w:val="$size"/></w:rPr>""" +
                "<w:t>${Xml.escape(text)}</w:t></w:r></w:p>"

        // Readings below 1 V are not module voltages.
        val lines = visit.stringTests.mapNotNull { string ->
            val volts = string.jars.map { it.voltage }.filter { it >= 1.0 }
            // Jars at 13.2, 13.4 and 0.0 V give "String A: 2 modules, 13.20 to 13.40 V". A string
            // with no reading of 1 V or more prints no line.
            if (volts.isEmpty()) null
            else "String %s: %d modules, %.2f to %.2f V".format(
                Locale.US, string.label, volts.size, volts.min(), volts.max())
        }
        return p(
            "Lithium-ion modules are checked with the manufacturer's tool; no impedance trend is kept.",
            size = 20,
        ) + lines.joinToString("") { p(it, size = 16) }
    }

    /**
     * Strips `<w:docVars>` from the settings and replaces the template's core
     * properties with the creator, the current time and [title].
     */
    private fun scrubProperties(pkg: OpcPackage, title: String = "UPS Service Report") {
        val settings = "word/settings.xml"
        if (pkg.has(settings)) {
            val before = pkg.text(settings)
            val after = stripDocVars(before)
            if (after != before) pkg.put(settings, after)
        }
        val name = "docProps/core.xml"
        if (!pkg.has(name)) return
        // The timestamp is UTC to the second with a Z suffix, the W3CDTF form that core properties
        // use.
        val now = ZonedDateTime.now(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
        var core = pkg.text(name)
        // Only elements already present in core.xml are rewritten; missing ones are not added.
        core = core.replace(Regex("<dc:creator>[^<]*</dc:creator>"), "<dc:creator>$creator</dc:creator>")
        core = core.replace(Regex("<cp:lastModifiedBy>[^<]*</cp:lastModifiedBy>"),
            "<cp:lastModifiedBy>$creator</cp:lastModifiedBy>")
        // Attributes such as xsi:type are kept, and only the value changes.
        core = core.replace(Regex("<dcterms:created([^>]*)>[^<]*</dcterms:created>"),
            "<dcterms:created\$1>$now</dcterms:created>")
        core = core.replace(Regex("<dcterms:modified([^>]*)>[^<]*</dcterms:modified>"),
            "<dcterms:modified\$1>$now</dcterms:modified>")
        core = core.replace(Regex("<dc:title>[^<]*</dc:title>"), "<dc:title>$title</dc:title>")
        core = core.replace(Regex("<dc:subject>[^<]*</dc:subject>"), "<dc:subject></dc:subject>")
        pkg.put(name, core)
    }

    /** Turns revision tracking on in the document settings. */
    private fun keepTrackChanges(pkg: OpcPackage) {
        val name = "word/settings.xml"
        if (pkg.has(name)) {
            val before = pkg.text(name)
            val after = withTrackChanges(before)
            if (after != before) pkg.put(name, after)
        }
    }

    companion object {
        private const val DOCUMENT = "word/document.xml"

        const val YELLOW_FILL = "FFFF00"
        /** Shading of the cells filled in by hand. */
        const val MANUAL_FILL = "C6EFCE"
        /** Height factor of a split string's chart. */
        const val SPLIT_HEIGHT = 0.58

        /** Tokens whose cells are filled in by hand. */
        val MANUAL_TOKENS = listOf(
            "{{visit.decibel}}", "{{flags.batt_monitor}}", "{{flags.batt_conn}}",
        )

        /** The whole `<w:docVars>` element, with its children. */
        private val DOC_VARS = Regex("<w:docVars>.*?</w:docVars>|<w:docVars\\s*/>", RegexOption.DOT_MATCHES_ALL)

        /** Settings elements that follow `w:trackRevisions` in the schema order. */
        private val AFTER_TRACK = Regex(
            "<(w:(doNotTrackMoves|doNotTrackFormatting|documentProtection|autoFormatOverride|styleLockTheme|styleLockQFSet" +
                "|defaultTabStop|autoHyphenation|consecutiveHyphenLimit|hyphenationZone|doNotHyphenateCaps|showEnvelope|summaryLength" +
                "|clickAndTypeStyle|defaultTableStyle|evenAndOddHeaders|bookFoldRevPrinting|bookFoldPrinting|bookFoldPrintingSheets" +
                "|drawingGridHorizontalSpacing|drawingGridVerticalSpacing|displayHorizontalDrawingGridEvery" +
                "|displayVerticalDrawingGridEvery|doNotUseMarginsForDrawingGridOrigin|drawingGridHorizontalOrigin" +
                "|drawingGridVerticalOrigin|doNotShadeFormData|noPunctuationKerning|characterSpacingControl" +
                "|printTwoOnOne|strictFirstAndLastChars|noLineBreaksAfter|noLineBreaksBefore|savePreviewPicture" +
                "|doNotValidateAgainstSchema|saveInvalidXml|ignoreMixedContent|alwaysShowPlaceholderText" +
                "|doNotDemarcateInvalidXml|saveXmlDataOnly|useXSLTWhenSaving|saveThroughXslt|showXMLTags" +
                "|alwaysMergeEmptyNamespace|updateFields|hdrShapeDefaults|footnotePr|endnotePr|compat" +
                "|docVars|rsids|attachedSchema|themeFontLang|clrSchemeMapping|doNotIncludeSubdocsInStats" +
                "|doNotAutoCompressPictures|forceUpgrade|captions|readModeInkLockDown|smartTagType|schemaLibrary" +
                "|shapeDefaults|doNotEmbedSmartTags|decimalSymbol|listSeparator)" +
                "|m:mathPr|sl:schemaLibrary|o:shapedefaults)\\b",
        )

        /**
         * Tokens use lowercase letters, digits, '_' and '.', so a token with capitals is never
         * replaced.
         */
        private val TOKEN = Regex("""\{\{([a-z0-9_.]+)\}\}""")

        internal fun stripDocVars(settings: String) = DOC_VARS.replace(settings, "")

        /**
         * Adds `<w:trackRevisions/>` before the first element that must follow
         * it, or before the close; settings already tracking stay as they are.
         */
        internal fun withTrackChanges(settings: String): String {
            // An existing trackRevisions, whatever its attributes, leaves the settings unchanged.
            if (Regex("<w:trackRevisions\\b").containsMatchIn(settings)) return settings
            // The first settings element that must follow trackRevisions is the insertion point.
            // With none, the element goes before </w:settings>, and without that the settings are
            // returned unchanged.
            val at = AFTER_TRACK.find(settings)?.range?.first
                ?: settings.lastIndexOf("</w:settings>").takeIf { it >= 0 } ?: return settings
            return settings.substring(0, at) + "<w:trackRevisions/>" + settings.substring(at)
        }

        /** The generator for the bundled template. */
        fun default(creator: String = "Acme Field Service"): ReportGenerator =
            ReportGenerator(templateBytes(), creator)

        /** The bundled template, as bytes. */
        fun templateBytes(): ByteArray =
            ReportGenerator::class.java.getResourceAsStream("/templates/service-report.docx")
                ?.use { it.readBytes() } ?: error("service-report.docx template missing from resources")

        /** The generator for the bundled demo template. */
        fun demo(): ReportGenerator =
            ReportGenerator(
                ReportGenerator::class.java.getResourceAsStream("/templates/service-report-demo.docx")
                    ?.use { it.readBytes() } ?: error("service-report-demo.docx template missing from resources"),
                creator = "Northwind Power",
            )
    }

    /** The Generex section's images; [samePhotos] are visit photos it already shows. */
    class GenerexImages(
        val tables: List<ReportImage>,
        val info: ReportImage?,
        val bacs: BacsTable.Data? = null,
        val samePhotos: Set<String> = emptySet(),
    ) {
        /**
         * samePhotos does not count here: a section holding only samePhotos is empty.
         */
        fun isEmpty(): Boolean = tables.isEmpty() && info == null && bacs == null
    }

    /** An image placed in the report. */
    class ReportImage(
        val bytes: ByteArray,
        val widthPx: Int,
        val heightPx: Int,
        val contentType: String = "image/jpeg",
    ) {
        /**
         * Any content type other than image/png gets the jpg extension.
         */
        val extension: String get() = if (contentType == "image/png") "png" else "jpg"
    }
}
