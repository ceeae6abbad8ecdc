package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile

object Narrative {
    /** Sentences the app writes itself. */
    private val GENERATED: List<Regex> = listOf(
        Regex("""Replace .+ (?:is|are) over the replacement line\."""),
    )

    /** A name followed by a list of jar numbers and ranges. */
    private val NAMED = Regex(
        """\b([A-Za-z]+\d*) jars? (\d+(?:\s*-\s*\d+)?(?:(?:,? and |, )\d+(?:\s*-\s*\d+)?)*)""",
        RegexOption.IGNORE_CASE
    )

    /** Directives the app writes without a recorded reason. */
    private val BARE_DIRECTIVE: List<Regex> = listOf(
        Regex("""Replace the batter(?:y|ies)\."""),
    )

    /** Each jar named in [text], as its upper-cased name and its number; ranges are expanded. */
    private fun namedJars(text: String): Set<Pair<String, Int>> =
        NAMED.findAll(text).flatMap { m ->
            m.groupValues[2].split(Regex(",? and |, ")).flatMap { r ->
                val ends = r.split("").mapNotNull { it.trim().toIntOrNull() }
                if (ends.isEmpty()) emptyList() else (ends.first()..ends.last()).toList()
            }.map { m.groupValues[1].uppercase() to it }.asSequence()
        }.toSet()

    /** The checklist text to show; a blank checklist on a negative job reads as no items. */
    fun checklistShown(visit: Visit): String {
        val c = visit.serviceNotes.checklist
        if (c.isNotBlank()) return c
        val job = if (visit.isPdu) JobType.PM else JobType.forReport(visit)
        return if (job.positive) c else "There were no items requiring attention."
    }

    /** The recommendations point to Action Required, but Action Required says nothing is needed. */
    fun actionMissing(visit: Visit): Boolean =
        visit.customerRecommendations.contains("under Action Required", true) && saysNothing(visit.actionRequired)

    /**
     * A warning when Action Required says nothing is needed while the drafted
     * action text still holds work; null when there is nothing to warn about.
     */
    fun actionOmitted(
        visit: Visit,
        previous: Visit?,
        carriedFrom: Visit? = null,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT
    ): String? {
        if (visit.actionRequired.isBlank() || !saysNothing(visit.actionRequired)) return null
        val due = draft(visit, previous, profile = profile, carriedFrom = carriedFrom).actionRequired
        if (due.isBlank()) return null
        val battery = sentences(due).any {
            it.startsWith("Replace ") && GENERATED.first().matches(if (it.last() in ".!?") it else "$it.")
        }
        return if (battery)
            "Batteries are over the replacement line, but Action Required says there is none. Check Action Required."
        else
            "Work is still open (\"${sentences(due).first().trimEnd(*charArrayOf())}\"), but Action Required says there is none. Check Action Required."
    }

    /**
     * The items in [text], one per element. Splits at sentence ends, but packs
     * a fragment that leans on the sentence before it back into that item.
     */
    fun items(text: String): List<String> =
        sentences(text).fold(ArrayList<String>()) { out, s ->
            if (out.isNotEmpty() && LEANS_BACK.containsMatchIn(s)) out[out.size - 1] = "${out.last()} $s"
            else out.add(s)
            out
        }

    /**
     * Splits [text] into sentences: at whitespace after end punctuation outside
     * parentheses, unless the text around the break says otherwise, and at
     * every newline.
     */
    private fun sentences(text: String): List<String> {
        val out = mutableListOf<String>();
        val cur = StringBuilder();
        var depth = 0;
        val nextPattern = Regex("");
        val previousPattern = Regex("");
        text.forEachIndexed { i, ch ->
            when (ch) {
                '(' -> depth++;
                ')' -> depth = maxOf(0, depth - 1)
            };
            val boundary = ch == '\n' ||
                (ch.isWhitespace() && depth == 0 && i > 0 && text[i - 1] in ".!?" &&
                    (nextPattern.matchAt(text, i) == null || !previousPattern.containsMatchIn(text.substring(maxOf(0, i - 40), i))))
            if (boundary) {
                if (cur.isNotBlank()) out.add(cur.toString().trim());
                cur.clear()
            } else cur.append(ch)
        };
        if (cur.isNotBlank()) out.add(cur.toString().trim());
        return out
    }
    private val NOTHING = setOf(
        "", "none", "", "", "no recommendations", "no recommendation", "no action required", "no action",
        "no action required at this time", "nothing"
    )

    /** True when every sentence of [text] says that nothing is needed. */
    fun saysNothing(text: String): Boolean = sentences(text.trim()).all { meansNothing(it) }

    /** Sentences the app writes itself. */
    private val APP_WRITTEN = listOf(
        Regex("""(Replace|Battery is no longer operating within tolerance\.).*over the replacement line\."""),
    )

