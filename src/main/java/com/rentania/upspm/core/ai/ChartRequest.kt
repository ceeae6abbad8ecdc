package com.rentania.upspm.core.ai

import com.rentania.upspm.core.report.ChartGroups
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import kotlin.math.ceil
import kotlin.math.min

/**
 * Reads the technician's (often dictated, loose) words for an ask to change how
 * the battery charts are split, and turns it into the batteries-per-chart
 * setting, or a question when it cannot tell how many batteries to show.
 */
object ChartRequest {
    data class Layout(
        val jars: Int,
        val strings: Int = 1,
        val ownGroup: Int = 0,
        val previousGroup: Int? = null,
        val previousJars: Int = 0,
        /** The unit's Batteries per chart setting now. */
        val current: Int = 0,
    )

    sealed interface Outcome
    /** A recognized ask, parsed to batteries per chart (0 = one chart per string). */
    data class Split(val perChart: Int) : Outcome
    /** A chart request some part of which the reader could not place. */
    data object Unsure : Outcome
    /** A question to put to the technician. */
    data class Question(val text: String) : Outcome

    /**
     * The chart layout of a visit and the visit it compares with: the longest
     * string's battery count, the strings tested, today's battery numbering
     * blocks, the previous report's chart size and battery count, and the
     * visit's own setting.
     */
    fun layout(visit: Visit, previous: Visit?): Layout {
        val tests = visit.stringTests
        return Layout(
            jars = tests.maxOfOrNull { it.jars.size }?.takeIf { it > 0 }
                ?: visit.unit.battery.jarsPerString,
            strings = tests.count { it.jars.isNotEmpty() }.coerceAtLeast(1),
            ownGroup = numberingGroup(tests),
            previousGroup = previous?.let { p ->
                p.unit.batteriesPerChart.takeIf { it > 0 } ?: numberingGroup(p.stringTests)
            },
            previousJars = previous?.let { p ->
                p.stringTests.maxOfOrNull { it.jars.size }?.takeIf { it > 0 }
                    ?: p.unit.battery.jarsPerString
            } ?: 0,
            current = visit.unit.batteriesPerChart,
        )
    }

    /**
     * The block width a visit numbers its batteries in: the longest string's
     * numbered runs, when there are at least two, all but the last share one
     * width of 2 or more and the last is no longer; else 0.
     */
    fun numberingGroup(tests: List<StringTest>): Int {
        val runs = runs(tests).map { it.last - it.first + 1 }
        if (runs.sum() < 4 || runs.size < 2) return 0
        val group = runs.first()
        return if (group >= 2 && runs.dropLast(1).all { it == group } && runs.last() <= group) group else 0
    }

    /** The runs of consecutive battery numbers in a visit's longest string. */
    private fun runs(tests: List<StringTest>): List<IntRange> {
        val longest = tests.maxByOrNull { it.jars.size } ?: return emptyList()
        val numbers = longest.jars.map { it.jar }.distinct().sorted()
        if (numbers.isEmpty()) return emptyList()
        val spans = mutableListOf<IntRange>()
        var start = numbers[0]
        for (i in 1 until numbers.size) {
            if (numbers[i] != numbers[i - 1] + 1) {
                spans.add(start..numbers[i - 1])
                start = numbers[i]
            }
        }
        spans.add(start..numbers.last())
        return spans
    }

    /**
     * The technician's words made dependable for reading: lowercased, curly
     * apostrophes straightened, spelling slips fixed, number words as digits,
     * and the dictation spellings of "graph" read as graph.
     */
    private fun normal(text: String): String {
        var t = text.lowercase().replace('\u2019', '\'')
        t = " " + t.replace(Regex(""), " ") + " "
        for ((heard, word) in spelling) t = heard.replace(t, word)
        for ((word, digit) in numberWords) t = Regex("" + word + "").replace(t, digit)
        return chartWord.replace(t, "graph").replace(Regex(""), " ")
    }

    /** Whether a technician's words are about the battery charts at all. */
    fun mentionsCharts(text: String): Boolean = chartTalk.containsMatchIn(normal(text))

