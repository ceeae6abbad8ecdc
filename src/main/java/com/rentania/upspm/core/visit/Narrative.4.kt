package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.retestJars
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Locale

object Narrative {

    // An age such as "six-year-old" or "12 years old"; refreshed() moves it on
    // by the whole years between the previous visit and this one.
    private val AGE = Regex(
        "\\b(\\d{1,2}|${AGE_WORDS.joinToString("|")})([- ])(years?)([- ])old\\b",
        RegexOption.IGNORE_CASE,
    )

    fun refreshed(item: String, visit: Visit, previous: Visit?): String {
        val last = previous?.startedAt ?: return item
        // Only the leading yyyy-MM-dd part is read; a stamp that does not parse leaves the text as
        // it was.
        val was = runCatching { LocalDate.parse(last.take(10)) }.getOrNull() ?: return item
        val now = runCatching { LocalDate.parse(visit.startedAt.take(10)) }.getOrNull()
            ?: return item
        // A gap shorter than a full year gives 0, so the text is returned unchanged.
        val years = Period.between(was, now).years
        if (years <= 0) return item
        return AGE.replace(item) { m ->
            val n = m.groupValues[1]
            val word = AGE_WORDS.indexOf(n.lowercase())
            val age = (n.toIntOrNull() ?: word) + years
            // Digit ages stay digits, and a word age past the end of AGE_WORDS falls back to
            // digits.
            val out = if (n.toIntOrNull() != null || age >= AGE_WORDS.size) {
                age.toString()
            } else {
                AGE_WORDS[age].let { w -> if (n.first().isUpperCase()) w.replaceFirstChar { it.uppercaseChar() } else w }
            }
            "$out${m.groupValues[2]}${m.groupValues[3].let { if (age != 1 && m.groupValues[2] != "-") "years" else "year" }}${m.groupValues[4]}old"
        }
    }

