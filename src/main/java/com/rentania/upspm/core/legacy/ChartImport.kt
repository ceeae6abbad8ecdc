package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest

object ChartImport {
    // "(14x2)" and "14*2" count as 28: products always multiply.
    private val product = Regex("""(\d+)\s*\(?\s*(?:x|×|\*)\s*(\d+)\s*\)?""", RegexOption.IGNORE_CASE)
    private val stringsOf = Regex("""(\d+)\s*strings?\s*(?:of|x|@)\s*(\d+)""", RegexOption.IGNORE_CASE)
    private val number = Regex("""\d+""")
    private val sum = Regex("""\d+(?:\s*\+\s*\d+)+""")
    private val stringsEach = Regex("""(\d+)\s*strings?\W+(\d+)\s*(?:jars?|batt\w*)?\s*each""", RegexOption.IGNORE_CASE)
    // A leading "(n) m" multiplies: n times m.
    private val stringsLead = Regex("""^\s*\(\s*([1-9])\s*\)\s*(\d+)""")
    private val unitNumber = Regex("""\d+(?:\.\d+)?\s*(?:v|vdc|vac|ah|w|kw|kva)\b""", RegexOption.IGNORE_CASE)
    // A spare allotment ("128 active + 120 spare") is not installed batteries.
    private val spares = Regex("""(?:[+,&]|\bplus\b|\band\b)?\s*\(?\s*\d+\s*spares?\b\)?""", RegexOption.IGNORE_CASE)
    private val range = Regex("""^\D*(\d+)\s*(?:-|–|to|&|/)\s*(\d+)""")

    /** Battery quantity as the chart writes it, never a voltage or a string count. 0 = not written. */
    fun quantity(text: String): Int {
        // Ratings such as "12V" or "100Ah" are stripped so their numbers never become candidates.
        val body = unitNumber.replace(spares.replace(text, " "), " ").trim()
        if (body.isEmpty()) return 0
        val candidates = mutableListOf<Long>()
        number.findAll(body).forEach { m -> m.value.toLongOrNull()?.let { candidates += it } }
        // A written sum also counts as its total: "40 + 40" adds 80.
        sum.findAll(body).forEach { m -> candidates += number.findAll(m.value).sumOf { it.value.toLong() } }
        (product.findAll(body) + stringsOf.findAll(body) + stringsEach.findAll(body) + stringsLead.findAll(body))
            .forEach { m ->
                val a = m.groupValues[1].toLongOrNull()
                val b = m.groupValues[2].toLongOrNull()
                if (a != null && b != null) candidates += a * b
            }
        // The largest plausible reading wins: "2 strings of 40" yields 2, 40 and 80, so 80. Values
        // outside 1..100000 are dropped, so the result fits an Int.
        return candidates.filter { it in 1..100_000 }.maxOrNull()?.toInt() ?: 0
    }

    data class Row(val label: String, val impedance: Double, val voltage: Double, val reference: Double)

    /**
     * Splits chart rows into strings. The numbers in a row label give the jar number;
     * when most labels carry several numbers whose first one repeats, that first number
     * is a string prefix and the last one is the jar.
     *
     * A run that contains a range label ("17-32") is renumbered from 1.
     */
    fun strings(rows: List<Row>, label: String): List<StringTest> {
        data class Parsed(val nums: List<Int>, val row: Row)
        data class Jar(val n: Int, val prefix: Int?, val ranged: Boolean, val row: Row)

        val parsed = rows.mapNotNull { r ->
            val nums = number.findAll(r.label).mapNotNull { it.value.toIntOrNull() }.toList()
            /**
             * Rows whose label holds no digits are dropped.
             */
            if (nums.isEmpty()) null else Parsed(nums, r)
        }
        if (parsed.isEmpty()) return emptyList()

        val multi = parsed.filter { it.nums.size >= 2 }
        /**
         * Prefix mode needs at least two multi-number labels that make up at least half the rows,
         * with first numbers repeating twice on average. For example, "1-1", "1-2", "2-1", "2-2"
         * gives 4 labels with 2 distinct prefixes.
         */
        val prefixed = multi.size >= 2 && multi.size * 2 >= parsed.size &&
            multi.map { it.nums.first() }.distinct().size * 2 <= multi.size

        val jars = parsed.map { p ->
            if (prefixed && p.nums.size >= 2) Jar(p.nums.last(), p.nums.first(), false, p.row)
            else {
                val rng = range.find(p.row.label.trim())
                val a = rng?.groupValues?.get(1)?.toIntOrNull()
                val b = rng?.groupValues?.get(2)?.toIntOrNull()
                // Only an ascending pair counts as a range; "32-17" keeps jar 32 unranged.
                Jar(p.nums.first(), null, a != null && b != null && b > a, p.row)
            }
        }

        // A new string starts where the run stops climbing, or where the prefix changes.
        val runs = mutableListOf<MutableList<Jar>>()
        jars.forEach { j ->
            val cur = runs.lastOrNull()
            // A jar number equal to or below the previous one starts a new string; gaps do not, so
            // 1, 3, 5, 1 gives two strings.
            val restart = cur == null ||
                (prefixed && j.prefix != null && cur.last().prefix != null && j.prefix != cur.last().prefix) ||
                j.n <= cur.last().n
            if (restart) runs.add(mutableListOf(j)) else cur!!.add(j)
        }

        return runs.mapIndexed { i, run ->
            val sequential = run.any { it.ranged }
            // The reference comes from the run's first positive value, else from any row in the
            // chart, else 0.0.
            StringTest(
                // Only the first string carries the label.
                if (i == 0) label else "",
                0,
                referenceImpedanceMilliOhm = (run.firstOrNull { it.row.reference > 0 } ?: jars.firstOrNull { it.row.reference > 0 })
                    ?.row?.reference ?: 0.0,
                jars = run.mapIndexed { i, p ->
                    JarResult(if (sequential) i + 1 else p.n, p.row.impedance, p.row.voltage)
                },
            )
        }
    }