    /** The clauses of the text, each with whether a question mark ended it. */
    private fun clauses(text: String): List<Pair<String, Boolean>> {
        val out = mutableListOf<Pair<String, Boolean>>()
        var start = 0
        val boundary = Regex("")
        for (m in boundary.findAll(text)) {
            out.add(text.substring(start, m.range.first) to (m.value == "?"))
            start = m.range.last + 1
        }
        out.add(text.substring(start) to false)
        return out.map { (s, asked) -> s.trim() to asked }.filter { it.first.isNotBlank() }
    }

    fun read(text: String, layout: Layout): Outcome? {
        val readings = clauses(text).map { (words, asked) -> clause(words, asked, layout) }
        val read = readings.filterIsInstance<Split>().distinct()
        return when {
            read.size == 1 -> read.first()
            read.size > 1 -> Unsure
            readings.any { it != null } -> Unsure
            else -> null
        }
    }

    fun read(text: String, visit: Visit, previous: Visit?): Outcome? = read(text, layout(visit, previous))

    private fun clause(raw: String, asked: Boolean, layout: Layout): Outcome? {
        val dictation = raw.lowercase()
        if (tellsModel.containsMatchIn(dictation)) return null
        val text = normal(raw)
        val taught = chartTalk.containsMatchIn(text)
        if (otherTarget.containsMatchIn(text)) return if (taught) Unsure else null
        // A question, a statement or a description is not an ask to change the charts.
        val charts = asked || questionStart.containsMatchIn(text) || subjectStart.containsMatchIn(text) ||
            stateOrPast.containsMatchIn(text) || complaint.containsMatchIn(text) ||
            describes.containsMatchIn(text) || graphSays.containsMatchIn(text) || pastSaid.containsMatchIn(text)
        if (charts) return if (taught) Unsure else null
        // A count of strings no larger than those tested names the strings, not charts.
        Regex("""\b(\d{1,2})\s+(?:separate\s+|different\s+)?strings?\b""")
            .find(text)?.groupValues?.get(1)?.toIntOrNull()
            ?.let { enclosure -> if (layout.strings >= enclosure) return if (taught) Unsure else null }
        val readings = listOfNotNull(
            counted(text, layout),
            groupsOf.find(text)?.let { fit(it.groupValues[1].toInt(), layout) },
            perGraph.find(text)?.let { fit(it.groupValues[1].toInt(), layout) },
            eachGets.find(text)?.let { fit(it.groupValues[1].toInt(), layout) },
            ranges(text, layout),
            cabinets(text, layout),
            likePrevious(text, layout),
        )
        return when {
            readings.isEmpty() -> if (taught) Unsure else null
            // One agreeing reading: take it. Readings that pull two ways leave
            // no dependable meaning to act on.
            readings.all { it is Split } && readings.distinct().size == 1 -> readings.first()
            else -> Unsure
        }
    }

    /**
     * A count of charts ("split the batteries into 4 graphs", "make 3 charts"),
     * turned into batteries per chart.
     */
    private fun counted(text: String, layout: Layout): Outcome? {
        val m = countCharts.find(text) ?: return null
        val (verb, filler, preposition, n, noun, tail) = m.destructured
        // A range, a size per chart or a battery count after the number is not a chart count.
        if (Regex("""^(?:-|to|through|per|each|of|at|batter|jar)""").containsMatchIn(tail)) return null
        val graphed = filler.contains("graph")
        val grounded = if (noun == "graph" || noun.startsWith("group")) {
            preposition.isNotEmpty() || verb == "make" || verb == "put"
        } else if (noun.isNotEmpty()) {
            graphed && preposition.isNotEmpty()
        } else {
            graphed && preposition in setOf("", "", "") && countTail.matches(tail)
        }
        if (!grounded) return null
        return charts(n.toInt(), layout)
    }

    /** Two charts named by numbered ranges, the second picking up right after the first. */
    private fun ranges(text: String, layout: Layout): Outcome? {
        if (!text.contains(" graph") || !another.containsMatchIn(text)) return null
        val first = firstRange.find(text) ?: return null
        val number = first.groupValues[1].toInt()
        val rest = text.substring(first.range.last + 1)
        return if (anyRange.findAll(rest).any { m ->
                val start = m.groupValues[1].toInt()
                start == number + 1 && m.groupValues[2].toInt() > start
            } && number >= 2) fit(number, layout) else null
    }

