/*
 * Reviews a visit's generated Word report against the data recorded for that visit and reads the
 * verdict back as a list of issues. reportText flattens the .docx into text and dataSummary
 * flattens the visit. prompt joins both with the previous report under size caps. review sends
 * that prompt through a Chat, passes the reply to parse and stamps the result with the hash of the
 * report text. The object keeps no mutable state; it shares only the Json instance used by parse.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.legacy.DocxText
import com.rentania.upspm.core.visit.AiReview
import com.rentania.upspm.core.visit.AiReviewIssue
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.util.Locale

/**
 * Checks a generated service report against the data recorded for the visit:
 * asks the model to list anything in the report that contradicts the readings,
 * or a recommendation carried from the previous report that today's work
 * contradicts or dropped. Wording and style are not reviewed.
 */
object ReportReview {

    /** The model used for the review. */
    const val MODEL = "anthropic/claude-opus-5.5"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Takes a model id and the whole prompt and returns the raw reply text. review depends only on
     * this, so a lambda can stand in for a real client.
     */
    fun interface Chat {
        fun complete(model: String, prompt: String): String
    }

    /**
     * Sends the prompt as a single user message with no system message, capped at MAX_TOKENS, with
     * temperature 0.0 and JSON mode requested.
     */
    fun chatOf(client: OpenRouter) = Chat { model, prompt ->
        client.chat(
            model,
            listOf(OpenRouter.Message("user", prompt)),
            maxTokens = MAX_TOKENS,
            temperature = 0.0,
            jsonMode = true,
        )
    }

    /** Token budget for the review reply. */
    const val MAX_TOKENS = 8000
    /** The cap on the report text sent. */
    const val MAX_REPORT_CHARS = 60_000
    /** The cap on the previous report sent for carry-forward checking. */
    const val MAX_PREVIOUS_CHARS = 30_000

    /**
     * A .docx as plain text: paragraphs, then tables, then the worksheets
     * behind any embedded charts.
     */
    fun reportText(docx: ByteArray): String {
        val doc = DocxText.read(docx)
        val out = StringBuilder()
        // Paragraphs are trimmed and blank ones dropped, so empty spacer paragraphs add no lines.
        doc.paragraphs.map { it.trim() }.filter { it.isNotBlank() }.forEach { out.appendLine(it) }
        doc.tables.forEachIndexed { index, table ->
            out.appendLine("\n[Table ${index + 1}]")
            for (row in table) {
                // Newlines inside a cell become spaces so each table row stays on one output line;
                // rows with every cell blank are skipped, but the table's header line is still
                // written.
                val cells = row.map { it.replace('\n', ' ').trim() }
                if (cells.any { it.isNotBlank() }) out.appendLine(cells.joinToString(" | "))
            }
        }
        doc.chartWorkbooks.forEachIndexed { index, bytes ->
            val rows = runCatching { DocxText.sheetRows(bytes) }.getOrDefault(emptyList())
            if (rows.isNotEmpty()) {
                // Captions are matched to workbooks by index; a missing or blank caption gives a
                // bare header such as "[Chart 2]", while a caption "Impedance" at index 0 gives
                // "[Chart 1: Impedance]".
                val caption = doc.chartCaptions.getOrNull(index)
                    ?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
                out.appendLine("\n[Chart ${index + 1}$caption]")
                for (row in rows) {
                    val cells = row.values
                    if (cells.any { it.isNotBlank() }) out.appendLine(cells.joinToString(" | "))
                }
            }
        }
        // Trimming removes the leading newline of a first table or chart header when there are no
        // paragraphs; hash and review see this trimmed text.
        return out.toString().trim()
    }