    private fun appWritten(s: String): Boolean {
        val t = if (s.last() in ".!?") s else "$s.";
        return APP_WRITTEN.any { it.matches(t) } || GENERATED.any { it.matches(t) }
    }

    /** A sentence the app wrote that is not one of its bare directives. */
    private fun appWrittenUnrecorded(s: String): Boolean =
        appWritten(s) &&
            BARE_DIRECTIVE.none { it.matches(if (s.last() in ".!?") s else "$s.") }

    /** Lower-cased, trimmed form of [s] for comparing texts. */
    private fun same(s: String): String = s.lowercase().replace(Regex(""), " ").trim()

    /** Fragments that lean on the sentence before them; [items] joins them to it. */
    private val LEANS_BACK = Regex(
        """^(over |under |at |below |past |beyond |reads |shows? |measure|which |and |but |with )""",
        RegexOption.IGNORE_CASE
    )

    /** A lead-in that only introduces what follows it. */
    private val CONNECTIVE = Regex(
        """^.*\b(across|among|through|throughout|on|in|at|from|for)\b.*?\brequir\w*\s+attention\s*[.:]?\s+""",
        RegexOption.IGNORE_CASE
    )

    /** Strips a dangling connective lead-in from [text] and capitalizes what is left. */
    fun withoutDanglingLead(text: String): String {
        val b = text.trim();
        val m = CONNECTIVE.find(b) ?: return text
        val rest = b.substring(m.range.last + 1).trim()
        return if (rest.isBlank()) "" else rest.replaceFirstChar { it.uppercaseChar() }
    }

    private val FILLER = setOf(
        "not needed at this time", "not needed", "not recommended", "not recommended at this time",
        "not necessary", "not required", "not at this time", "not applicable", "not applicable at this time",
        "having no recommendations at this time", "no action needed", "no actions needed",
        "no further action", "no further work", "no further service needed",
        "all good", "all clear", "all set"
    )

    /** Words that name work to be done. */
    private val WORK_VERB = Regex(
        """\b(needs?|needed|replace|replacing|repair|repairing|order\w*|recommend\w*|schedul\w*|return\w*|monitor\w*|check\w*|install\w*|fail\w*|\d+)\b"""
    )
    private val AND_MORE = Regex("""\b(and all\b|across all\b|all units\b)""")

    /** True when the single sentence [text] says that nothing is needed. */
    fun meansNothing(text: String): Boolean {
        val b = text.trim().trimEnd(*charArrayOf()).lowercase().replace(Regex(""), " ");
        if (b in NOTHING) return true;
        // a reason clause that names work means there is work; any other
        // reason clause is dropped before the rest is read
        val causal = Regex(""",? \b(because|since|due to)\b[^,;:()/]*""");
        val work = Regex("""\b(needs?|needed|replace|replacing|repair|repairing|order\w*|recommend\w*|schedul\w*|return\w*|monitor\w*|check\w*|install\w*|fail\w*|\d+)\b""");
        if (causal.findAll(b).any { work.containsMatchIn(it.value) }) return false;
        val t = b.replace(causal, "").trim();
        // an exception clause names the work it spares — never a bare negation
        val carved = Regex("""\b(except|but|however|although|though|unless|until|besides|other than|apart from|aside from|beyond|only)\b""");
        if (carved.containsMatchIn(t)) return false;
        if (t.split(*charArrayOf()).size > 8) return false                 // a real sentence, not a phrase
        if (WORK_VERB.containsMatchIn(t)) return false                     // names work
        if (AND_MORE.containsMatchIn(t)) return false
        val clauses = t.split(Regex(""))
            .map { it.trim() }.filter { it.isNotEmpty() }
        return clauses.isNotEmpty() && clauses.none { c ->
            c !in NOTHING && c !in FILLER &&
                !(c.contains(Regex("""^(no|none|nothing|n/?a)\b""")) &&
                    c.contains(Regex("""\b(actions?|recommendations?|recommended|needed|required|necessary|issues?|problems?|concerns?|report|at this time|further|work)\b""")))
        } && clauses.first().contains(Regex("""^(no|none|nothing|n/?a)\b"""))
    }

    /**
     * True when [s] describes a routine event: empty, a routine word, or made
     * only of quiet clauses.
     */
    internal fun routineEvent(s: String): Boolean {
        val b = s.trim().trimEnd(*charArrayOf()).lowercase().replace(Regex(""), " ");
        if (b.isEmpty() || routineWord(b)) return true;
        // "with no …" / "and no …" starts a clause of its own
        val clauses = b
            .replace(Regex(""" (with|and) (?=(no|0|zero|nothing)\b)"""), "; ")
            .split(Regex("")).map { it.trim() }.filter { it.isNotEmpty() };
        return clauses.isNotEmpty() && clauses.all(::quietClause)
    }

}