    /** "One graph per cabinet": the technician got the numbering blocks. */
    private fun cabinets(text: String, layout: Layout): Outcome? {
        if (!perCabinet.containsMatchIn(text)) return null
        return if (layout.ownGroup > 0) fit(layout.ownGroup, layout) else Unsure
    }

    /** "Split the batteries like last time": the last report's own chart size. */
    private fun likePrevious(text: String, layout: Layout): Outcome? {
        if (!previousRef.containsMatchIn(text) || !splitFirst.containsMatchIn(text)) return null
        return layout.previousGroup?.takeIf { it > 0 }?.let { fromPrevious(it, layout) } ?: Unsure
    }

    /**
     * The previous report's chart size carried to this report: when the
     * battery counts differ, the same number of charts as the previous report
     * printed; otherwise the same chart size.
     */
    private fun fromPrevious(perChart: Int, layout: Layout): Outcome {
        if (layout.previousJars <= 0 || layout.jars <= 0 || layout.previousJars == layout.jars) {
            return fit(perChart, layout)
        }
        val charts = ceil(layout.previousJars.toDouble() / perChart).toInt()
        return if (charts < 2) Unsure else charts(charts, layout)
    }

    /** A chart size this report can print: 2 to 60, and below the battery count when it is known. */
    private fun fit(n: Int, layout: Layout): Outcome =
        if (n in 2..60 && (layout.jars <= 0 || n < layout.jars)) Split(n) else Unsure

    /**
     * A count of charts as batteries per chart, kept only when that chart size
     * prints the tested batteries in exactly that many charts.
     */
    private fun charts(k: Int, layout: Layout): Outcome {
        if (k < 2 || layout.jars <= 0 || k >= layout.jars) return Unsure
        val n = ceil(layout.jars.toDouble() / k).toInt()
        return if (ceil(layout.jars.toDouble() / n).toInt() == k) fit(n, layout) else Unsure
    }

    /** The explicit batteries-per-chart reading of a Split ask, or null. */
    fun parse(text: String, jarsPerString: Int): Int? = (read(text, Layout(jarsPerString)) as? Split)?.perChart

    private fun spans(rs: List<IntRange>): String =
        rs.joinToString(" and ") { if (it.first == it.last) "${it.first}" else "${it.first}" + "" + it.last }

    /**
     * What the model is shown about the charts: the strings tested and how
     * long they are, their numbering and blocks, the previous report's
     * numbering and chart size (or that there was none), and the setting now.
     */
    fun facts(visit: Visit, previous: Visit?): String {
        val layout = layout(visit, previous)
        val sb = StringBuilder("Battery chart layout: this visit tested ${layout.strings} string(s), ")
        sb.append("the longest with ${layout.jars} batteries")
        runs(visit.stringTests).takeIf { it.isNotEmpty() }?.let { sb.append(", numbered ${spans(it)}") }
        sb.append(if (layout.ownGroup > 0) " (blocks of ${layout.ownGroup}, as a cabinet or module each)" else " (no numbering blocks)")
        sb.append(
            if (previous == null) {
                "; there is no previous report on file"
            } else {
                "; the previous report had ${layout.previousJars} batteries in its longest string" +
                    runs(previous.stringTests).takeIf { it.isNotEmpty() }?.let { ", numbered ${spans(it)}" }.orEmpty() +
                    (layout.previousGroup?.takeIf { it != 0 }?.let { ", printed as $it batteries per chart" }
                        ?: ", printed as one chart per string")
            },
        )
        sb.append("; Batteries per chart is now ${layout.current.takeIf { it > 0 } ?: "blank (one chart per string)"}.")
        return sb.toString()
    }

