package com.rentania.upspm.core.visit

/** Notes topics recognized in prose and removed from printed Notes blocks, with one
 *  definition of detection and removal. */
object NotesTopics {

    /** Stable keys for these topics. */
    val ITEMS = setOf("breakers_labeled", "one_line", "air_filters",
        "sticker", "pdu_sticker", "pdu_labels")

    /** Logical topics, each with the pattern that recognizes it in prose. Patterns
     *  are whole-word and qualified by the object they refer to, so ordinary work is
     *  not mistaken for the topic. */
    private val TOPICS = listOf(
        "the one-line diagram" to rx("\\bone[\\s-]*line\\b|\\bsingle[\\s-]*line diagram|\\bbypass (?:operating |operation )?procedures?\\b"),
        "the breaker labels" to rx("\\bbreakers?\\b[^.;]{0,60}\\blabel(?:l?ed|s)?\\b|\\blabel(?:l?ed|s)?\\b[^.;]{0,40}\\bbreakers?\\b|\\binput, output,? and bypass breakers\\b|\\bpanel schedules?\\b"),
        "the air filters" to rx("\\bair[\\s-]*filters?\\b|\\bdust filters?\\b|(?<!harmonic |emi |rfi |line |input |output |dc |ac )\\bfilters?\\b[^.;]{0,30}\\b(?:replaced|changed|cleaned|swapped|installed|sizes?|\\d+\\s*x\\s*\\d+)|\\b(?:replaced|changed|cleaned|swapped)\\b[^.;]{0,20}(?<!harmonic |emi |rfi |line |input |output |dc |ac )\\bfilters?\\b"),
        "the service record sticker" to rx("\\bstickers?\\b|\\bservice record\\b"),
        "no customer concerns" to rx(
            "\\b(?:customer|client|site contact)s?\\b[^.;]{0,40}\\b(?:no|any|none|not)\\b[^.;]{0,30}\\bconcerns?\\b" +
            "|\\bno (?:customer|client) concerns?\\b" +
            "|\\b(?:customer|client) concerns?\\b[^.;]{0,20}\\b(?:none|no|n/a)\\b"),
    )

    /** Sentence boundary. */
    private val SENTENCE_END = Regex("")

    /** Clause boundary for the keep-portion split — see clauses(). */
    private val CLAUSE = Regex(",\\s+and\\s+|;\\s+|,\\s+while\\s+")

    private fun rx(s: String) = Regex(s, RegexOption.IGNORE_CASE)

    /** First topic key a single Notes-box entry covers, or null. */
    fun topic(text: String): String? =
        TOPICS.firstOrNull { (_, re) -> re.containsMatchIn(text) }?.first

    /** Every topic a block of Notes text covers. */
    fun topics(text: String): Set<String> =
        TOPICS.filter { (_, re) -> re.containsMatchIn(text) }.map { it.first }.toSet()

    /** Does [text] mention any handled topic? */
    fun mentions(text: String): Boolean =
        topic(text) != null

    /** [text] with every sentence that mentions a topic reduced to its topic-free
     *  clauses, unless [keep] accepts the sentence. */
    fun strip(text: String, keep: (String) -> Boolean = { false }): String {
        if (!mentions(text)) return text
        return text.split(*charArrayOf()).joinToString("\n") { line ->
            SENTENCE_END.split(line.trim()).mapNotNull { s ->
                when {
                    !mentions(s) || keep(s) -> s
                    else -> clauses(s)
                }
            }.joinToString(" ")
        }.trim()
    }

    /** The portion of [s] that is NOT about a handled topic, as its own sentence.
     *  Returns null when nothing survives. */
    private fun clauses(s: String): String? {
        val stop = s.trim().lastOrNull()?.takeIf { it in ".!?" } ?: '.'
        // Drop blank clauses and those that mention a topic.
        val left = CLAUSE.split(s.trim().trimEnd(*charArrayOf()))
            .map { it.trim() }
            .filter { !it.isBlank() && !mentions(it) }
        if (left.isEmpty()) return null
        val kept = left.joinToString(", and ")
        return kept.replaceFirstChar { it.uppercaseChar() } + stop
    }

    private fun norm(s: String) = s.lowercase().replace(Regex(""), " ").trim()

    /** The visit's service notes with handled topic sentences removed. A sentence is
     *  kept when it matches a structured item (section issue or not-tested entry), or
     *  when the note was typed and the sentence is not part of the written value. */
    fun printable(visit: Visit): ServiceNotes {
        val n = visit.serviceNotes
        val own = (visit.sectionIssues.values + visit.notTested)
            .flatMap { SENTENCE_END.split(it) }.map { norm(it) }.filter { it.isNotBlank() }.toSet()
        fun clean(key: String, text: String): String {
            if (text.isBlank() || !mentions(text)) return text
            val typed = key in visit.notesTyped
            val written = visit.notesWritten[key]?.let { w ->
                SENTENCE_END.split(w).map { norm(it) }.toSet()
            }
            return strip(text) { s ->
                val k = norm(s)
                k in own || own.any { o -> o.length > 12 && o in k } ||
                    (typed && (written == null || k !in written))
            }
        }
        val out = n.copy(
            inspection = clean("inspection", n.inspection),
            measurements = clean("measurements", n.measurements),
            batteries = clean("batteries", n.batteries),
            checklist = clean("checklist", n.checklist),
            outlook = clean("outlook", n.outlook),
            events = clean("events", n.events),
        )
        return if (out == n) n else out
    }

}
