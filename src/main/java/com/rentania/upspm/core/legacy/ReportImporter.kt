/*
 * Builds a Visit and a list of review warnings from the bytes of a .docx maintenance report.
 * import reads the document with DocxText and treats the first table as the header. It turns that
 * header into a normalized label-to-next-cell map, and most unit, site and visit fields come from
 * that map. The parameters table is found by its content, a layout id is chosen for it, and
 * readings come from one of three readers: fixed coordinates, three-digit menu codes, or
 * ParameterLayouts grid positions. A filled table that no reader understands is kept as raw table
 * XML instead. A PDU detection switches the visit to PDU sections and the PDU checklist, and drops
 * parameters and battery strings. Battery string tests come from the chart workbooks embedded in
 * the document; the object itself keeps no state between calls beyond its constant regexes, maps
 * and formatters.
 */
package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UnitIdentity
import com.rentania.upspm.core.visit.UnitKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale

/**
 * Builds a [Visit] from an existing UPS PM .docx report, with warnings for the
 * parts an operator should review.
 */
object ReportImporter {

    /**
     * Whole-word, case-insensitive measurement terms; looksLikeParameterTable counts their matches
     * across all cell text of an untitled table and needs at least six.
     */
    private val readingWords = Regex("(?i)\\b(volt|volts|voltage|current|curr|amps|freq|frequency|kva|kw|hz)\\b")
    /**
     * When the first row matches any of these phrases, the table is treated as battery, parts or
     * summary content and is rejected, even if it carries reading words.
     */
    private val notReadings = Regex("(?i)battery test|impedance|jar|parts\\b|replaced / need|results and action|summary and recommend")

    /** "Customer - Site - 12345-ABC" */
    private val jobRegex = Regex("^(.*?)\\s*-\\s*([^-]*?)\\s*-\\s*(\\d{4,6})-([A-Za-z0-9]+)$")

    /** "Customer - 12345-ABC" */
    private val jobTail = Regex("^(.+?)\\s*-\\s*(\\d{4,6})-([A-Za-z0-9]+)$")

    /**
     * Pairs the built visit with warnings that are plain sentences, appended by import in the
     * order its steps run.
     */
    data class Result(
        val visit: Visit,
        /** Anything the technician should review before trusting the import. */
        val warnings: List<String>,
    )

    /**
     * Whether a table is a parameters table: titled "Parameter"/"Measurement", or
     * untitled with at least six reading words. Header, checklist and battery
     * tables never are.
     */
    fun looksLikeParameterTable(firstRow: String, all: String): Boolean {
        // Only the first row is trimmed and title-checked; the exclusions below look at the whole
        // table's text.
        val first = firstRow.trim()
        // Exclusions run before the title test, so a header or checklist table that happens to
        // mention "Parameter" is still rejected.
        if (first.startsWith("Customer") || all.contains("Scope of Work") ||
            all.contains("Service Checklist") || all.contains("SERVICE  CHECKLIST")
        ) return false
        if (notReadings.containsMatchIn(first)) return false
        // A title match wins outright. For example, a first row reading "Input Parameters" returns
        // true with no reading words at all.
        if (first.contains("Parameter", ignoreCase = true) || first.contains("Measurement", ignoreCase = true)) return true
        // A first row of three characters or fewer counts as untitled. For example, a first row
        // "A" with the body text "Volts Amps Hz Volts Amps Hz" gives six matches, so the result is
        // true.
        val untitled = first.isBlank() || first.length <= 3
        return untitled && readingWords.findAll(all).count() >= 6
    }

    /** The first-row cell naming the parameters table, or "". */
    fun titleOf(table: List<List<String>>): String =
        table.firstOrNull()
            ?.firstOrNull { it.contains("Parameter", ignoreCase = true) || it.contains("Measurement", ignoreCase = true) }
            ?.trim() ?: ""

    /** No digit anywhere below the title row. */
    fun isBlank(table: List<List<String>>): Boolean =
        table.drop(1).flatten().none { c -> c.any { it.isDigit() } }

    /** Parameter layout id for the table, its unit name and model text. */
    fun layoutFor(paramsTable: List<List<String>>?, name: String, model: String): String {
        // An absent table gives an empty title, so every title branch below fails for it.
        val title = paramsTable?.let { titleOf(it) } ?: ""
        val blankTable = paramsTable != null && isBlank(paramsTable)
        // Callers pass make plus nickname as name, so a nickname alone can satisfy this test.
        val toshiba = Regex("(?i)toshiba|tosh").containsMatchIn(name)
        // Branch order decides ties: a digit-free table with a matching name and model wins first,
        // then title substrings, then cell markers, then name and model when no table exists. For
        // example, a title containing "4400" yields "toshiba-4400" whatever the name is, while a
        // filled, untitled, unmatched table falls to "generic" even when the name matches.
        return when {
            blankTable && toshiba && Regex("(?i)\\b(g?9000|G9)").containsMatchIn(model) -> "toshiba-g9000"
            blankTable && toshiba && model.contains("4400") -> "toshiba-4400"
            blankTable && toshiba && model.contains("1600") -> "toshiba-1600"
            title.contains("9000") -> "toshiba-g9000"
            title.contains("4400") -> "toshiba-4400"
            title.contains("1600") -> "toshiba-1600"
            title.contains("Eaton Blade", ignoreCase = true) || title.contains("BladeUPS", ignoreCase = true) -> "eaton-blade"
            title.contains("MGE") || title.contains("Bypass Tie") -> "mge-8000-btc"
            title.contains("610") || title.contains("600 / 610") -> "liebert-610"
            title.contains("N-Power", ignoreCase = true) || title.contains("NPower", ignoreCase = true) -> "liebert-npower"
            // These content markers scan every cell, and they are reached only when no title
            // keyword matched.
            paramsTable?.any { row -> row.any { it.contains("Preferred Source", ignoreCase = true) } } == true -> "liebert-sts"
            paramsTable?.any { row -> row.any { it.contains("V12 V23 V31") } } == true -> "powerware-9390"
            // Reached only when no parameters table was found at all; a present, filled table
            // never reaches these name and model checks.
            paramsTable == null && toshiba && Regex("(?i)\\b(g?9000|G9)").containsMatchIn(model) -> "toshiba-g9000"
            paramsTable == null && toshiba && model.contains("4400") -> "toshiba-4400"
            paramsTable == null && toshiba && model.contains("1600") -> "toshiba-1600"
            else -> "generic"
        }
    }

