package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Tidies the technician's typed repair notes section by section, and rejects
 * any tidied section that adds or drops what the technician wrote.
 */
object RepairPolisher {

    private val json = Json { ignoreUnknownKeys = true }

    /** Plain sentence words a tidy may add or drop freely; negations must still keep their count, see [problem]. */
    private val FILLER = setOf(
        "a", "an", "the", "and", "or", "but", "was", "were", "is", "are", "be", "been", "being", "has", "have",
        "had", "it", "its", "this", "that", "these", "those", "there", "then", "to", "of", "on", "in", "at", "for",
        "with", "by", "from", "as", "so", "also", "after", "before", "during", "while", "which", "when", "where",
        "into", "up", "out", "off", "back", "not", "no", "all", "both", "unit", "ups", "system", "customer",
        "reported", "found", "noted", "showed", "shows", "did", "does", "do", "per", "its", "their", "they", "them",
    )

    private val WORD = Regex("[A-Za-z][A-Za-z']*")

    /** Words that turn a statement around; the tidy must keep as many as were typed. */
    private val NEGATION = setOf(
        "not", "no", "never", "none", "nothing", "cannot", "nor", "neither", "dont", "didnt", "doesnt", "isnt",
        "wasnt", "werent", "arent", "cant", "couldnt", "wont", "wouldnt", "hasnt", "havent", "hadnt", "shouldnt",
    )

    private val CODE = Regex("[A-Za-z0-9#]*\\d[A-Za-z0-9#./:-]*")

    private val FIRST_PERSON = Regex("\\b(?:[Ww]e|[Oo]ur|I|[Mm]y)\\b")

    /** Real words that look alike but must not be taken for one another. */
    private val KNOWN = setOf(
        "cleaned", "cleared", "clean", "clear", "tested", "rested", "reset", "rest", "test", "tightened",
        "lightened", "fan", "fans", "fuse", "fused", "replaced", "replace", "removed", "remove", "moved",
        "repaired", "rewired", "wired", "fired", "tired", "reseated", "reheated", "heated", "seated", "checked",
        "chocked", "cracked", "racked", "bad", "bar", "bus", "bypass", "on", "in", "off", "of", "open", "opened",
        "closed", "close", "cased", "cause", "load", "loaded", "lead", "led", "cap", "caps", "cam", "card",
        "cards", "board", "boards", "hoard", "fault", "faults", "vault", "alarm", "alarms", "alarmed",
    )

    /**
     * The sections worth polishing — non-blank ones, and `departure` only when the
     * technician typed something other than one of the preset [RepairNotes.DEPARTURE] lines.
     */
    fun sections(visit: Visit): Map<String, String> =
        RepairNotes.SECTIONS.associate { (k, _) -> k to RepairNotes.text(visit.serviceNotes, k).trim() }
            .filterValues { it.isNotBlank() }
            .filter { (k, t) -> k != "departure" || RepairNotes.DEPARTURE.none { (_, s) -> s == t } }