    // The blank template's sample impedance readings, in row order.
    val TEMPLATE_SAMPLE = listOf(
        2.71, 2.53, 2.44, 2.71, 2.61, 2.46, 2.52, 2.61, 2.45, 2.46,
        2.52, 2.56, 2.62, 2.62, 2.62, 2.43, 2.63, 2.63, 2.6, 2.6,
        2.67, 2.71, 2.65, 2.55, 2.63, 2.63, 2.4, 2.54, 2.52, 2.42,
        2.73, 2.63, 2.43, 2.53, 2.61, 2.55, 2.51, 2.61, 2.55, 2.55,
    )

    private const val MIN_SAMPLE_RUN = 3
    private const val MIN_SAMPLE_ROWS = 8
    private const val SAMPLE_VOLTS = 13.53

    /**
     * Row indices that hold the template's sample readings rather than a battery:
     * runs of at least MIN_SAMPLE_RUN rows following the sample at any offset at the
     * sample voltage, and rows matching the sample at their own position when there
     * are at least MIN_SAMPLE_ROWS of them.
     */
    fun sampleRows(t: StringTest): Set<Int> {
        val j = t.jars
        val out = mutableSetOf<Int>()
        // Every offset is tried, so a sample run is found wherever it starts in the test and
        // wherever it starts in the template.
        for (offset in -j.size..TEMPLATE_SAMPLE.size) {
            var run = mutableListOf<Int>()
            // The loop runs to j.size inclusive so the last index never matches, and a run that
            // reaches the final row is still flushed.
            for (i in 0..j.size) {
                val k = i + offset
                // Offset runs match only at the sample voltage, with a tighter tolerance than the
                // in-place check.
                val matches = i < j.size && k in TEMPLATE_SAMPLE.indices &&
                    kotlin.math.abs(j[i].voltage - SAMPLE_VOLTS) < 0.0005 &&
                    kotlin.math.abs(j[i].impedanceMilliOhm - TEMPLATE_SAMPLE[k]) < 0.0005
                if (matches) run += i else {
                    if (run.size >= MIN_SAMPLE_RUN) out += run
                    run = mutableListOf()
                }
            }
        }
        // Rows that match the sample at their own position.
        val inPlace = j.indices.filter { i ->
            i < TEMPLATE_SAMPLE.size &&
                kotlin.math.abs(j[i].impedanceMilliOhm - TEMPLATE_SAMPLE[i]) < 0.005 &&
                kotlin.math.abs(j[i].voltage - SAMPLE_VOLTS) < 0.005
        }
        if (inPlace.size >= MIN_SAMPLE_ROWS) out += inPlace
        return out
    }

    fun isTemplateSample(t: StringTest): Boolean {
        // A sheet that follows the sample for the whole comparable length of at least
        // 20 rows is the template.
        val j = t.jars
        // Needs at least 20 jars because the template has 40 readings; voltage is not checked on
        // this path.
        val n = minOf(j.size, TEMPLATE_SAMPLE.size)
        if (n >= 20 &&
            (0 until n).all { kotlin.math.abs(j[it].impedanceMilliOhm - TEMPLATE_SAMPLE[it]) < 0.005 }
        ) return true
        // Otherwise only when every reading is a sample row.
        return t.jars.isNotEmpty() && sampleRows(t).size == t.jars.size
    }

    /** The test without the template's sample readings. */
    fun withoutSample(t: StringTest): StringTest {
        // A whole template sheet keeps its label but loses every jar.
        if (isTemplateSample(t)) return t.copy(jars = emptyList())
        val rows = sampleRows(t)
        // Returns the same instance when no sample rows are found.
        if (rows.isEmpty()) return t
        return t.copy(jars = t.jars.filterIndexed { i, _ -> i !in rows })
    }

    /** Drops any string left empty by the practice-reading strip. */
    fun realStrings(strings: List<StringTest>): List<StringTest> =
        strings.map(::withoutSample).filter { it.jars.isNotEmpty() }

    /** Blank or repeated labels get the first free letter A–Z, then "S<n>". */
    fun uniqueLabels(strings: List<StringTest>): List<StringTest> {
        // The first pass keeps the first occurrence of each label and blanks repeats. used then
        // holds the kept labels, so letters skip them: "A", "A", "" become "A", "B", "C".
        val used = mutableSetOf<String>()
        return strings.map { t ->
            if (t.label.isBlank() || !used.add(t.label)) t.copy(label = "") else t
        }.map { t ->
            if (t.label.isNotBlank()) t
            else {
                // take(26) stops at Z before falling back to S<n>.
                val name = generateSequence('A') { it + 1 }.take(26).map { it.toString() }
                    .firstOrNull { used.add(it) }
                    ?: "S${used.size + 1}".also { used += it }
                t.copy(label = name)
            }
        }
    }
}
