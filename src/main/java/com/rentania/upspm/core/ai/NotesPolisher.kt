package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Polishes the service notes the app drafted from the visit data into the wording the office
 * writes by hand, applies the technician's notes for the AI, and reads any ask to change the
 * battery charts. A polished paragraph that adds or drops what the draft says is rejected, and
 * the draft's own wording stands for it.
 */
object NotesPolisher {

    private val json = Json { ignoreUnknownKeys = true }

    /** The paragraphs the model polishes, by reply key, with the names the reasons use. */
    private val FIELDS = listOf(
        "inspection" to "Inspection",
        "measurements" to "Measurements and adjustments",
        "batteries" to "Batteries",
        "checklist" to "Checklist",
        "events" to "Event log",
        "recommendations" to "Recommendations",
        "actionRequired" to "Action Required",
    )

    private val NUMBER = Regex("""\d+(?:\.\d+)?""")

    private val FIRST_PERSON = Regex("\\b(?:[Ww]e|[Oo]ur|I|[Mm]y)\\b")

    /** Work that changes the equipment; a polish may not claim any the record does not. */
    private const val WORK = """replaced|repaired|installed|cleaned|tightened|torqued|re-torqued|adjusted|calibrated|reset|cleared|swapped|changed|updated|upgraded|vacuumed|removed"""

    // "the fan was replaced", "filters have been cleaned".
    private val PASSIVE = Regex("""\b(?:was|were|has been|have been|had been)\s+(?:\w+ly\s+)?($WORK)\b""", RegexOption.IGNORE_CASE)

    // "the technician replaced", "we cleaned".
    private val ACTIVE = Regex("""\b(?:technicians?|engineers?|we|i|they)\s+(?:\w+ly\s+)?($WORK)\b""", RegexOption.IGNORE_CASE)

    private val WORD = Regex("[A-Za-z][A-Za-z'-]*")

    private val SENTENCE = Regex("""(?<=[.!?])\s+""")

    /** A number or a withheld name in a text, and where it starts. */
    data class Term(val text: String, val at: Int)

    /**
     * The polished notes, or the draft's where the model's wording was not taken. Repair jobs
     * come from [RepairPolisher] and carry its per-section verdicts.
     */
    data class Result(
        val notes: ServiceNotes,
        val recommendations: String,
        val actionRequired: String,
        /** Whether any of the model's wording was taken. */
        val tidied: Boolean = false,
        /** Why wording was not taken; null when none was turned down. */
        val problem: String? = null,
        /** The paragraphs or sections not taken, with the reason for each. */
        val rejected: Map<String, String> = emptyMap(),
        /** The model's one-line account of how it applied the technician's notes for the AI. */
        val instructionsNote: String = "",
        /** Batteries per chart asked for ("0" for one chart per string); empty for an ask without a count or none. */
        val chartSplit: String = "",
        /** The technician's words that asked for a chart change; empty when none did. */
        val chartAsk: String = "",
        /** The question to put when the ask gives no count. */
        val chartQuestion: String = "",
    ) {
        /** The suggestion comes from the model rather than from the data alone. */
        val usedModel: Boolean get() = tidied
        val rejectedReason: String? get() = problem
    }

    /** The non-blank drafted paragraphs, by reply key. */
    private fun paragraphs(draft: Narrative.Draft): Map<String, String> = FIELDS.associate { (k, _) ->
        k to when (k) {
            "inspection" -> draft.inspection
            "measurements" -> draft.measurements
            "batteries" -> draft.batteries
            "checklist" -> draft.checklist
            "events" -> draft.events
            "recommendations" -> draft.recommendations
            else -> draft.actionRequired
        }.trim()
    }.filterValues { it.isNotBlank() }