    /**
     * The rule the model is given: what the setting means for this unit, how
     * to read an ask, and what to answer, with this unit's numbers worked out.
     */
    fun rule(visit: Visit, previous: Visit?): String {
        val jars = layout(visit, previous).jars
        return "The battery charts are the app's own setting, Batteries per chart: it cuts each string's " +
            "battery chart into charts of that many batteries, printed one above the other (6 prints 12 " +
            "batteries as 2 charts of 6). ${facts(visit, previous)}\n" +
            "Decide from the technician's words whether they ask to change how the battery charts are split, " +
            "and give three values. chartSplit: the batteries per chart they ask for, a whole number from 1 " +
            "to $jars (two charts of $jars batteries is ${(jars + 1) / 2}; \"like the previous report\" is " +
            "the previous report's batteries per chart; one chart per cabinet or module follows today's " +
            "numbering blocks), or 0 to go back to one chart per string; \"ask\" when they ask to change the " +
            "charts but you cannot tell how many batteries each chart should hold; null when they do not ask " +
            "to change the charts. \"Into N\", \"in N\" or \"N graphs\" is N charts, not N per chart: turn it " +
            "into batteries per chart, and when $jars batteries do not make N even charts give \"ask\". " +
            "Asking for the same layout, charts or split as the last or previous report is an ask to copy it, " +
            "even with no split word: the previous report's batteries per chart. " +
            "chartQuestion: with \"ask\", one short question to the technician on one line; otherwise empty. " +
            "chartAsk: the technician's exact words that asked for the change, copied character for " +
            "character from their text; empty when chartSplit is null. Quote the technician's whole sentence " +
            "that asks in chartAsk, not a piece of it. Only an ask to change the charts counts. A description of " +
            "the charts, a complaint on its own, or anything in the past tense (\"the chart was split on the " +
            "last report\", \"last time the graphs got separated\") is not an ask: null. A question about how " +
            "the charts are now (\"is the chart split?\") is not an ask to change them: null; a polite request " +
            "(\"can you split the chart\", \"could the chart be broken up\") is an ask, and so is a complaint " +
            "that goes on to ask for a change. A split of anything else (the notes, paragraphs, photos) is not " +
            "about the charts: null. An ask for more than one chart with no count takes today's numbering " +
            "blocks when it has them, else \"ask\". Dictation mishears \"graph\" (grass, grasp, graft, graf): " +
            "read those as graph. You never set " +
            "the charts yourself and never say they were split, set or changed; the app says that itself."
    }

    /** Text folded for a loose match, so quoting and spacing do not block it. */
    private fun squash(s: String): String =
        s.lowercase().replace('\u2019', '\'').replace(Regex(""), "")

    /**
     * Whether the technician's instructions support the ask the model quoted:
     * the quote must be in the instructions, be more than one word, and be
     * about the charts rather than another target.
     */
    fun grounded(instructions: String, chartAsk: String): Boolean {
        val said = chartAsk.trim().trim(*charArrayOf())
        val needle = squash(said)
        if (needle.isEmpty() || needle !in squash(instructions)) return false
        if (said.split(Regex("")).count { it.isNotBlank() } < 2) return false
        val text = normal(said)
        if (otherTarget.containsMatchIn(text)) return false
        if (text.contains(" graph")) return true
        // The sentence holding the quote, or the one before it, may name the charts.
        val all = sentences(instructions)
        val at = all.indices.filter { needle in squash(all[it]) }
        val cited = (at.map { all[it] }.ifEmpty { listOf(instructions) }).map(::normal)
        val referenced = cited.any { it.contains(" graph") } ||
            at.filter { it > 0 }.map { listOf(normal(all[it - 1]), normal(all[it])) }.any { pair ->
                pair.any { it.contains(" graph") } && pair.all { it.contains(" graph") || !otherTarget.containsMatchIn(it) }
            }
        if (referenced) return true
        // Otherwise the ask must name a size, a cabinet, the layout or the
        // previous report, and the cited text no other target.
        val phrased = askPer.containsMatchIn(text) || askCabinet.containsMatchIn(text) ||
            askLayout.containsMatchIn(text) || previousRef.containsMatchIn(text)
        return phrased && cited.none { otherTarget.containsMatchIn(it) }
    }

    private fun sentences(text: String): List<String> =
        text.split(Regex("")).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Whether a sentence claims the battery charts were split, set or changed.
     */
    fun claimsSplit(sentence: String): Boolean {
        val t = normal(sentence)
        if (!claimsDone.containsMatchIn(t) || !splitDone.containsMatchIn(t)) return false
        // Battery or chart talk keeps the claim, and so does a sentence that names no other target.
        return batteryTalk.containsMatchIn(t) || !otherTarget.containsMatchIn(t)
    }