    /** Read a UPS report from a picked document. */
    fun `import`(docx: ByteArray, fileName: String): Result {
        // Filled in step order and returned unchanged in Result.
        val warnings = mutableListOf<String>()
        val doc = DocxText.read(docx)
        val tables = doc.tables
        // The header is always the first table; a document with no tables throws
        // IllegalArgumentException naming the file.
        val header = tables.getOrNull(0)
            ?: throw IllegalArgumentException("No header table found in $fileName")
        // Most of the fields below are lookups into this map through labelValue, so a label's
        // spelling only matters up to norm.
        val labels = labelMap(header)

        // The job line comes from the file name; when that does not fit, from a
        // header cell that carries it.
        val stem = fileName.removeSuffix(".docx").removeSuffix(".DOCX")
        // jobRegex is anchored at both ends, so the whole stem must fit. For example, "Acme -
        // North Plant - 12345-ABC" yields customer "Acme", nickname "North Plant", job "12345" and
        // contract "ABC".
        val base = if (jobRegex.containsMatchIn(stem)) {
            stem
        } else {
            header.flatten()
                .map { it.trim() }
                .firstOrNull { jobRegex.containsMatchIn(it) } ?: stem
        }
        val jobMatch = jobRegex.find(base)
        // The short form is tried only when the full form fails. For example, "Acme - 12345-ABC"
        // gives customer "Acme", job "12345" and contract "ABC", but no nickname.
        val tailMatch = if (jobMatch == null) jobTail.find(base) else null
        // Job and contract stay empty when neither pattern matches.
        val job = jobMatch?.groupValues?.get(3) ?: tailMatch?.groupValues?.get(2) ?: ""
        val contract = jobMatch?.groupValues?.get(4) ?: tailMatch?.groupValues?.get(3) ?: ""

        // "Customer (Nickname)"; the job line fills either part when the cell lacks it.
        val customerLabel = labelValue(labels, "Customer")
        // "Acme Corp (North)" gives customer "Acme Corp" and nickname "North". A cell without
        // parentheses keeps its whole text as the customer, and the nickname then comes from the
        // job line.
        val customer = customerLabel.substringBefore("(").trim()
            .ifBlank { (jobMatch?.groupValues?.get(1) ?: tailMatch?.groupValues?.get(1))?.trim() ?: "" }
        val chosenNickname = customerLabel.substringAfter("(", "").substringBefore(")").trim()
            .ifBlank { jobMatch?.groupValues?.get(2)?.trim() ?: "" }

        // The visit date, from the first date cell of the header's first two rows.
        val rawDate = header.take(2).flatten().firstOrNull {
            // matches() requires the whole cell to be a date, e.g. "3/14/24" or "03-14-2024 9:05
            // p.m."; the regex is rebuilt for each cell tested.
            it.trim().matches(Regex("\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}(\\s+\\d{1,2}:\\d{2}\\s*[AaPp]\\.?[Mm]\\.?)?"))
        } ?: ""
        // On success this is an ISO local date-time string. An empty or unreadable date gives ""
        // and a warning quoting the raw text.
        val startedAt = parseDate(rawDate) ?: run {
            warnings.add("Could not parse report date '$rawDate'")
            ""
        }

        // Street on the first address line, "City, ST 12345" on the second.
        val address = labelValue(labels, "Address", "Address City State Zip").split("\n")
        val cityLine = address.getOrNull(1) ?: ""
        // "Springfield, IL 62704-1234" gives city "Springfield", state "IL" and zip "62704-1234".
        // A second line that does not fit stays whole as the city, with empty state and zip.
        val cityMatch = Regex("^(.*?),\\s*([A-Z]{2})\\s+(\\d{5}(?:-\\d{4})?)").find(cityLine)
        // nth pairs phone and cell numbers by occurrence order, so the first "Phone" label in the
        // header belongs to contact 1 and the second to contact 2.
        val site = Site(
            customerName = customer,
            address = address.getOrNull(0) ?: "",
            city = cityMatch?.groupValues?.get(1) ?: cityLine,
            state = cityMatch?.groupValues?.get(2) ?: "",
            zip = cityMatch?.groupValues?.get(3) ?: "",
            contacts = listOf(
                Contact(labelValue(labels, "Contact 1"), nth(header, "Phone", 0), nth(header, "Cell", 0), labelValue(labels, "Email (s)", "Email(s)", "Email")),
                Contact(labelValue(labels, "Contact 2"), nth(header, "Phone", 1), nth(header, "Cell", 1)),
            ),
        )

        val make = labelValue(labels, "Make")
        val series = labelValue(labels, "Series")
        val model = labelValue(labels, "Model")

        // The parameters table is found by its content, not by its position.
        val paramsTable = tables.firstOrNull {
            // Cells are joined with spaces so that phrase and word matches can span neighbouring
            // cells.
            looksLikeParameterTable(it.firstOrNull()?.joinToString(" ") ?: "",
                it.flatten().joinToString(" "))
        }
        // The same decision, made on the document's table XML.
        val rawTables = doc.tableXmlsWhere { first, all ->
            looksLikeParameterTable(first, all)
        }
        // When neither finds one, fall back to the tables under a section caption.
        val legacyTables = if (paramsTable != null || rawTables.isNotEmpty()) emptyList()
        else doc.tableXmlsWhere { _, _ -> true }.mapNotNull {
            TableSection.of(it)
        }
        // The cell table found directly is preferred; otherwise the first captioned table's rows
        // are used.
        val parametersTable: List<List<String>>? = paramsTable
            ?: legacyTables.firstOrNull()?.let { TableSection.rows(it) }
        val paramTitle = parametersTable?.let { titleOf(it) } ?: ""
        // A parameters table without digits is a shell still waiting for readings.
        val blankTable = parametersTable != null && isBlank(parametersTable)
        // The nickname is appended to both strings, so it can supply the name or the model text
        // that layoutFor looks for.
        val layout = layoutFor(parametersTable, "$make $chosenNickname", "$series $model $chosenNickname")

        // Battery system.
        val batterySystem = labelValue(labels, "Batteries")
        val quantity = ChartImport.quantity(labelValue(labels, "Tot Qty"))
        val batteryDate = labelValue(labels, "Batt Date")
            .ifBlank { cellAfterInRow(header, "Batteries", "Date") }
        val batteryInstallDate = labelValue(labels, "Inst Date")
        val connectionValue = labelValue(labels, "Batt Conn")
        // Values of one character are dropped and left empty.
        val batteryConnectionSketch = connectionValue.takeIf { it.length > 1 }.orEmpty()
        val battery = BatterySystem(model = batterySystem, totalQuantity = quantity,
            dateCode = batteryDate, installedOn = batteryInstallDate,
            connectionType = batteryConnectionSketch,
            location = underBatteries(doc.grids.getOrNull(0) ?: emptyList()))

        val runtime = labelValue(labels, "~ Runtime", "~ Run Time")

        // Insertion order follows the list below. An id gets a key only when its label has a
        // non-blank value.
        val network = linkedMapOf<String, String>()
        listOf(
            "generex_sn" to "Generex SN",
            "generex_ip" to "Generex IP",
            "generex_gateway" to "Gen Gateway",
            "generex_subnet" to "Gen Subnet",
            "rmti_ip" to "RMTI IP",
            "rmti_mac" to "RMTI MAC",
            "rmti_gateway" to "RMTI Gateway",
            "rmti_subnet" to "RMTI Subnet",
        ).forEach { (id, value) ->
            labelValue(labels, value).takeIf { it.isNotBlank() }?.let { network[id] = it }
        }

        // Labels are tried in order, and the first non-blank value wins.
        val serial = labelValue(labels, "Serial #", "UPS Serial")
        val rawKva = labelValue(labels, "kVA")
        val rawKw = labelValue(labels, "kW")
        // For example, kVA "100" with kW "40" yields (100, null), which triggers the first
        // warning; kVA "100" with kW "200" yields (null, null), which triggers the second.
        val (ratingKva, ratingKw) = ratings(rawKva, rawKw)
        if (rawKw.isNotBlank() && ratingKw == null && ratingKva != null) {
            warnings.add("kW rating '$rawKw' does not fit the ${fmtRating(ratingKva)} kVA rating; left blank, check the unit record")
        } else if (rawKw.isNotBlank() && rawKva.isNotBlank() && ratingKw == null && ratingKva == null) {
            warnings.add("kVA rating '$rawKva' and kW rating '$rawKw' do not fit each other; both left blank, check the unit record")
        }
        // The id is derived, so re-importing the same unit gives the same id.
        val unitId = unitId(customer, chosenNickname, serial)

        // "(2) 20x25x1": the count in parentheses, the size after them.
        val airFilters = labelValue(labels, "Air filters")
        // This is the unit before the PDU decision; the PDU branch copies it with a new kind and
        // layout.
        val unit0 = UpsUnit(
            id = unitId, nickname = chosenNickname, make = make, series = series, model = model,
            serialNumber = serial,
            kva = ratingKva,
            kw = ratingKw,
            inputVoltage = labelValue(labels, "Input"),
            outputVoltage = labelValue(labels, "Output"),
            // Phase count; the Config cell names it when the Phase cell does not.
            phases = phases(labelValue(labels, "Phase", "Phases"))
                .takeIf { it > 0 } ?: ReportTokens.phaseNamed(labelValue(labels, "Config")),
            configuration = labelValue(labels, "Config"),
            manufacturedOn = labelValue(labels, "Mfg. date", "Mfg. Date"),
            installedOn = labelValue(labels, "Installed"),
            locationInSite = labelValue(labels, "Loc"),
            battery = battery,
            airFilterSize = airFilters.substringAfter(")").trim(),
            airFilterQuantity = Regex("\\((\\d+)\\)").find(airFilters)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            notes = labelValue(labels, "UPS Notes", "PDU Notes"),
            parameterLayout = layout,
            network = network,
        )

        // A single table that PduImport recognizes is enough to make the visit a PDU visit.
        val pduBlocks = tables.any { PduImport.isBlock(it) }
        val isPdu = pduBlocks || Pdu.detect(unit0, base, labelValue(labels, "ID / other")) == UnitKind.PDU
        // PDU units always use the generic layout.
        val unit = if (isPdu) unit0.copy(parameterLayout = "generic", kind = UnitKind.PDU.id) else unit0

        val pdus = if (isPdu) {
            if (pduBlocks) {
                // The raw document XML is read separately for PduImport. Any failure yields "",
                // and the section parsing still runs.
                val docXml = try {
                    OpcPackage.read(docx).text("word/document.xml")
                } catch (_: Throwable) {
                    ""
                }
                val titles = doc.tableXmlsWhere { first, _ ->
                    PduImport.isTitle(first)
                }
                PduImport.sections(tables, docXml, titles)
            } else {
                // With no readings blocks, the sections come from the unit, the job line and the
                // "ID / other" label.
                Pdu.sectionsFor(unit, base, labelValue(labels, "ID / other"))
            }
        } else {
            emptyList()
        }

        // Service notes.
        val agg = tables.firstOrNull { t -> t.any { r -> r.any { it.startsWith("Service Notes") } } }
        // parseNotes accepts a null table and then returns empty notes.
        val notesParsed = parseNotes(agg)
        // Each section is the first non-blank cell of the row after its heading, or "" when the
        // heading is absent.
        val recommendations = sectionAfter(agg, "Customer Recommendations")
        val requiredAction = sectionAfter(agg, "Action Required")

        // A digit-free table yields no readings whatever its layout. Otherwise the layout id picks
        // the reader: fixed coordinates, menu codes, or ParameterLayouts grid positions.
        val parameters: Map<String, String> = when {
            blankTable -> emptyMap()
            layout == "toshiba-g9000" ->
                parametersTable?.let { g9000(it) } ?: emptyMap()
            // Toshiba panel menus: the readings are keyed by their menu codes.
            layout == "toshiba-4400" || layout == "toshiba-1600" ->
                parametersTable?.let { byMenuCode(it) } ?: emptyMap()
            else -> parametersTable?.let { labelGrid(it, layout) } ?: emptyMap()
        }
        var parametersXml = ""
        // A filled table that no layout reads is carried over as its XML.
        if (parameters.isEmpty() && parametersTable != null && paramTitle.isNotBlank()) {
            // This counts non-blank cells, title row included; more than 30 is taken as a real
            // filled table rather than a near-empty shell.
            val bodyCells = parametersTable.flatten().count { it.isNotBlank() }
            if (bodyCells > 30) {
                // The captioned legacy table is preferred; otherwise the document table whose XML
                // contains the title is used.
                parametersXml = legacyTables.firstOrNull()
                    ?: doc.tableXmlContaining(paramTitle) ?: ""
            }
        }
        if (!isPdu && parametersXml.isNotBlank()) {
            warnings.add("Parameters table '${paramTitle}' kept as-is (no layout for it); values must be edited in Word")
        }
        // Every parameter table is carried over; readings fill only the first.
        val extraParameterTables = if (rawTables.isEmpty()) legacyTables
            else rawTables
        // The warning quotes the title of the table the readings came from, and PDU visits never
        // get it.
        if (!isPdu && extraParameterTables.size > 1) warnings.add(
            "${extraParameterTables.size} parameter tables carried over; readings fill the " +
                "first ('$paramTitle'), the others print as-is"
        )
        // When nothing was kept above, the first carried-over table becomes the legacy XML, even
        // if its readings were already parsed into parameters.
        if (parametersXml.isBlank()) parametersXml = extraParameterTables.firstOrNull() ?: ""

        // PDU visits get the PDU checklist; a report without a checklist table a blank one.
        val checklistTable = tables.firstOrNull { t -> t.any { r -> r.any { it.trim() == "Service Checklist" } } }
        // Branch order makes a PDU visit ignore any checklist table the document has.
        val checklist = when {
            isPdu -> Checklist.blankEntriesFor(unit)
            checklistTable != null -> parseChecklist(checklistTable, warnings)
            else -> Checklist.blankEntries()
        }

        // Battery test charts, one workbook per string. PDU visits have no batteries.
        val wbs = doc.chartWorkbooks
        // Captions line up with workbooks by index; a missing caption becomes "".
        val captions = doc.chartCaptions
        val stringTests = ArrayList<StringTest>()
        // The index feeds the default string letter in stringsFromWorkbook.
        wbs.forEachIndexed { i, wb ->
            val cap = captions.getOrNull(i).orEmpty()
            stringTests.addAll(stringsFromWorkbook(wb, i, cap))
        }
        // PDU visits get no strings. Otherwise ChartImport filters the tests and makes their
        // labels unique.
        val strings = if (isPdu) emptyList()
        else ChartImport.uniqueLabels(ChartImport.realStrings(stringTests))
        // A filtered list shorter than the raw tests means some tests were dropped, and the
        // warning attributes them to the template's sample chart.
        if (stringTests.size > strings.size) warnings.add(
            "The template's sample battery chart was left in the report; no battery " +
                "test read from it"
        )
        else {
            // This is checked only when no whole test was dropped: sample rows left inside a real
            // test.
            if (stringTests.any { ChartImport.sampleRows(it).isNotEmpty() }) warnings.add(
                "Rows of the template's sample battery chart were left " +
                    "below the real readings; they were not read as batteries"
            )
            else if (wbs.isNotEmpty() && strings.isEmpty())
                // Workbooks that exist but yield no strings are reported only when neither sample
                // warning applied.
                warnings.add("Chart workbooks present but no battery data read")
        }

        // Flag ids keep the order in which they are set.
        val flags = linkedMapOf<String, String>()
        val flagLabels = listOf(
            "one_line" to "One Line", "bypass" to "Bypass",
            "stickers" to "TC Stickers", "breakers" to "Breakers",
        )
        // First the cell grid; otherwise labels in one row, Y/N answers in the next.
        flagsByGrid(doc.grids.getOrNull(0) ?: emptyList(), flagLabels)?.let(flags::putAll)
            ?: run {
                // When no row holds "One Line", the result is -1; the guard below then skips the
                // row-based reading entirely.
                val labelRow = header.indexOfFirst { row -> row.any { norm(it) == norm("One Line") } }
                val answerRow = header.getOrNull(labelRow + 1)
                if (labelRow >= 0 && answerRow != null) {
                    // Present labels are sorted by column so that answers pair left to right. For
                    // example, labels "One Line | Bypass | Breakers" with answers "Y N Y" give
                    // one_line=Y, bypass=N and breakers=Y, while stickers stays unset.
                    val present = flagLabels
                        .filter { (_, label) -> header[labelRow].any { norm(it) == norm(label) } }
                        .sortedBy { (_, label) -> header[labelRow].indexOfFirst { norm(it) == norm(label) } }
                    // The answer run starts at the first Y/N cell and ends at the first cell that
                    // is not Y/N.
                    val start = answerRow.indexOfFirst { it.trim().uppercase() in YN }
                    val answers = if (start >= 0) answerRow.drop(start)
                        .map { it.trim() }
                        .takeWhile { it.uppercase() in YN } else emptyList()
                    // Too few answers mean the run cannot be paired by position, so each label is
                    // searched for below itself.
                    if (answers.size >= present.size) {
                        present.forEachIndexed { i, (id, _) -> flags[id] = answers[i] }
                    } else {
                        // Too few answers in a run: look for each label's answer below it.
                        for ((id, label) in present) {
                            below(header, label)?.let { flags[id] = it }
                        }
                    }
                }
            }
        // This flag is read on its own, by looking under its label.
        below(header, "Batt Monitor")?.let { flags["batt_monitor"] = it }
        // Battery connection scheme; real connection words are short.
        cellAfterInRow(header, "Batt Conn", "Batt Conn")
            .takeIf { it.isNotBlank() && it.length <= 24 }
            ?.let { flags["batt_conn"] = it }

        // The job number, or 8 hex digits of the base's hash, followed by 6 more hex digits; the
        // same file name or job line always yields the same visit id.
        val idAndJob = (jobMatch?.groupValues?.get(3) ?: "").ifBlank { sha(base).take(8) }
        val visit = Visit(
            id = "imp-" + idAndJob + "-" + sha(base).take(6),
            unitId = unit.id,
            jobNumber = job,
            contractNumber = contract,
            jobSummary = labelValue(labels, "Job Summary").ifBlank { "Preventative Maintenance" },
            startedAt = startedAt,
            engineers = listOf(labelValue(labels, "Lead Eng 1"), labelValue(labels, "Eng 2"), labelValue(labels, "Eng 3")).filter { it.isNotBlank() },
            manager = labelValue(labels, "Mgr."),
            site = site,
            unit = unit,
            previousActionRequired = labelValue(labels, "Previous Action Required"),
            serviceNotes = if (isPdu) notesParsed.copy(batteries = "") else notesParsed,
            customerRecommendations = recommendations.ifBlank { "No Recommendations" },
            actionRequired = requiredAction.ifBlank { "No Action Required" },
            estimatedRuntime = runtime,
            headerFlags = flags,
            parameters = if (isPdu) emptyMap() else parameters,
            legacyParameterTableXml = if (isPdu) "" else parametersXml,
            parameterTablesXml = if (isPdu) emptyList() else extraParameterTables,
            checklist = checklist,
            stringTests = strings,
            decibelLevel = labelValue(labels, "Decibel Level"),
            memo = labelValue(labels, "Memo"),
            trackChanges = doc.trackChanges,
            pdus = pdus,
        )
        // The warning states the PDU count and whether readings blocks were the source.
        if (isPdu) {
            warnings.add(
                "Read as a PDU visit with ${pdus.size} PDU" + (if (pdus.size == 1) "" else "s") +
                    (if (pduBlocks) " from its readings blocks" else "")
            )
        }
        return Result(visit, warnings)
    }