    /** SHA-256 of the text that was read, so "did the report change?" is a comparison. */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Everything recorded for the visit, flattened into lines: the unit, each
     * string test with its thresholds already worked out, the readings, and
     * what the technician wrote. This is what "the data" means in the prompt.
     */
    fun dataSummary(v: Visit, profile: AssessmentProfile = AssessmentProfile.DEFAULT): String = buildString {
        val u = v.unit
        appendLine("Visit ${v.id}, started ${v.startedAt}. Job type: ${JobType.of(v).label}. Job ${v.jobNumber}.")
        // Blank make, series or model parts are dropped, so a missing series leaves no double
        // space.
        val model = listOf(u.make, u.series, u.model).filter { it.isNotBlank() }.joinToString(" ")
        // The serial falls back to "(none)" when blank; the kVA and location parts appear only
        // when present.
        appendLine("Unit: $model, serial ${u.serialNumber.ifBlank { "(none)" }}" +
            "${u.kva?.let { ", $it kVA" } ?: ""}" +
            "${u.locationInSite.takeIf { it.isNotBlank() }?.let { ", at $it" } ?: ""}.")
        appendLine("Site: " + listOf(v.site.customerName, v.site.address, v.site.city, v.site.state)
            .filter { it.isNotBlank() }.joinToString(", ") + ".")
        val battery = u.battery
        appendLine("Batteries: ${listOf(battery.make, battery.model).filter { it.isNotBlank() }.joinToString(" ")}, " +
            "${battery.strings} string(s) of ${battery.jarsPerString}, ${battery.totalQuantity} total" +
            "${battery.dateCode.takeIf { it.isNotBlank() }?.let { ", date code $it" } ?: ""}.")
        if (v.parameters.isNotEmpty()) {
            // Parameters with blank values are left out, and a key with no entry in
            // parameterLabels is printed as the raw key.
            appendLine("Parameters: " + v.parameters.entries
                .filter { it.value.isNotBlank() }
                .joinToString("; ") { (key, value) -> (v.parameterLabels[key] ?: key) + "=" + value })
        }
        if (v.estimatedRuntime.isNotBlank()) {
            appendLine("Estimated runtime: " + RuntimeEstimator.tilde(v.estimatedRuntime.trim()))
        }
        for (set in v.stringTests) {
            // Both lines scale the string's reference impedance by the profile factors. With a
            // reference of 4 and factors of 1.3 and 1.5, warning is 5.2 and replacement is 6.
            val warning = set.referenceImpedanceMilliOhm * profile.warningFactor
            val replacement = set.referenceImpedanceMilliOhm * profile.replaceFactor
            // A jar exactly at the replacement line counts as replace; in the example, 6.0 lands
            // here, 5.5 lands in warn and 5.1 in neither.
            val replace = set.jars.filter { it.impedanceMilliOhm >= replacement }.map { it.jar }
            // The upper bound is exclusive, so no jar appears in both lists.
            val warn = set.jars.filter {
                it.impedanceMilliOhm >= warning && it.impedanceMilliOhm < replacement
            }.map { it.jar }
            appendLine(
                "String ${set.label}: reference ${fmt(set.referenceImpedanceMilliOhm)} mOhm, " +
                    "warning line ${fmt(warning)}, replacement line ${fmt(replacement)}; " +
                    "${set.jars.size} batteries; at or over the replacement line: " +
                    "${replace.joinToString().ifBlank { "none" }}; " +
                    "between the lines: ${warn.joinToString().ifBlank { "none" }}.",
            )
            appendLine("  readings (battery: mOhm, V): " +
                set.jars.joinToString("; ") { "${it.jar}: ${fmt(it.impedanceMilliOhm)}, ${fmt(it.voltage)}" })
        }
        if (v.batteryTest.isPresent) {
            val test = v.batteryTest
            // End volts print as "?" when only the start is known; with no start voltage the whole
            // voltage part is left out.
            appendLine(
                "Battery test: ${test.method}${test.durationMinutes?.let { ", $it min" } ?: ""}" +
                    "${test.loadPercent?.let { ", $it% load" } ?: ""}" +
                    "${test.startVolts?.let { ", $it V to ${test.endVolts ?: "?"} V" } ?: ""}" +
                    "${test.result.takeIf { it.isNotBlank() }?.let { ", $it" } ?: ""}" +
                    "${test.notes.takeIf { it.isNotBlank() }?.let { ". $it" } ?: ""}",
            )
        }
        // Only sections whose issue text is non-blank produce a line.
        for ((section, issue) in v.sectionIssues.filterValues { it.isNotBlank() }) {
            appendLine("Technician marked in $section: $issue")
        }
        for (finding in v.findings) {
            // The priority's name is lowercased for the line; the status is printed as it stands.
            val prio = finding.priority.name.lowercase()
            val detail = finding.detail.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
            appendLine("Finding ($prio, ${finding.status}): ${finding.title}$detail")
        }
        if (v.previousActionRequired.isNotBlank()) {
            appendLine("Action required on the previous report: ${v.previousActionRequired}")
        }
        if (v.notTested.isNotBlank()) appendLine("Not tested this visit: ${v.notTested}")
        if (v.decibelLevel.isNotBlank()) appendLine("Decibel level: ${v.decibelLevel}")
    }.trim()

    /**
     * Whole numbers print without decimals, so 12.0 gives "12". Other values round to two places
     * and lose trailing zeros: 3.10 gives "3.1", 2.456 gives "2.46", and 2.999 rounds to "3.00"
     * and ends as "3". Locale.US keeps the decimal separator a dot.
     */
    private fun fmt(value: Double): String =
        if (value == Math.floor(value)) value.toLong().toString()
        else String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