    // An ISO stamp as MM/dd/yyyy, or "" when it does not parse.
    private fun testDate(iso: String): String = runCatching {
        LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US))
    }.getOrDefault("")

    // A "label: value" status line whose value reads as normal ("Alarms: none").
    private val STATUS_LINE = Regex(
        "^(?:[A-Za-z0-9 ._/-]+:\\s*)+[A-Za-z0-9 ._/-]*\\b" +
            "(?:acceptable|normal|ok|okay|good|none|clear|cleared)\\b[A-Za-z0-9 ._/-]*$",
        RegexOption.IGNORE_CASE,
    )

    // Words that make a status line report trouble instead.
    private val STATUS_BAD = Regex(
        "\\b(?:alarms?|faults?|fail\\w*|errors?|warnings?|abnormal|out of|low|high|" +
            "over\\w*|under\\w*|shutdown|off|trip\\w*|lost|loss)\\b",
        RegexOption.IGNORE_CASE,
    )

    internal fun statusLine(s: String): Boolean =
        s.trim().trimEnd('.').let { STATUS_LINE.matches(it) && !STATUS_BAD.containsMatchIn(it) }

    // Whether today's runtime estimate came from elsewhere rather than being
    // measured: it has a source, is marked as an estimate, or repeats the
    // runtime of the previous or carried-from visit.
    private fun runtimeCarried(visit: Visit, previous: Visit?, carriedFrom: Visit?): Boolean {
        val rt = visit.estimatedRuntime.trim()
        if (rt.isBlank()) return false
        if (visit.runtimeSource.isNotBlank()) return true
        // This matches "(est.", "(rough est." or "(from", in any case.
        if (Regex("\\((?:rough )?(?:est\\.|from)", RegexOption.IGNORE_CASE).containsMatchIn(rt)) return true
        return listOfNotNull(previous, carriedFrom).any { it.estimatedRuntime.trim() == rt }
    }

    // The items of carried-forward text that are worth keeping, each closed
    // with punctuation and joined by spaces. Blank items, items that mean
    // nothing, items already said today and app-written items are dropped.
    fun carriedText(
        text: String,
        today: List<String> = emptyList(),
        from: Visit? = null,
        key: String? = null,
        keepApp: Boolean = false,
    ): String {
        // Today's sentences are compared in same() form, so carried items that repeat them are
        // dropped.
        val said = today.flatMap { sentences(it) }.map { same(it) }.toSet()
        // The earlier visit has a record for this key when notes were written
        // or typed under it.
        val record = from != null && key != null &&
            (from.notesWritten.containsKey(key) || key in from.notesTyped)
        // Without a record this set stays empty and the unrecorded check decides instead.
        val wrote = when {
            !record -> emptySet()
            else -> sentences(from!!.notesWritten[key] ?: "")
                .map { same(it) }.toSet()
        }
        // Blank items are dropped before the punctuation step, which reads the last character.
        return items(text.trim())
            .filter { s -> s.isNotBlank() && !carriedTextApp(keepApp, record, wrote, s) && !meansNothing(s) && same(s) !in said }
            .map { if (it.last() in ".!?") it else "$it." }
            .joinToString(" ")
    }

    // Whether a carried sentence is app-written and should be dropped. With a
    // record, only sentences that were also written there count; without one,
    // the unrecorded check decides.
    private fun carriedTextApp(keepApp: Boolean, record: Boolean, wrote: Set<String>, s: String): Boolean =
        if (keepApp) false else if (record) same(s) in wrote && appWritten(s) else appWrittenUnrecorded(s)

    // Whether a line, bullet stripped, is the app's own "no reading" wording
    // for battery positions.
    fun appNamesPositions(s: String): Boolean {
        val t = s.trim().replace(Regex("^[-*•]\\s*"), "")
        if (t.isEmpty()) return false
        if (APP_NO_READING.containsMatchIn(t) || APP_GAVE_NO_READING.matches(t)) return true
        // A closing period is added because both GENERATED patterns require one.
        val end = if (t.last() in ".!?") t else "$t."
        return GENERATED.any { it.matches(end) }
    }

    private val GENERATED = listOf(
        Regex(".+ battery (?:time )?in positions \\d+.* no reading\\."),
        Regex("(?:.+ aligned in positions|No reading for) .* (?:positions \\d|battery charge measurement)\\..*"),
    )

    // A string test's label (group 1) and the battery numbers named for it (group 2).
    private val NAMED =
        Regex("(?i)\\bstring\\s+(\\S+?)(?: reading)?,? (?:batter(?:y|ies)|jars?) (\\d+(?:(?:,? and |, | to )\\d+)*)")

    // The app's "no reading" wording.
    private val APP_NO_READING =
        Regex("(?i)\\bno reading(?=\\s+[-*•,:(\\[]|\\.|$)|\\bno reading\\s+CP$")
    private val APP_GAVE_NO_READING =
        Regex("(?i)(?:No charge data|No voltage data) .+ no reading\\..*")

    // The batteries that sentences saying "no reading" name although the
    // visit holds a reading for them, as "String <label> battery <n>".
    fun falseNoReading(text: String, visit: Visit): List<String> {
        val spans = ReadingSpans.forVisit(visit)
        return sentences(text).filter { it.contains("no reading", ignoreCase = true) }.flatMap { s ->
            val app = APP_NO_READING.containsMatchIn(s)
            NAMED.findAll(s).flatMap { m ->
                val t = visit.stringTests.firstOrNull { it.label.equals(m.groupValues[1], true) }
                    ?: return@flatMap emptySequence()
                val open = t.retestJars(visit).toSet()
                // Batteries per jar for this string, at least one.
                val span = (spans[t.label]?.batteries ?: 1).coerceAtLeast(1)
                // Only app wording or an explicit "reading" lets a number be taken as a jar
                // number.
                val readings = app || m.value.contains(" reading", true)
                val nums = Regex(",? and |, ").split(m.groupValues[2])
                    .flatMap { r ->
                        val ends = r.split(" to ").mapNotNull { it.trim().toIntOrNull() }
                        // A "3 to 5" range expands to 3, 4 and 5, and a lone number to itself; a
                        // range written high to low gives no numbers.
                        if (ends.isEmpty()) emptyList() else (ends.first()..ends.last()).toList()
                    }
                    .filter { n ->
                        if (readings) {
                            // A number that is itself a jar is checked as one;
                            // otherwise it is a battery mapped to its jar.
                            if (t.jars.any { j -> j.jar == n }) t.readJar(open, n)
                            else t.readJar(open, (n - 1) / span + 1)
                        } else t.readJar(open, (n - 1) / span + 1)
                    }
                // The distinct step below drops batteries named in more than one sentence.
                nums.map { n -> "String ${t.label} battery $n" }.asSequence()
            }.toList()
        }.distinct()
    }

    // A jar has a reading when it was measured and is not up for a retest.
    private fun StringTest.readJar(open: Set<Int>, jar: Int): Boolean =
        jars.any { it.jar == jar } && jar !in open
}