    /**
     * One short question line from what the reader wrote: the first non-empty
     * line, capped, ending in a question mark. Empty when there is none.
     */
    fun oneLine(q: String): String {
        val line = q.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            .orEmpty().replace("", ", ").replace("", "-")
            .replace(Regex(""), " ").take(200).trim()
        if (line.contains('?')) return line.substring(0, line.lastIndexOf('?') + 1).trim()
        return if (line.isEmpty()) line else line.trimEnd(*charArrayOf()) + "?"
    }

    /**
     * The decision to act on the model's answer: a split to set, a question to
     * ask, or null to act on nothing.
     */
    fun decide(
        instructions: String,
        chartSplit: String?,
        chartAsk: String?,
        chartQuestion: String?,
        layout: Layout,
    ): Outcome? {
        if (!grounded(instructions, chartAsk.orEmpty())) return null
        return when (val v = chartSplit.orEmpty().trim().trim('"').lowercase()) {
            "" -> {
                val text = oneLine(chartQuestion.orEmpty())
                Question(if (text.isBlank()) ask(layout).text else text)
            }
            else -> v.toDoubleOrNull()?.let { n ->
                if (n != Math.floor(n)) return@let null
                val perChart = n.toInt()
                if (perChart != 0 && (perChart < 1 || perChart > layout.jars || perChart > 60)) return@let null
                if (perChart == layout.current) null else Split(perChart)
            }
        }
    }

    fun question(visit: Visit, previous: Visit?): Question =
        ask(layout(visit, previous))

    private fun ask(layout: Layout): Question {
        val example = if (layout.jars >= 4) " For example \"${(layout.jars + 1) / 2} per chart\" or \"two charts\"." else " For example \"6 per chart\"."
        return Question("How many batteries should each battery chart hold?$example")
    }

    /** The chart sizes [size] batteries print in at [perChart], e.g. 65 at 17 is 17, 17, 17 and 14. */
    fun sizes(size: Int, perChart: Int): List<Int> =
        if (perChart <= 0 || size <= perChart) listOf(size)
        else (0 until size step perChart).map { min(perChart, size - it) }

    /**
     * How the report now prints the battery chart, given the strings' test
     * lengths, for the confirmation the technician reads.
     */
    fun printsAs(perChart: Int, strings: List<Int>): String {
        val sized = strings.filter { it > 0 }
        if (perChart <= 0) return "The battery chart now prints as one chart per string."
        val longest = sized.maxOrNull() ?: return "The battery chart is set to $perChart batteries per chart."
        val charts = sizes(longest, perChart)
        // A size that fits on one chart prints nothing to split.
        if (charts.size < 2) return "The battery chart stays one chart per string: the string has $longest batteries, no more than $perChart."
        val shape = if (charts.distinct().size == 1) "${charts.size} charts of ${charts.first()}" else "${charts.size} charts (${charts.joinToString(" and ")})"
        val whose = if (sized.size > 1) "Each string's battery chart" else "The battery chart"
        return "$whose now prints as $shape, one above the other."
    }

    /** What the technician reads: what the report now prints, then where the setting is. */
    fun confirmation(perChart: Int, strings: List<Int>): String {
        if (perChart <= 0) return "Done: the report prints one battery chart per string again. The setting is Batteries per chart on the UPS card of the Overview tab."
        val groups = strings.filter { it > 0 }.map { ChartGroups.ranges(it, perChart) }
        val numbered = groups.firstOrNull()?.takeIf { it.size > 1 }?.joinToString(", ")
        val prints = printsAs(perChart, strings).removeSuffix(".")
        return "$prints${numbered?.let { " ($it)" } ?: ""}, all on the same scale. It is Batteries per chart " +
            "($perChart) on the UPS card of the Overview tab, and every report for this unit uses it. " +
            "Generate the report again to see it."
    }