    fun prompt(visit: Visit, sections: Map<String, String>, company: String = "Northgate Field Services"): String {
        // The unit falls back to "UPS" when make, series and model are all blank.
        val unit = listOf(visit.unit.make, visit.unit.series, visit.unit.model)
            .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "UPS" }
        // JsonPrimitive quotes and escapes the typed text, so quotes and newlines keep the block
        // valid JSON.
        val given = sections.entries.joinToString(",\n") { (k, t) -> "  \"$k\": ${JsonPrimitive(t)}" }
        val names = RepairNotes.SECTIONS.toMap()
        return """
You tidy a technician's typed notes for an equipment repair report of $company, a critical power service company. The unit is a $unit.
The sections are: ${sections.keys.joinToString(", ") { "\"$it\" (${names[it]})" }}.

For each section: fix the spelling, grammar, capitals and punctuation, and turn shorthand into plain full sentences in the past tense and the third person ("replcd fan 2, alarm clrd" becomes "Replaced fan 2. The alarm was cleared.").
Rules:
- Never add work, parts, causes, readings, numbers, dates, recommendations or anything else the text does not say.
- Never leave out anything the text says.
- Keep every number, part number, serial number, model and name exactly as typed.
- No "we", "our" or "I"; no marketing words; no dashes as punctuation.
- A section that already reads well comes back unchanged.

The technician's sections (JSON):
{
$given
}

Reply with JSON only, with the same keys and nothing else.
""".trim()
    }

    /**
     * The reply, checked section by section. Returns the sections that passed and
     * the reason each of the others did not.
     */
    fun parse(raw: String, sections: Map<String, String>): Pair<Map<String, String>, Map<String, String>> {
        // A reply that does not parse as a JSON object rejects every section, so nothing is
        // applied.
        val obj = runCatching { json.parseToJsonElement(OpenRouter.unfence(raw)).jsonObject }
            .getOrElse { return emptyMap<String, String>() to sections.keys.associateWith { "the reply was not JSON" } }
        val ok = mutableMapOf<String, String>()
        val rejected = mutableMapOf<String, String>()
        for ((k, typed) in sections) {
            // A missing key or a non-primitive value yields an empty string and counts as left
            // out.
            val out = (obj[k] as? JsonPrimitive)?.content?.trim().orEmpty()
            val why = when {
                out.isBlank() -> "the reply left it out"
                else -> problem(typed, out)
            }
            if (why == null) ok[k] = out else rejected[k] = why
        }
        return ok to rejected
    }

    /** Equipment codes — "F08", "A0F2", "W46", "3-WAY", "208V", "M2.5". */
    private fun problemCodes(s: String): Set<String> =
        CODE.findAll(s).map { it.value.trimEnd('.', ',', ':', '-', '/').lowercase() }
            .filter { it.isNotBlank() }.toSet()

    /**
     * Does this tidy reach past keeping punctuation and case? Null when it is safe.
     *
     * The word check is permissive: an unknown word is allowed if it is a close
     * relative of one that was typed ("replcd"→"Replaced", "clrd"→"cleared"), a
     * reading of one ("forgot"→"forget"), or a plain sentence word. Anything else
     * that reads as more than the technician wrote (an added or dropped code, a
     * first person, far more length, a dash) still rejects.
     */
    internal fun problem(typed: String, tidied: String): String? {
        val inCodes = problemCodes(typed)
        val outCodes = problemCodes(tidied)
        (outCodes - inCodes).let { if (it.isNotEmpty()) return "added ${it.joinToString()}" }
        (inCodes - outCodes).let { if (it.isNotEmpty()) return "left out ${it.joinToString()}" }
        // A typed length of 20 allows up to 100 characters in the tidy.
        if (tidied.length > typed.length * 2 + 60) return "much longer than typed"
        // First person rejects only when the typed text had none, so a technician's own "we" may
        // stay.
        if (FIRST_PERSON.containsMatchIn(tidied) && !FIRST_PERSON.containsMatchIn(typed))
            return "first person"
        if (tidied.contains('—') || tidied.contains('–')) return "a dash"
        if (negations(tidied) != negations(typed)) return "changed a negation"
        val inWords = WORD.findAll(typed).map { it.value.lowercase() }.toSet()
        val outWords = WORD.findAll(tidied).map { it.value.lowercase() }.toSet()
        // An output word passes if it was typed, is filler, or is a close relative of a typed
        // word.
        val added = outWords.filter { it !in inWords && it !in FILLER && !problemNear(it, inWords) }
        // At most four words are named in the reason.
        if (added.isNotEmpty()) return "added ${added.take(4).joinToString()}"
        val dropped = inWords.filter {
            // Only dropped words of 4+ letters count. Short shorthand such as "clrd" may vanish
            // once expanded.
            it.length >= 4 && it !in FILLER && it !in outWords && !problemNear(it, outWords)
        }
        if (dropped.isNotEmpty()) return "left out ${dropped.take(4).joinToString()}"
        return null
    }

    private fun negations(s: String): Int =
        WORD.findAll(s).map { it.value.lowercase() }.count { it in NEGATION || it.endsWith("n't") }

    /** A relative of one of [pool]'s words — leniency only, see [problem]. */
    private fun problemNear(w: String, pool: Set<String>): Boolean = pool.any { same(w, it) }

    /** Same thought, tidied spelling: shared stem, a close spelling, or a subsequence. */
    private fun same(a: String, b: String): Boolean {
        if (a == b) return true
        val sa = stem(a)
        val sb = stem(b)
        // "replaced" and "replace" both stem to "replac". A prefix match needs both stems at 4+
        // letters, so tiny stems cannot match everything.
        if (sa == sb || (sa.length >= 4 && sb.length >= 4 &&
                (sa.startsWith(sb) || sb.startsWith(sa)))) return true
        // Two listed real words are two different words: "bar" is not "bad".
        if (a in KNOWN && b in KNOWN) return false
        // Different first letters never count as the same word, so the spelling checks below
        // cannot pair unrelated words.
        if (a.first() != b.first()) return false
        // "replcd"→"replaced", "clrd"→"cleared": vowels dropped, letters kept.
        if (distance(a, b) <= if (maxOf(a.length, b.length) <= 7) 1 else 2) return true
        val (short, long) = if (a.length < b.length) a to b else b to a
        // The short word must have at least 3 letters and be no less than about half the long one.
        // "clrd" (4) in "cleared" (7) passes because 8 >= 5 and c, l, r, d appear in order.
        return short.length >= 3 && short.length * 2 >= long.length - 2 &&
            short.subsequence(long)
    }

    private fun stem(w: String): String {
        val s = w.removeSuffix("'s")
        return when {
            // Rule order matters: "es" is tried before "s". "fuses", "fused" and "fuse" all reduce
            // to "fus".
            s.length > 5 && s.endsWith("ing") -> s.dropLast(3)
            s.length > 4 && s.endsWith("ed") -> s.dropLast(2)
            s.length > 4 && s.endsWith("es") -> s.dropLast(2)
            s.length > 3 && s.endsWith("s") -> s.dropLast(1)
            s.length > 4 && s.endsWith("e") -> s.dropLast(1)
            else -> s
        }
    }

    private fun String.subsequence(of: String): Boolean {
        var i = 0
        // Greedy match: each character of this string is consumed at its first occurrence in order
        // within [of].
        for (c in of) if (i < length && this[i] == c) i++
        return i == length
    }

    private fun distance(a: String, b: String): Int {
        val d = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = d[0]; d[0] = i
            for (j in 1..b.length) {
                val t = d[j]
                // Single-row edit distance. `prev` holds the diagonal cell from the previous row
                // before it is overwritten.
                d[j] = minOf(d[j] + 1, d[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
                prev = t
            }
        }
        return d[b.length]
    }

    /**
     * Build the result from per-section verdicts: a section that passed is applied,
     * every other section keeps what the technician wrote, and the parts carry over.
     */
    fun result(
        visit: Visit,
        draft: Narrative.Draft,
        tidied: Map<String, String>,
        rejected: Map<String, String>,
    ): NotesPolisher.Result {
        // Starts from fresh notes holding only the parts. Every section is then set again, from
        // the tidy when it passed and from the typed text otherwise.
        var out = ServiceNotes(parts = visit.serviceNotes.parts)
        for ((k, _) in RepairNotes.SECTIONS)
            out = RepairNotes.with(out, k, tidied[k] ?: RepairNotes.text(visit.serviceNotes, k))
        return NotesPolisher.Result(
            notes = out,
            tidied = tidied.isNotEmpty(),
            problem = rejected.entries.joinToString("; ") { (k, why) ->
                "${RepairNotes.SECTIONS.toMap()[k]}: $why"
            }.takeIf { it.isNotBlank() },
            recommendations = draft.recommendations,
            actionRequired = draft.actionRequired,
            rejected = rejected,
        )
    }

    /** Check a reply already received for this visit's sections and build the result. */
    fun parseAndValidate(raw: String, visit: Visit, draft: Narrative.Draft): NotesPolisher.Result {
        // Sections are recomputed from the visit, so the visit must match the one the reply was
        // requested for.
        val (ok, rejected) = parse(raw, sections(visit))
        return result(visit, draft, ok, rejected)
    }

    /** Rewrite the repair sections for this visit in one call, keeping the technician's words. */
    fun polish(client: OpenRouter, visit: Visit, draft: Narrative.Draft,
               model: String = "anthropic/claude-opus-5.5",
               company: String = "Northgate Field Services"): NotesPolisher.Result {
        val sections = sections(visit)
        // With no sections there is no call, and the result keeps the typed notes with no problem.
        if (sections.isEmpty()) return result(visit, draft, emptyMap(), emptyMap())
        val raw = client.chat(model, listOf(OpenRouter.Message("user", prompt(visit, sections, company))),
            maxTokens = 2000, temperature = 0.2)
        val (ok, rejected) = parse(raw, sections)
        return result(visit, draft, ok, rejected)
    }
}