    // ---- helpers -------------------------------------------------------------------

    /** Trimmed value of the first of [labels] whose value is not blank, or "". */
    private fun labelValue(m: Map<String, String>, vararg labels: String): String {
        // The order of labels is their priority. Blank values are skipped, so a later alias can
        // still supply the value.
        for (label in labels) {
            m[norm(label)]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    /** Lowercase letters and digits only. */
    internal fun norm(s: String): String = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** "1"/"Single"/"One" -> 1, "3"/"Triple"/"Three" -> 3, anything else 0. */
    internal fun phases(text: String): Int {
        // "3 Phase" becomes "3phase" and then "3"; "Single-Ph" becomes "singleph" and then
        // "single"; "phase" is stripped before "ph".
        val t = text.lowercase().replace(Regex("[^a-z0-9]"), "").removeSuffix("phase").removeSuffix("ph")
        return when (t) {
            "single", "1", "one" -> 1
            "triple", "3", "three" -> 3
            else -> 0
        }
    }

    /** The cell after [label] in the first row that carries [rowMarker]. */
    private fun cellAfterInRow(table: List<List<String>>?, rowMarker: String, label: String): String {
        // Only the first row carrying the marker is searched; with no such row, or no label in it,
        // the result is "".
        val row = table?.firstOrNull { r -> r.any { norm(it) == norm(rowMarker) } } ?: return ""
        val i = row.indexOfFirst { norm(it) == norm(label) }
        return if (i < 0) "" else row.getOrNull(i + 1)?.trim().orEmpty()
    }

    /**
     * Each normalized cell of 1 to 28 characters maps to its raw right neighbour, and the first
     * occurrence wins. Value cells become keys too; for example, the row ["Make","X","Model","Y"]
     * maps make to X, x to Model, model to Y, and y to "".
     */
    private fun labelMap(table: List<List<String>>): Map<String, String> {
        val map = linkedMapOf<String, String>()
        for (row in table) {
            for (i in row.indices) {
                val key = norm(row[i])
                if (key.isNotEmpty() && key.length <= 28 && !map.containsKey(key)) {
                    map[key] = row.getOrNull(i + 1) ?: ""
                }
            }
        }
        return map
    }

    /**
     * n is zero-based and counts matches in reading order: row by row, left to right.
     */
    private fun nth(table: List<List<String>>, label: String, n: Int): String {
        var seen = 0
        for (row in table) {
            row.forEachIndexed { i, cell ->
                if (norm(cell) == norm(label)) {
                    if (seen == n) return row.getOrNull(i + 1)?.trim() ?: ""
                    seen++
                }
            }
        }
        return ""
    }

    /**
     * Only the first row containing the label is used. Columns i-1 through i+2 of the next row are
     * checked, so an answer shifted one cell left or two cells right is still found.
     */
    private fun below(table: List<List<String>>, label: String): String? {
        // The first Y/N answer in the next row, within a column of the label's cell.
        for ((r, row) in table.withIndex()) {
            val i = row.indexOfFirst { norm(it) == norm(label) }
            if (i >= 0) {
                val next = table.getOrNull(r + 1) ?: return null
                return (i - 1..i + 2).mapNotNull { next.getOrNull(it) }
                    .map { it.trim() }
                    .firstOrNull { it.uppercase() in YN }
            }
        }
        return null
    }

    /**
     * Comparisons against these are made on trimmed, uppercased text.
     */
    private val YN = setOf("Y", "N", "N/A", "NA", "YES", "NO")

    // ---- Toshiba G9000 layout ----

    /** 1-based (row, column) -> parameter id. */
    private val g9000Map: Map<Pair<Int, Int>, String> = mapOf(
        2 to 2 to "load_on_inv", 2 to 4 to "bat_op", 2 to 6 to "load_on_byp", 2 to 8 to "overload",
        2 to 10 to "lcd_fault", 2 to 12 to "ups_fault",
        5 to 2 to "bypass_volts", 5 to 3 to "bypass_hz", 5 to 5 to "bypass_ab", 5 to 6 to "bypass_ab_hz",
        5 to 8 to "dc_pc", 5 to 9 to "dc_cn", 5 to 12 to "remote_local",
        5 to 15 to "event",
        6 to 2 to "input_volts", 6 to 3 to "input_hz", 6 to 5 to "bypass_bc",
        6 to 8 to "output_ab", 6 to 9 to "output_ab_hz", 6 to 12 to "time_updated",
        7 to 2 to "battery_volts", 7 to 3 to "battery_amps", 7 to 5 to "bypass_ca",
        7 to 8 to "output_bc", 7 to 12 to "date_correct",
        8 to 2 to "output_volts", 8 to 3 to "output_amps", 8 to 5 to "input_ab",
        8 to 6 to "input_ab_hz", 8 to 8 to "output_ca",
        9 to 3 to "input_bc", 9 to 6 to "output_kw", 9 to 7 to "output_load_percent", 9 to 8 to "pf",
        10 to 3 to "input_ca", 10 to 6 to "current_a", 10 to 7 to "current_a_percent", 10 to 8 to "pf_lead_lag",
        11 to 3 to "battery_volts2", 11 to 4 to "battery_amps2",
        11 to 6 to "current_b", 11 to 7 to "current_b_percent",
        12 to 4 to "battery_remain", 12 to 6 to "current_c", 12 to 7 to "current_c_percent",
        12 to 10 to "batt_op_times", 12 to 11 to "batt_op_hms",
    )

    /** 0-based label cells that must read as these letters for [g9000Positions]. */
    private val g9000Anchors: List<Pair<Pair<Int, Int>, String>> = listOf(
        4 to 0 to "bypass",
        5 to 0 to "input",
        6 to 0 to "battery",
        7 to 0 to "output",
        4 to 3 to "bypassab",
    )

    /** 0-based positions of the G9000 readings present in [table]; empty when an anchor does not match. */
    fun g9000Positions(table: List<List<String>>): Map<Pair<Int, Int>, String> {
        // Anchor cells are compared as letters only; for example, a cell "Bypass A-B" at (4,3)
        // reads "bypassab". If any anchor fails, no positions are returned.
        val verified = g9000Anchors.all { (coord, label) ->
            letters(table.getOrNull(coord.first)?.getOrNull(coord.second).orEmpty()) == label
        }
        // The map's 1-based keys are shifted to 0-based, and positions beyond the table's actual
        // cells are dropped.
        return if (!verified) emptyMap()
        else g9000Map
            .mapKeys { (coord, _) -> coord.first - 1 to coord.second - 1 }
            .filterKeys { coord -> table.getOrNull(coord.first)?.getOrNull(coord.second) != null }
    }

    /**
     * This reads the same coordinates without the anchor check; missing or blank cells are simply
     * skipped.
     */
    private fun g9000(table: List<List<String>>): Map<String, String> {
        val out = linkedMapOf<String, String>()
        for ((coord, key) in g9000Map) {
            val v = table.getOrNull(coord.first - 1)?.getOrNull(coord.second - 1)?.trim() ?: continue
            if (v.isNotBlank()) out[key] = v
        }
        return out
    }

    /**
     * (row, column) -> id of each Toshiba panel-menu reading: a three-digit code's
     * value two cells to its right, and the value beside the measured and record rows.
     */
    fun menuPositions(table: List<List<String>>): List<Pair<Pair<Int, Int>, String>> {
        // Each row is scanned twice, once for menu codes and once for labelled measurement rows.
        val out = ArrayList<Pair<Pair<Int, Int>, String>>()
        for ((r, row) in table.withIndex()) {
            var c = 0
            while (c < row.size) {
                // Numbers beside a measured-value label are readings, not menu codes.
                val code = row[c].trim()
                // A number right of a total-voltage, total-current or ripple label is itself a
                // reading, so it is not taken as a code.
                val nameLeft = letters(row.getOrNull(c - 1).orEmpty())
                val valueHeader = nameLeft == "totalbatteryvoltage" || nameLeft == "totalcurrent" ||
                    nameLeft.startsWith("acripplecurrent")
                // A code needs two cells to its right, and the cell right after it must not be a
                // battery-install label.
                val menuCellFollowsCode = c + 2 < row.size && !valueHeader &&
                    !letters(row[c + 1].trim()).startsWith("battins")
                // For example, the row ["101","Input voltage","480"] records (r,2) as "m101";
                // skipping three cells stops "480" from being taken as another code.
                if (code.matches(Regex("\\d{3}")) && menuCellFollowsCode) { out += (r to c + 2) to "m$code"; c += 3 } else c++
            }
            // The second pass takes the cell right of each recognized label as that label's value.
            var c2 = 0
            while (c2 < row.size) {
                val label = row[c2].trim()
                val key = letters(label)
                if (c2 + 1 < row.size) when {
                    key == "totalbatteryvoltage" -> out += (r to c2 + 1) to "meas_total_volts"
                    key == "totalcurrent" -> out += (r to c2 + 1) to "meas_total_current"
                    // The label must end in a digit. For example, "AC ripple current 2" gives the
                    // key "meas_ripple_2".
                    key.startsWith("acripplecurrent") && label.lastOrNull()?.isDigit() == true ->
                        out += (r to c2 + 1) to "meas_ripple_${label.last()}"
                    key.startsWith("reviewoperationrecords") -> out += (r to c2 + 1) to "op_records"
                    key.startsWith("reviewfault") -> out += (r to c2 + 1) to "fault_records"
                    key.startsWith("battinsdate") -> out += (r to c2 + 1) to "batt_ins_date"
                    else -> {}
                }
                c2++
            }
        }
        return out
    }

    /**
     * When a key repeats, the later position overwrites the earlier one.
     */
    internal fun byMenuCode(table: List<List<String>>): Map<String, String> {
        val out = linkedMapOf<String, String>()
        for ((coord, key) in menuPositions(table)) {
            // Direct indexing is fine here, because menuPositions only returns cells that exist in
            // this table.
            val v = table[coord.first][coord.second].trim()
            if (v.isNotBlank()) out[key] = v
        }
        return out
    }

    /**
     * The number in a kVA/kW cell in kilo units: an M prefix multiplies by 1000,
     * the bare base unit (VA/W) divides by 1000, any other unit gives null.
     */
    private fun parseRating(text: String, kind: String): Double? {
        // Commas are removed, so "1,250 kVA" becomes "1250 kva".
        val t = text.trim().lowercase().replace(",", "")
        // Only the first number counts; text with no digits returns null.
        val number = Regex("(\\d+(?:\\.\\d+)?)").find(t)?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
        // The suffix keeps every letter in the cell, not only those after the number.
        val suffix = t.replace(Regex("[^a-z]"), "")
        return when {
            suffix.startsWith("m") -> number * 1000.0
            suffix.startsWith("k") || suffix.isEmpty() -> number
            // kind.drop(1) turns "kva" into "va" and "kw" into "w". For example, "500 VA" gives
            // 0.5.
            suffix == kind.drop(1) -> number / 1000.0
            else -> null
        }
    }

    /**
     * kVA and kW ratings that fit each other: kW between 0.5 and 1.05 times kVA,
     * trying kW / 1000 when it is too large. A kW above the range blanks both, one
     * below it blanks kW.
     */
    internal fun ratings(kvaText: String, kwText: String): Pair<Double?, Double?> {
        // Zero or negative values count as absent.
        val kvaVal = parseRating(kvaText, "kva")?.takeIf { it > 0.0 }
        var kwVal = parseRating(kwText, "kw")?.takeIf { it > 0.0 }
        if (kvaVal != null && kwVal != null) {
            // For example, kVA 100 with kW 90000: 90000 exceeds 105, and 90 lies in 50..105, so kW
            // becomes 90.
            if (kwVal > kvaVal * 1.05 && kwVal / 1000.0 in (kvaVal * 0.5)..(kvaVal * 1.05))
                kwVal /= 1000.0
            // For example, kVA 100 with kW 200: 0.2 is out of range, so 200 stays and both values
            // are blanked.
            if (kwVal > kvaVal * 1.05) return null to null
            // For example, kVA 100 with kW 30 returns (100, null).
            if (kwVal < kvaVal * 0.5) return kvaVal to null
            return kvaVal to kwVal
        }
        // When either value is missing, the other is returned unchecked.
        return kvaVal to kwVal
    }

    /**
     * Whole numbers print without a fraction, so 100.0 prints as "100" while 7.5 stays "7.5".
     */
    private fun fmtRating(d: Double): String =
        if (d == kotlin.math.floor(d)) d.toLong().toString() else d.toString()

    /** Lowercase letters only. */
    private fun letters(s: String): String = s.lowercase().replace(Regex("[^a-z]"), "")

    /**
     * When positions repeat a key, the first non-blank value wins.
     */
    private fun labelGrid(table: List<List<String>>, layout: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for ((coord, key) in ParameterLayouts.gridPositions(table, layout)) {
            val value = table.getOrNull(coord.first)?.getOrNull(coord.second)?.trim()
            if (!value.isNullOrBlank() && !out.containsKey(key)) out[key] = value
        }
        return out
    }

    private fun parseChecklist(table: List<List<String>>, warnings: List<String>): List<ChecklistEntry> {
        // Checklist items are keyed by the first 24 normalized characters; a miss falls back to
        // matching the first 12.
        val known = Checklist.items.associateBy { norm(it.text).take(24) }
        val found = linkedMapOf<String, ChecklistEntry>()
        for (row in table) {
            var i = 0
            // Cells are read in label-answer pairs; an odd trailing cell is ignored.
            while (i + 1 < row.size) {
                val key = norm(row[i]).take(24)
                val item = known[key] ?: Checklist.items.firstOrNull { norm(it.text).take(12) == key.take(12) && key.isNotEmpty() }
                val answer = row[i + 1].trim()
                // A repeated item overwrites its earlier answer.
                if (item != null) found[item.id] = ChecklistEntry(itemId = item.id, comment = answer)
                i += 2
            }
        }
        // The result has one entry per checklist item, in Checklist.items order; unmatched items
        // get empty entries.
        return Checklist.items.map { found[it.id] ?: ChecklistEntry(itemId = it.id) }
    }

    private fun stringsFromWorkbook(xlsx: ByteArray, index: Int, caption: String): List<StringTest> {
        // The first row is treated as column headers, so fewer than two rows means no data.
        val rows = DocxText.sheetRows(xlsx)
        if (rows.size < 2) return emptyList()
        // Columns: A jar, B impedance, C volts, D temperature.
        val parsed = rows.drop(1).mapNotNull { r ->
            val jar = r["A"]?.takeIf { it.any(Char::isDigit) } ?: return@mapNotNull null
            // Rows whose impedance or volts are not plain numbers are skipped; a missing
            // temperature becomes 0.0.
            val imp = r["B"]?.toDoubleOrNull() ?: return@mapNotNull null
            val volts = r["C"]?.toDoubleOrNull() ?: return@mapNotNull null
            ChartImport.Row(jar, imp, volts, r["D"]?.toDoubleOrNull() ?: 0.0)
        }
        // A caption such as "String B" gives "B"; otherwise the letter follows the workbook index,
        // so index 2 gives "C".
        val letter = Regex("String\\s+([A-Z])").find(caption)?.groupValues?.get(1)
            ?: ('A' + index).toString()
        return ChartImport.strings(parsed, letter)
    }

    /** Unit id from the serial when it is usable, else from customer and nickname. */
    fun unitId(customer: String, nickname: String, serial: String): String {
        // UnitIdentity decides whether the serial is usable, but the key is built from
        // norm(serial). For example, "AB-123" gives "sn:ab123".
        val key = UnitIdentity.idSerial(serial).takeIf { it.isNotBlank() }?.let { "sn:" + norm(serial) }
            ?: ("cn:" + norm(customer) + "|" + norm(nickname))
        // The id is the first 12 hex digits of the key's hash.
        return "u-" + sha(key).take(12)
    }

    // SHA-1 here only derives stable ids.
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Narrative fields from the Service Notes table. */
    private fun parseNotes(agg: List<List<String>>?): ServiceNotes {
        // Candidates are cells that combine "Inspection" with a batteries or measurements heading.
        val candidates = agg?.flatten().orEmpty().filter { it.contains("Inspection") && (it.contains("Batteries") || it.contains("Measurements")) }
        // Any cell starting with "Battery replacement:" or "Start-up:" ends the parse early,
        // filling only the batteries field.
        val positive = Regex("^(Battery replacement|Start-up)\\s*:\\s*(.+)$", RegexOption.DOT_MATCHES_ALL)
        agg?.flatten()?.firstNotNullOfOrNull { positive.find(it.trim()) }?.let { m ->
            return ServiceNotes(batteries = m.groupValues[2].trim())
        }
        // A cell with "Inspection:" is preferred; otherwise the longest candidate is used.
        val text = candidates.firstOrNull { it.contains(Regex("Inspection\\s*:")) }
            ?: candidates.maxByOrNull { it.length }
            ?: return ServiceNotes()
        fun field(label: String, next: List<String>): String {
            val start = text.indexOf(label).takeIf { it >= 0 } ?: return ""
            val from = start + label.length
            // A field runs to the earliest following label found after it, or to the end of the
            // text.
            val end = next.mapNotNull { n -> text.indexOf(n, from).takeIf { it >= 0 } }.minOrNull() ?: text.length
            return text.substring(from, end).trim().trimStart(':').trim()
        }
        return ServiceNotes(
            inspection = field("Inspection", listOf("Measurements", "Batteries", "Checklist")),
            // The full "Measurements and adjustments" label first, then the short one.
            measurements = field("Measurements and adjustments", listOf("Batteries", "Checklist"))
                .ifBlank { field("Measurements", listOf("Batteries", "Checklist")) },
            batteries = field("Batteries", listOf("Battery outlook", "Event log", "Checklist")),
            outlook = field("Battery outlook", listOf("Event log", "Checklist")),
            events = field("Event log", listOf("Checklist")),
            checklist = field("Checklist", emptyList()),
        )
    }

    /** First non-blank cell of the row after the one with a cell starting with [heading]. */
    private fun sectionAfter(table: List<List<String>>?, heading: String): String {
        // A null table or a missing heading yields "".
        val i = table?.indexOfFirst { row -> row.any { it.trim().startsWith(heading) } } ?: return ""
        if (i < 0) return ""
        val next = table?.getOrNull(i + 1) ?: return ""
        return next.firstOrNull { it.isNotBlank() }?.trim() ?: ""
    }

    private fun parseDate(raw: String): String? {
        // Spacing is collapsed and the meridiem normalized, so "9:05 p.m." becomes "9:05 PM".
        val normalized = raw.trim().replace(Regex("\\s+"), " ")
            .replace(Regex("(?i)\\s*(a|p)\\.?m\\.?$")) { " ${it.groupValues[1].uppercase()}M" }
        // Formats are tried in order; a date-only text fails LocalDateTime and then succeeds as a
        // LocalDate at midnight.
        for (fmt in reportDate) {
            runCatching { return LocalDateTime.parse(normalized, fmt).toString() }
            runCatching { return LocalDate.parse(normalized, fmt).atStartOfDay().toString() }
        }
        return null
    }

    /** Accepted report date formats, with and without a time. */
    private val reportDate: List<DateTimeFormatter> = listOf(
        "M/d/yy h:mm a", "M/d/yyyy h:mm a", "M/d/yy", "M/d/yyyy", "M-d-yy", "M-d-yyyy", "yyyy-MM-dd",
    ).map { DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(it).toFormatter(Locale.US) }

    /**
     * The value beside the Batteries label, taken from the first row below where
     * the value column is no longer merged, as long as the label stays merged down.
     */
    internal fun underBatteries(grid: List<List<DocxText.GridCell>>): String {
        // Only the first "Batteries" cell in the grid is used.
        val r = grid.indexOfFirst { row -> row.any { norm(it.text) == "batteries" } }
        if (r < 0) return ""
        val cc = grid[r].indexOfFirst { norm(it.text) == "batteries" }
        val label = grid[r][cc]
        val value = grid[r].getOrNull(cc + 1) ?: return ""
        for (row in grid.drop(r + 1)) {
            val labelCell = row.firstOrNull { it.col == label.col }
            // The search stops with "" once the label cell is missing or no longer merged down.
            if (labelCell == null || !labelCell.continued) return ""
            val own = row.firstOrNull { it.col == value.col } ?: return ""
            // The first value cell that starts its own cell, rather than continuing a merge, is
            // the answer.
            if (!own.continued) return own.text.trim()
        }
        return ""
    }

    /**
     * Flags from the grid row under the "One Line" label row, matched by column.
     * Null when a label's answer cell is missing or not Y/N, or nothing was read.
     */
    internal fun flagsByGrid(
        grid: List<List<DocxText.GridCell>>,
        labels: List<Pair<String, String>>,
    ): Map<String, String>? {
        // Only the first row holding "One Line" is read, with the row directly below it as the
        // answers.
        val r = grid.indexOfFirst { row -> row.any { norm(it.text) == norm("One Line") } }
        if (r < 0) return null
        val answers = grid.getOrNull(r + 1) ?: return null
        val out = linkedMapOf<String, String>()
        for ((flag, label) in labels) {
            val at = grid[r].firstOrNull { norm(it.text) == norm(label) } ?: continue
            // An answer cell that is missing or merged from above rejects the whole grid, so
            // import falls back to reading rows.
            val cell = answers.firstOrNull { it.col == at.col && !it.continued } ?: return null
            val text = cell.text.trim()
            // Blank answers leave their flag unset without rejecting the grid.
            if (text.isEmpty()) continue
            if (text.uppercase() !in YN) return null
            out[flag] = text
        }
        // An empty result returns null, which also sends import to the row-based fallback.
        return out.takeIf { it.isNotEmpty() }
    }

}