    // Number words and the digits they become.
    private val numberWords: List<Pair<String, String>> = listOf(
        "twenty four" to "24", "twenty-four" to "24", "a single" to "1", "one" to "1", "two" to "2",
        "three" to "3", "four" to "4", "five" to "5", "" to "6", "seven" to "7",
        "eight" to "8", "nine" to "9", "" to "10", "eleven" to "11",
        "twelve" to "12", "thirteen" to "13", "fourteen" to "14", "fifteen" to "15",
        "sixteen" to "16", "eighteen" to "18", "twenty" to "20", "thirty" to "30",
        "forty" to "40",
    )
    // "graph" with lost, repeated or swapped letters, as dictation and
    // auto-correct write it, and the other chart words.
    private val chartWord = Regex("""\b(?:graph\w*|grapg\w*|grapf\w*|graf\w*|grph\w*|grpah\w*|garph\w*|grahp\w*|graps?|grass(?:es)?|grasps?|charts?|chrats?|chrts?|plots?)\b""")

    // Misspellings and dictation slips, fixed before reading.
    private val spelling: List<Pair<Regex, String>> = listOf(
        Regex("") to "",
        Regex("""\bseprat(\w*)""") to "",
        Regex("") to "pieces",
        Regex("""\bcud\b""") to "could",
        Regex("") to "through",
        Regex("""\bdevid(\w*)""") to "",
        Regex("""\bin to\b""") to "into",
        Regex("") to "please",
        Regex("""\b(?:bateries|batteris|battries|batterys|batterries|bateris)\b""") to "batteries",
        Regex("""\b(?:batery|battry|batterie)\b""") to "battery",
    )