    fun prompt(
        visit: Visit,
        draft: Narrative.Draft,
        previousNotes: ServiceNotes?,
        previous: Visit?,
        company: String = "Northgate Field Services",
    ): String {
        val unit = listOf(visit.unit.make, visit.unit.series, visit.unit.model)
            .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "UPS" }
        // JsonPrimitive quotes and escapes each paragraph, so the block stays valid JSON.
        val given = paragraphs(draft).entries.joinToString(",\n") { (k, t) -> "  \"$k\": ${JsonPrimitive(t)}" }
        val withheld = draft.withheld.takeIf { it.isNotEmpty() }
            ?.let { "\n- Do not name the battery make or model (${it.joinToString(", ")}); the report's battery table does." }.orEmpty()
        val instructions = visit.aiInstructions.trim()
        // The chart rule is given only when there are instructions to read an ask from.
        val asked = if (instructions.isBlank()) {
            "The technician left no notes for the AI: give \"instructionsNote\" empty, \"chartSplit\" null, \"chartQuestion\" and \"chartAsk\" empty."
        } else {
            "The technician's notes for the AI on this visit:\n${JsonPrimitive(instructions)}\n" +
                "Apply what they ask within the rules above, and say in \"instructionsNote\", in one plain sentence, what you did with them.\n" +
                ChartRequest.rule(visit, previous)
        }
        // The previous report is shown for its wording only; the number checks keep its facts out.
        val before = previousNotes?.let { listOf(it.inspection, it.measurements, it.batteries) }
            ?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
            ?.let { "\nThe previous report's notes for this unit, for their wording only (their facts are old; never copy a number or finding from them):\n" + it.joinToString("\n") + "\n" }
            .orEmpty()
        return """
You polish the service notes of a UPS preventive maintenance report of $company, a critical power service company. The unit is a $unit.
The app drafted the notes below from the readings, the checklist and the event log. Rewrite each paragraph the way the office writes its reports by hand: plain English, short sentences, the past tense for what was done, no repetition.
Rules:
- Keep every finding, reading, number, battery position and date the draft gives, written exactly as it is; add none. The facts below are the only source of numbers.
- Never add work, parts, causes, readings, recommendations or anything else the draft, the facts or the technician's notes do not say.
- Keep each paragraph's content in that paragraph; a paragraph not in the draft stays out.
- No "we", "our" or "I"; no marketing words; no markdown.$withheld
- A paragraph that already reads well comes back unchanged.

$asked
$before
Facts established on today's visit:
${draft.facts.joinToString("\n") { "- $it" }}

The drafted paragraphs (JSON):
{
$given
}

Reply with JSON only, with the same keys plus "instructionsNote", "chartSplit", "chartQuestion" and "chartAsk", and nothing else.
""".trim()
    }

    /** The numbers in [text], then each of [names] where it appears. */
    private fun terms(text: String, names: List<String>): List<Term> =
        NUMBER.findAll(text).map { Term(it.value, it.range.first) }.toList() +
            names.flatMap { n ->
                Regex("\\b${Regex.escape(n)}\\b", RegexOption.IGNORE_CASE).findAll(text).map { Term(n.lowercase(), it.range.first) }
            }

    /** The equipment work [text] states as done, in reading order. */
    private fun subjectVerbs(text: String): List<String> =
        (PASSIVE.findAll(text) + ACTIVE.findAll(text)).map { it.range.first to it.groupValues[1].lowercase() }
            .sortedWith(NotesPolisherSubjectVerbsComparator<String>()).map { it.second }.distinct().toList()

    /**
     * The reply, checked paragraph by paragraph against the draft. A reply that is not a JSON
     * object changes nothing: every paragraph keeps the draft's wording and the chart values stay
     * empty.
     */
    fun parse(raw: String, visit: Visit, draft: Narrative.Draft): Result {
        val drafted = paragraphs(draft)
        val obj = runCatching { json.parseToJsonElement(OpenRouter.unfence(raw)).jsonObject }.getOrNull()
            ?: return result(visit, draft, emptyMap(), drafted.keys.associateWith { "the reply was not JSON" }, "the reply was not JSON")
        val instructions = visit.aiInstructions.trim()
        // Numbers and names may come from any drafted paragraph, the facts or the technician's notes.
        val record = (drafted.values + draft.facts + instructions).joinToString("\n")
        val allowed = terms(record, draft.withheld).map { it.text }.toSet()
        val recordWords = WORD.findAll(record).map { it.value.lowercase() }.toSet()
        val ok = mutableMapOf<String, String>()
        val rejected = mutableMapOf<String, String>()
        for ((k, typed) in drafted) {
            val out = (obj[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim().orEmpty()
            val added = terms(out, draft.withheld).filter { it.text !in allowed }
                .sortedWith(NotesPolisherParseComparator<Term>()).map { it.text }.distinct()
            val kept = terms(out, draft.withheld).map { it.text }.toSet()
            val dropped = terms(typed, draft.withheld).sortedWith(NotesPolisherParseComparator<Term>())
                .map { it.text }.filter { it !in kept }.distinct()
            val work = subjectVerbs(out).filter { it !in recordWords }
            val why = when {
                out.isBlank() -> "the reply left it out"
                added.isNotEmpty() -> "added ${added.take(4).joinToString()}"
                dropped.isNotEmpty() -> "left out ${dropped.take(4).joinToString()}"
                work.isNotEmpty() -> "added work: ${work.joinToString()}"
                FIRST_PERSON.containsMatchIn(out) && !FIRST_PERSON.containsMatchIn(typed) -> "first person"
                // The app says itself when it changes the charts.
                out.split(SENTENCE).any(ChartRequest::claimsSplit) && typed.split(SENTENCE).none(ChartRequest::claimsSplit) ->
                    "says the charts were changed"
                else -> null
            }
            if (why == null) ok[k] = out else rejected[k] = why
        }
        fun str(key: String) = (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim().orEmpty()
        // Without instructions there is nothing to apply and no ask to read.
        if (instructions.isBlank()) return result(visit, draft, ok, rejected, null)
        // "ask" and null both give an empty split; only an ask keeps the quoted words.
        val split = str("chartSplit")
        val none = split.isBlank() || split.equals("null", true)
        return result(
            visit, draft, ok, rejected, null,
            instructionsNote = str("instructionsNote").split(SENTENCE).filterNot(ChartRequest::claimsSplit).joinToString(" "),
            chartSplit = if (none || split.equals("ask", true)) "" else split,
            chartAsk = if (none) "" else str("chartAsk"),
            chartQuestion = if (none) "" else str("chartQuestion"),
        )
    }

    /** The draft with the paragraphs taken from the model put in; the visit's other notes carry over. */
    private fun result(
        visit: Visit,
        draft: Narrative.Draft,
        ok: Map<String, String>,
        rejected: Map<String, String>,
        whole: String?,
        instructionsNote: String = "",
        chartSplit: String = "",
        chartAsk: String = "",
        chartQuestion: String = "",
    ): Result {
        val names = FIELDS.toMap()
        return Result(
            notes = visit.serviceNotes.copy(
                inspection = ok["inspection"] ?: draft.inspection,
                measurements = ok["measurements"] ?: draft.measurements,
                batteries = ok["batteries"] ?: draft.batteries,
                checklist = ok["checklist"] ?: draft.checklist,
                outlook = draft.outlook,
                events = ok["events"] ?: draft.events,
            ),
            recommendations = ok["recommendations"] ?: draft.recommendations,
            actionRequired = ok["actionRequired"] ?: draft.actionRequired,
            // A paragraph handed back word for word is still the data's wording.
            tidied = ok.any { (k, t) -> t != paragraphs(draft)[k] },
            // A reply turned down whole gives one reason rather than one per paragraph.
            problem = whole ?: rejected.entries.joinToString("; ") { (k, why) -> "${names[k]}: $why" }.takeIf { it.isNotBlank() },
            rejected = rejected,
            instructionsNote = instructionsNote,
            chartSplit = chartSplit,
            chartAsk = chartAsk,
            chartQuestion = chartQuestion,
        )
    }

    /**
     * Polish the drafted notes for this visit in one call. Repair jobs go to [RepairPolisher];
     * with nothing drafted and no notes for the AI there is no call and the draft stands.
     */
    fun polish(
        client: OpenRouter,
        visit: Visit,
        draft: Narrative.Draft,
        previousNotes: ServiceNotes?,
        model: String = OpenRouter.TEXT_MODEL,
        companyName: String = "Northgate Field Services",
        previous: Visit? = null,
    ): Result {
        if (draft.jobType.repair) return RepairPolisher.polish(client, visit, draft, model, companyName)
        if (paragraphs(draft).isEmpty() && visit.aiInstructions.isBlank()) return result(visit, draft, emptyMap(), emptyMap(), null)
        val raw = client.chat(model, listOf(OpenRouter.Message("user", prompt(visit, draft, previousNotes, previous, companyName))),
            maxTokens = 4000, temperature = 0.2, jsonMode = true)
        return parse(raw, visit, draft)
    }
}
