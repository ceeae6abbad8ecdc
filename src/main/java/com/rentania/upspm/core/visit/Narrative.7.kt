package com.rentania.upspm.core.visit

import kotlin.text.RegexOption

object Narrative {

    // Words allowed after a leading negation in a quiet clause.
    private val QUIET_NONE = setOf(
        "", "0", "zero", "none", "nothing", "no", "not",
        "without", "neither", "nor",
    )
    // Words that make up a clause reporting normal behaviour.
    private val QUIET_NORMAL = setOf(
        "within", "normal", "normally", "below", "above",
        "stable", "steady", "constant", "operating", "operational",
        "functioning", "functional", "working",
        "good", "fine", "okay", "ok", "well",
        "satisfactory", "presented", "holding", "silent", "ready",
        "passed", "passes", "pass", "confirmed", "confirms",
        "changed", "changes", "ran", "default",
        "limits", "limit", "requests", "demand",
        "given", "produced", "back", "read", "under",
        "reported", "points", "point", "writing",
        "single", "untouched", "unaffected",
    )
    // A normal clause that contains one of these counts as quiet even when
    // it names an event.
    private val QUIET_QUALIFIER = setOf(
        "off", "on", "mains", "utility", "line", "ac", "dc",
    )
    // Nouns for things that happened; a normal clause naming one is not
    // quiet unless it is qualified.
    private val EVENT_NOUN = setOf(
        "transfer", "transfers", "replacement", "replacements",
        "event", "events", "open", "closed", "tripped", "tripping",
        "boundary", "link", "connectivity",
    )
    // Subjects that count as normal when the clause also says "normal".
    private val BUSY = setOf(
        "readings", "reading", "data", "status", "values", "value",
        "records", "reports", "connectivity", "transfers", "events",
        "alarms", "operation", "condition", "health", "behaviour", "behavior",
    )
    // Baseline words that may follow "since"; they are dropped with it.
    private val SINCE =
        Regex("^(the )?(previous|last|prior)( (site )?visit)?$")

    private fun quietClause(clause: String): Boolean {
        if (routineWord(clause)) return true
        if (Regex(
                "^(nothing|none|non) out of (the )?ordinary$" +
                    "|^nothing (abnormal|unusual|significant|of note|to report|noted|found)$",
            ).matches(clause)
        ) return true
        // Collapse spans such as "last six months" into one phrase before
        // splitting the clause into words.
        val words = clause.replace(
            Regex("\\b(last|past) (\\d+|two|three|four|five|six|twelve)" +
                " (days|weeks|months|years)\\b"), "last period",
        ).split(*charArrayOf())
        // Drop "since" and the baseline words that directly follow it.
        var cut = words.indexOf("since")
        if (cut < 0) cut = words.size
        val head = words.take(cut) + words.drop(cut + 1).dropWhile { SINCE.matches(it) }
        return when {
            head.isEmpty() -> false
            // A leading negation is quiet when only QUIET_NONE words follow.
            head.first() in setOf("", "0", "zero", "nothing", "none", "without") ->
                head.drop(1).all { it in QUIET_NONE }
            // Normal wording is quiet when it is qualified or names no event.
            head.all {
                it in QUIET_NORMAL ||
                    (it in BUSY && "normal" in head)
            } ->
                head.any { it in QUIET_QUALIFIER } ||
                    head.none { it in EVENT_NOUN }
            else -> false
        }
    }

    private fun routineWord(word: String) =
        word.trim().trimEnd(*charArrayOf()).lowercase() in setOf(
            "", "okay", "good", "normal", "fine", "clean",
            "none", "")

    /**
     * Renders string/position pairs per string, e.g. "String A batteries
     * 1, 5 and 7". Runs of three or more consecutive positions collapse
     * into a single range; shorter runs are listed one by one.
     */
    fun positions(
        jars: List<Pair<String, Int>>,
        readingStrings: Set<String> = emptySet(),
    ): String {
        val groups = jars.groupBy({ it.first }, { it.second })
            .map { (s, idxs) ->
                val nums = idxs.distinct().sorted()
                val parts = mutableListOf<String>()
                var i = 0
                while (i < nums.size) {
                    var j = i
                    while (j + 1 < nums.size && nums[j + 1] == nums[j] + 1) j++
                    if (j - i >= 2) {
                        parts += "${nums[i]}${nums[j]}"
                        i = j + 1
                    } else {
                        parts += "${nums[i]}"
                        i++
                    }
                }
                val what = if (s in readingStrings)
                    (if (nums.size == 1) "reading " else "readings ")
                else
                    (if (nums.size == 1) "battery " else "batteries ")
                "String $s $what${and(parts)}"
            }
        return and(groups)
    }