    // Filler words that may open an ask.
    private const val LEAD = """\s*(?:(?:please|pls|just|now|ok|okay|also|and|then|so|kindly)\s+)*"""
    // Words that may stand between a count and its noun.
    private const val ADJ = """(?:\s+(?:separate|different|smaller|stacked|individual|equal|even|battery))*"""
    // "<verb> [filler] [preposition] <count> [adjectives] [noun] [tail]": a count of charts.
    private val countCharts =
        Regex("""^$LEAD(split|separate|divide|break|put|make|stack)\b((?:\s+[a-z'-]+){0,5}?)\s+(?:(into|in|as|on|onto|across)\s+)?(\d{1,2})$ADJ(?:\s+(graph|groups?|pieces|parts|halves))?\b\s*(.*)$""")
    // What may trail a chart count: nothing, or "1 above the other".
    private val countTail = Regex("""^(?:please)?\s*(?:1\s+(?:graph\s+)?(?:above|on top of|over|under|below|beneath|underneath)\s+the other(?:\s+please)?)?\s*$""")
    // "split the string into groups of 17" is a chart size, not a chart count.
    private val groupsOf = Regex("""^$LEAD(?:split|separate|divide|break|put|stack)\b(?:\s+[a-z'-]+){0,5}?\s+(?:into|in)\s+(?:groups|sets|chunks|blocks)\s+of\s+(\d{1,2})(?:\s+batter(?:y|ies))?\s*(?:please)?\s*$""")
    private val perGraph = Regex("""(?:^|\s)(\d{1,2})\s+(?:batter(?:y|ies)\s+|jars?\s+)?per\s+graph\b""")
    private val eachGets = Regex("""\b(?:each|every)\s+graph\s+(?:gets|should\s+(?:only\s+)?(?:have|hold|get))\s+(?:only\s+)?(\d{1,2})\b(?!\s*(?:-|to|through)\b)""")
    private val firstRange = Regex("")
    private val anyRange = Regex("")
    // Words that point at a further chart.
    private val another = Regex("""\b(?:another|other|second|next|below|underneath|bottom)\b""")
    // One graph per cabinet, module, rack, bank, shelf or tray.
    private val perCabinet = Regex("""\b1\s+graph\s+(?:per|for each|for every|each|a)\s+(?:cabinet|module|rack|bank|shelf|tray)\b""")
    // A reference to the previous report.
    private val previousRef = Regex("""\b(?:like|as|same as|match(?:ing)?|copy)\s+(?:in\s+)?(?:the\s+|our\s+)?(?:last time|before|previous\s*\w*|last\s+(?:report|visit|pm|one)|prior\s*\w*)\b""")
    // A split verb opening the clause, after any lead words and an optional
    // reference to the previous report.
    private val splitFirst = Regex("""^$LEAD(?:(?:like|as|same as)\s+(?:the\s+)?(?:last time|before|previous report|last report)\s+)?(?:split|separate|divide|break|stack)\b""")
    // A clause opening as a question.
    private val questionStart = Regex("""^\s*(?:what|why|which|where|when|does|do|did|is|are|was|were|has|have|had|how|who|can|could|would|will|should|may|might|shall|isn't|aren't|won't|can't)\b""")
    // A clause opening with a subject, as a statement does.
    private val subjectStart = Regex("""^\s*(?:we|they|i|i'd|i'm|i've|he|she|it|you|there|that|this|someone|somebody|the tech|our)\b""")
    // A state or the past tense.
    private val stateOrPast = Regex("""\b(?:was|were|is|are|am|been|being|got|gotten|get|gets split|had|did|done|used to|previously|originally|already|looked|looks|liked|seemed|seems|came|went|showed|shows|separated|divided|broken|grouped|last year|old report|yesterday|ago)\b""")
    // A complaint or negation.
    private val complaint = Regex("""\b(?:too|weird|ugly|messy|crowded|hard|nobody|hate|didn't|don't|do not|not|never|no|instead|wrong|bad)\b""")
    // A description of how things are or were arranged.
    private val describes = Regex("""\b(?:was|were|is|are|been|we|they)\s+(?:\w+\s+)?(?:in|split|separated|grouped|stacked|divided|tested|replaced|installed|arranged|wired|mounted|placed|located|broken)\b""")
    // A sentence telling what the graph looks like or does.
    private val graphSays = Regex("""\bgraph\s+(?:\w+\s+)?(?:look|looks|looked|seem|seems|seemed|are|were|is|was|came|comes|show|showed|shows|went|had|has|have)\b""")
    // What was done before.
    private val pastSaid = Regex("""\b(?:we|they|he|she|i|it)\s+(?:had|used|did|always|already)\b|\b(?:were|was|had)\b.*\b(?:last time|last year|last visit|before|previously)\b""")
    // A command telling the model what to write, unless a colon follows it.
    private val tellsModel = Regex("""^\s*(?:please\s+)?(?:mention|say|note|explain|write|tell|state|include|describe|remind|list)\b(?!\s*:)""")
    // Targets other than the charts.
    private val otherTarget = Regex("""\b(?:paragraphs?|sentences?|notes?|photos?|pictures?|images?|pages?|tables?|recommendations?|bullets?|lines?|sections?|columns?|words?|comments?|emails?)\b""")
    // Words that talk about the charts and how they are split.
    private val chartTalk = Regex("""\b(?:graph|split\w*|separat\w*|divid\w*|break\w*|broke\w*|group\w*|stack\w*|strings?|cabinets?|above|below|on top|halves|layout|like (?:the )?(?:previous|last|prior)|the way (?:it|they) (?:was|were))\b""")

    // What an ask without a chart word must name: a size per chart, a cabinet
    // or the layout.
    private val askPer = Regex("""\b\d{1,2}\s+(?:batter(?:y|ies)\s+|jars?\s+)?(?:per|each|a piece)\b|\bper\s+\d{1,2}\b""")
    private val askCabinet = Regex("""\b(?:per|each|every|for each|for every)\s+(?:cabinet|module|rack|bank|shelf|tray)s?\b""")
    private val askLayout = Regex("""\blayout\b""")

    // A claim that something was set, split, changed or done.
    val claimsDone = Regex("""(?i)\b(?:i(?:'ve| have)?\s+(?:now\s+)?(?:set|split|changed|separated|divided|updated|made)|(?:is|are|has been|have been|was|were)\s+(?:now\s+)?(?:split|set|separated|divided|changed|updated)|now prints?|done)\b""")
    // A claim that a split was done.
    private val splitDone = Regex("""\b(?:i(?:'ve| have)?\s+(?:now\s+)?(?:split|separated|divided|broke)|(?:has been|have been|was|were)\s+(?:now\s+)?(?:split|separated|divided|broken)|(?:is|are)\s+now\s+(?:split|separated|divided|broken))\b""")
    private val batteryTalk = Regex("""\b(?:batter(?:y|ies)|jars?|graph|strings?|cabinets?|modules?)\b""")
}
