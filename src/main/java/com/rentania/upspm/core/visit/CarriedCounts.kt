package com.rentania.upspm.core.visit

/**
 * Rescopes carried-forward narrative sentences that state zone counts to today's visit.
 *
 * A sentence whose clauses state a counted warning or replacement zone is rewritten so that the
 * counts come from today's data; its remaining clauses are kept. Sentences that state no such
 * counts pass through untouched.
 */
object CarriedCounts {

    enum class Kind { WARN, NEAR, REPLACE }

    data class Today(
        val warn: Map<String, List<Int>>,
        val replace: Map<String, List<Int>>,
        val readingLabels: Set<String> = emptySet(),
    ) {
        val covered: Set<String> get() = warn.keys + replace.keys
    }

    /** Number words, one to twenty; shared by the count patterns below and by number(), which parses them. */
    private const val NUM_WORDS =
        "one|two|three|four|five|six|seven|eight|nine|ten|" +
        "eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty"

    /** A count of batteries, jars, cells or readings ("3 batteries", "two more cells"); group 1 holds the number. */
    private val COUNT = Regex(
        """\b(\d{1,3}|""" + NUM_WORDS + """)\s+(?:(?:more|other|additional)\s+)?""" +
            """(?:batter(?:y|ies)|jars?|cells?|readings?|others|more)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** A per-position reference ("battery #31", "jar 3", "cell no. 12"). */
    private val POSITION = Regex(
        """\b(?:batter(?:y|ies)|jars?|cells?|readings?)\s*(?:#\s*|no\.\s*|number\s+)?\d+\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Wording of a warning, replacement or failure zone. */
    private val ZONE = Regex("""\bwarning (?:zones?|levels?|lines?|limits?|range|thresholds?)\b|""" +
        """\breplace(?:ment)? (?:zones?|levels?|lines?|limits?|thresholds?)\b|\bfail(?:ure)? zone\b""",
        RegexOption.IGNORE_CASE)
    private val BAD = Regex("", RegexOption.IGNORE_CASE)
    /** Wording that makes a counted clause a replacement-kind claim. */
    private val REPLACE_ZONE = Regex("""\breplace(?:ment)? (?:zones?|levels?|lines?|limits?|thresholds?)\b|\bfail(?:ure)? zone\b|""" +
        """\b(?:bad|failed)\b""", RegexOption.IGNORE_CASE)
    private val STRING_NAMED = Regex("", RegexOption.IGNORE_CASE)
    /** Ordinal words; an ordinal's 1-based position stands for a string number. */
    private val ORDINALS = listOf("first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth")
    private val STRING_ORDINAL by lazy { Regex("" + ORDINALS.joinToString("|") + """)\s+string\b""", RegexOption.IGNORE_CASE) }
    /** A clause opening on a pronoun ("which ...") continues an earlier clause and doesn't stand alone. */
    private val PRONOUN_LEAD = Regex("""^(?:they|it|which|these|those)\b""", RegexOption.IGNORE_CASE)
    private fun number(w: String) = w.toIntOrNull() ?: (NUM_WORDS.split(*charArrayOf()).indexOf(w.lowercase()) + 1).takeIf { it > 0 }
    /**
     * Splits a sentence into clauses at connectives directly before a count; a clause that opens on a
     * pronoun stays joined to the previous clause.
     */
    private fun clauses(sentence: String): List<String> {
        val body = sentence.trim().trimEnd(*charArrayOf()).trim()
        val parts = SPLIT.split(body).map { it.trim() }.filter { it.isNotBlank() }
        val folded = mutableListOf<String>()
        for (part in parts) {
            if (folded.isNotEmpty() && PRONOUN_LEAD.containsMatchIn(part)) folded[folded.lastIndex] = "${folded.last()}; $part"
            else folded += part
        }
        return folded
    }
    private val SPLIT = Regex(
        ";\\s+|,?\\s+and\\s+(?=(?:the\\s+)?(?:\\d{1,3}|$NUM_WORDS)\\s+(?:(?:more|other|additional)\\s+)?" +
        "(?:batter|jar|cell|reading|others|more))|" +
        ",\\s+(?=(?:the\\s+)?(?:\\d{1,3}|$NUM_WORDS)\\s+(?:(?:more|other|additional)\\s+)?(?:batter|jar|cell|reading|others|more))",
        RegexOption.IGNORE_CASE)
    fun statesCounts(s: String): Boolean = clauses(s).any { zoneClause(it) != null }

    /**
     * Every (kind, count) the text states. Each clause's counts are paired only with that clause's
     * own zone wording.
     */
    fun claims(text: String): Set<Pair<Kind, Int>> = sentencesOf(text).flatMap { s ->
        clauses(s).flatMap { c ->
            val k = zoneClause(c) ?: return@flatMap emptyList()
            COUNT.findAll(c).mapNotNull { number(it.groupValues[1]) }.map { k to it }.toList()
        }
    }.toSet()
    /**
     * The kind ONE clause states, or null when it states no counted zone. Approach wording makes it
     * NEAR; replace-kind words make it REPLACE; anything else is WARN.
     */
    private fun zoneClause(clause: String): Kind? {
        val zone = ZONE.containsMatchIn(clause) || NEAR.containsMatchIn(clause)
        val pos = COUNT.containsMatchIn(clause)
        val counted = (zone && (pos || POSITION.containsMatchIn(clause))) || (pos && BAD.containsMatchIn(clause))
        if (!counted) return null
        return when {
            NEAR.containsMatchIn(clause) -> Kind.NEAR
            REPLACE_ZONE.containsMatchIn(clause) -> Kind.REPLACE
            else -> Kind.WARN
        }
    }
    /**
     * "close to going into warning", "on the verge of the warning zone": approach to the warning zone,
     * bounded to a short stretch within the clause.
     */
    private val NEAR = Regex(
        """\b(?:threshold of (?:going )?into|near(?:ing)?|approach\w*|close to|getting close to|on the verge of)\b[^.;]{0,20}\bwarning\b""",
        RegexOption.IGNORE_CASE)
    private fun sentencesOf(text: String) = text.split(Regex("")).map { it.trim() }.filter { it.isNotBlank() }

    /**
     * Make one carried item true of today's visit. Without today's coverage the item is returned untouched.
     */
    fun update(item: String, today: Today?, said: (Kind) -> Boolean): String {
        if (today == null || today.covered.isEmpty()) return item
        return sentencesOf(item).map { s -> updateSentence(s, today, said) }.filter { it.isNotBlank() }.joinToString(" ")
    }

    private fun updateSentence(s: String, today: Today, said: (Kind) -> Boolean): String {
        // Kinds are taken per clause, never for the whole sentence.
        val parts = clauses(s)
        val lifts = parts.map { zoneClause(it) }
        if (lifts.all { it == null }) return s
        // A named string restricts the scope; a name that can't be resolved today leaves the sentence as it is.
        val named = STRING_NAMED.findAll(s).map { it.groupValues[1] }.toList() +
            STRING_ORDINAL.findAll(s).map { ((ORDINALS.indexOf(it.groupValues[1].lowercase()) + 1).toString()) }.toList()
        val scope = if (named.isEmpty()) today.covered else named.map { n ->
            today.covered.firstOrNull { it.equals(n, ignoreCase = true) }
                ?: ordinalLabel(n, today) ?: return s
        }.toSet()
        val positional = parts.withIndex().any { (i, c) -> lifts[i] != null && !COUNT.containsMatchIn(c) }
        // The notice states today's counts; the clauses without counts ride along after it.
        val notice = statement(today, scope, said, positional)
        val kept = parts.filterIndexed { i, _ -> lifts[i] == null }
            .map { it.replace(LEAD_CONNECTIVE, "").trim() }.filter { it.isNotBlank() }
        val end = s.trim().last().takeIf { it in ".!?" } ?: '.'
        val restText = if (kept.isNotEmpty()) kept.joinToString("; ").let { it.replaceFirstChar(Char::uppercaseChar) + end } else ""
        return listOf(notice, restText).filter { it.isNotBlank() }.joinToString(" ")
    }
    /** Maps a string number to its letter label (1 -> "A") when that label is covered today. */
    private fun ordinalLabel(n: String, today: Today): String? =
        n.toIntOrNull()?.let { ((it + 64).toChar()).toString() }?.let { letter ->
            today.covered.firstOrNull { it.equals(letter, ignoreCase = true) }
        }
    /** A connective left at the start of a kept clause. */
    private val LEAD_CONNECTIVE = Regex("""^(?:and|but|while|with|plus|also)\b,?\s*""", RegexOption.IGNORE_CASE)

    private fun statement(today: Today, scope: Set<String>, said: (Kind) -> Boolean, positional: Boolean): String {
        // A zone already said is never restated.
        val warn = if (said(Kind.WARN)) emptyList() else scope.flatMap { l -> today.warn[l].orEmpty().map { l to it } }
        val replace = if (said(Kind.REPLACE)) emptyList() else scope.flatMap { l -> today.replace[l].orEmpty().map { l to it } }
        if (warn.isEmpty() && replace.isEmpty()) return ""
        // Reading labels are spoken of as "reading"; everything else is a battery.
        val reading = scope.any { it in today.readingLabels }
        val unit = if (reading) "reading" else "battery"
        val units = if (reading) "readings" else "batteries"
        if (positional) {
            val pieces = listOfNotNull(
                warn.takeIf { it.isNotEmpty() }?.let {
                    "${Narrative.positions(it, today.readingLabels)} ${if (it.size == 1) { "" } else "are"} in the warning zone" },
                replace.takeIf { it.isNotEmpty() }?.let {
                    "${Narrative.positions(it, today.readingLabels)} ${if (it.size == 1) { "" } else "are"} above the replacement level" },
            )
            return "Note that ${pieces.joinToString(", and ")}."
        }
        val phrases = listOfNotNull(
            warn.takeIf { it.isNotEmpty() }?.let {
                val who = countWord(it.size).let { n -> "the $n ${if (it.size == 1) "$unit that is" else "$units that are"}" }
                "$who in the warning zone"
            },
            replace.takeIf { it.isNotEmpty() }?.let {
                val who = countWord(it.size).let { n -> "the $n${if (warn.isNotEmpty()) { "" } else " ${if (it.size == 1) { unit } else units}"}" }
                "$who above the replacement level"
            },
        )
        return "Note ${phrases.joinToString(" and ")}."
    }
    private fun countWord(k: Int) = if (k == 1) "one" else "$k"
}