    // True when the finding says "replace" and every battery it names is
    // among [over].
    private val NAMED = Regex(
        "(?i)replac\\w*[^.,;]{0,30}?(STR[A-Z0-9]+)\\s+([0-9][0-9,\\-–and ]*)")
    internal fun sameReplace(
        finding: Finding, over: List<Pair<String, Int>>,
    ): Boolean {
        val said = "${finding.title} ${finding.detail}"
        if (!said.contains("replace", ignoreCase = true)) return false
        val named = NAMED.findAll(said).flatMap { m ->
            val s = m.groupValues[1].uppercase()
            m.groupValues[2].split(Regex(",? and |, ")).flatMap { r ->
                val nums = r.split("").mapNotNull { it.trim().toIntOrNull() }
                if (nums.isEmpty()) emptyList()
                else (nums.first()..nums.last()).map { s to it }
            }
        }.toSet()
        val have = over.map { it.first.uppercase() to it.second }.toSet()
        return named.isNotEmpty() && have.containsAll(named)
    }

    private fun and(items: List<String>): String = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
    }

    /** Spells small counts as words, falling back to digits. */
    private fun words(n: Int): String =
        listOf("", "one", "two", "three", "four", "five", "", "seven",
            "eight", "nine", "")
            .getOrNull(n) ?: "$n"

    /** Phrases a count of [n] out of [of] tested items, optionally naming
     *  the single one. */
    private fun ofCount(
        n: Int, of: Int, noun: String = "battery", name: String? = null,
    ): String =
        when {
            n == of && n == 1 ->
                "the $noun tested${if (name != null) ", $name," else ""}"
            n == of -> "all ${words(n)} ${plural(noun)} are"
            n == 1 && name != null ->
                "one of the ${words(of)} ${plural(noun)}, $name"
            else -> "${words(n)} of the ${words(of)} ${plural(noun)}" +
                " ${if (n == 1) "" else "are"}"
        }

    private fun lone(jars: List<Pair<String, Int>>, rs: Set<String>): String? =
        jars.distinct().singleOrNull()?.let { positions(listOf(it), rs) }

    private fun named(jars: List<Pair<String, Int>>, rs: Set<String>): String? =
        jars.distinct().takeIf { it.size in 1..5 }?.let { positions(it, rs) }

    // Plural form of a counted noun.
    private fun plural(word: String): String =
        if (word.endsWith("")) word.dropLast(1) + "" else word + ""

    private fun fmtRef(d: Double): String {
        return if (d == kotlin.math.floor(d)) d.toLong().toString()
        else String.format(java.util.Locale.US, "", d)
            .trimEnd('0').trimEnd(*charArrayOf())
    }

    /** "technicians"/"the site technician" ->
     *  "Technicians"/"The site technician" for a leading clause. */
    private fun cap(s: String): String =
        if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

    /** Whole-word check for an event/alarm statement ("alarms" counts,
     *  "harmless" does not). */
    internal fun mentionsEvents(s: String): Boolean =
        Regex("\\b(event|events|alarm|alarms)\\b|condition reported by the UPS",
            RegexOption.IGNORE_CASE).containsMatchIn(s)

    /** Lower-cases the first letter unless the text starts like an
     *  acronym (second letter upper-case). */
    private fun lower(s: String) =
        if (s.length > 1 && s[1].isUpperCase() || s.isEmpty()) s
        else s[0].lowercase() + s.substring(1)
    /** "20.0" -> "20": whole numbers drop their decimals. */
    private fun plain(d: Double): String =
        if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e9)
            d.toLong().toString()
        else String.format(java.util.Locale.US, "", d)
            .trimEnd('0').trimEnd(*charArrayOf())

    /** Cuts budget and battery-replacement advice at its first ";". */
    internal fun shortAdvice(s: String): String =
        if (!s.startsWith("Budget for") && !s.startsWith("Plan the battery replacement")) s
        else s.substringBefore(";").trimEnd(*charArrayOf()) + "."

    /** Battery make and model of the visited unit, blanks skipped. */
    private fun batteryModel(visit: Visit): String =
        listOf(visit.unit.battery.make, visit.unit.battery.model)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /** Trimmed battery make and model that are at least three characters
     *  long. */
    private fun withheld(visit: Visit): List<String> =
        listOf(visit.unit.battery.make, visit.unit.battery.model)
            .map { it.trim() }
            .filter { it.length >= 3 }
}