    fun prompt(reportText: String, dataSummary: String, previousReportText: String?): String {
        // Only the prompt copy is cut, to the first 60,000 characters; review hashes the full
        // text. The data summary is not capped.
        val report = reportText.take(MAX_REPORT_CHARS)
        // A null or blank previous report is replaced by the placeholder text, so that section of
        // the prompt is never empty.
        val previous = previousReportText?.takeIf { it.isNotBlank() }?.take(MAX_PREVIOUS_CHARS)
            ?: "(none on this tablet)"
        return """
You check a finished UPS service report before it goes to the customer. Compare the report with today's data from the tablet and with the previous report for the same unit, and list only what does not add up.

Check facts, not style. Do not comment on wording, tone, grammar, formatting, length or layout. Look for:
- the notes contradicting the readings or the charts (for example the notes say the batteries are fine while batteries are at or over the replacement line);
- a recommendation or action carried from the previous report that today's work or today's data contradicts, or one that was dropped without today's data showing it was done;
- a number, count, date or battery position in the text that differs from the tables, the charts or today's data;
- a unit, serial number, model or site that differs between the report and today's data, or within the report.

Severity: "red" when the report is wrong or contradicts the data; "amber" when it is worth a second look but may be right.
"quote" is the exact words from the report, copied character for character, short (one sentence or one table cell). "problem" says in one or two plain sentences what does not add up, with the numbers from both sides.
Report nothing you cannot tie to a quote. When everything adds up, return an empty list.

Reply with JSON only, no other text: {"issues":[{"severity":"red","quote":"...","problem":"..."}]}

TODAY'S DATA (from the tablet):
$dataSummary

THE REPORT (text of the generated Word file):
$report

THE PREVIOUS REPORT:
$previous
""".trim()
    }

    /** Parse the model's reply into issues. Tolerant of fences and surrounding prose. */
    @Throws(BadReply::class)
    fun parse(raw: String): List<AiReviewIssue> {
        val text = OpenRouter.unfence(raw)
        // Everything from the first '{' to the last '}' is kept, which drops prose the model put
        // before or after the object.
        val start = text.indexOf('{')
        if (start < 0) throw BadReply("the reply was not JSON")
        val end = text.lastIndexOf('}') + 1
        // With no closing brace at all, the span runs to the end of the text and normally fails to
        // parse below.
        val candidate = text.substring(start, if (end > 0) end else text.length)
        // A parse error and a root that is not an object both give the same BadReply.
        val root = runCatching { json.parseToJsonElement(candidate) }.getOrNull() as? JsonObject
            ?: throw BadReply("the reply was not JSON")
        // A missing or non-array "issues" fails the reply, while an empty array returns an empty
        // list, meaning nothing was found.
        val array = root["issues"] as? JsonArray
            ?: throw BadReply("the reply had no issues list")
        return array.mapNotNull { element ->
            val issue = element as? JsonObject ?: return@mapNotNull null
            val problem = issue.string("problem")
            if (problem.isBlank()) return@mapNotNull null
            AiReviewIssue(
                severity = if (issue.string("severity").lowercase() == "red") "red" else "amber",
                quote = issue.string("quote"),
                problem = problem,
            )
        }
    }

    /**
     * Returns the trimmed text of a primitive. A JSON null gives "", a number or boolean gives its
     * literal text, and a missing key, array or object gives "".
     */
    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)
            ?.takeIf { it.isString || it.content != "null" }?.content?.trim().orEmpty()

    /** Ask the model about the report and parse its reply into a review. */
    @Throws(BadReply::class)
    fun review(
        chat: Chat,
        reportText: String,
        dataSummary: String,
        previousReportText: String?,
        at: String,
        model: String = MODEL,
    ): AiReview {
        // The prompt is rebuilt here from the same inputs, and a BadReply from parse reaches the
        // caller.
        val raw = chat.complete(model, prompt(reportText, dataSummary, previousReportText))
        // The hash is taken over the untruncated reportText, so hashing the same extracted text
        // later yields the same value whenever the report is unchanged.
        return AiReview(
            model = model,
            at = at,
            reportHash = hash(reportText),
            issues = parse(raw),
        )
    }

    /** Length of the prompt that would be sent. */
    fun promptChars(reportText: String, dataSummary: String, previousReportText: String?): Int =
        prompt(reportText, dataSummary, previousReportText).length

    class BadReply(message: String) : Exception(message)
}
