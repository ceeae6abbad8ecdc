package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.StringTest

/**
 * Splits a string test into batch charts and tells us how each chart is labelled.
 *
 * A string with more batteries than fit on one chart is cut into parts of at most
 * `perChart` batteries each. The position of a part counts within its own string, so a new
 * string always begins at part 0.
 */
object ChartGroups {
    /** A chart never carries more than this. */
    const val MAX = 60

    data class Part(val test: StringTest, val whole: StringTest, val index: Int, val count: Int) {
        val split get() = count > 1
        // The battery numbers of the first and last jar, not their positions in the list.
        val range: String get() = with(test.jars) { if (isEmpty()) "" else "B${first().jar} to B${last().jar}" }
    }

    /**
     * One part per chart, grouped within a string. A string of 62 at ten per chart becomes
     * seven parts, those seven always being the next rows of the *same* string.
     */
    fun split(test: StringTest, perChart: Int): List<Part> {
        // A negative value acts as 0, one chart per string; anything above MAX acts as MAX.
        val n = perChart.coerceIn(0, MAX)
        val jars = test.jars
        // A lone part has index 0 and count 1, so split is false.
        if (n <= 0 || jars.size <= n) return listOf(Part(test, test, 0, 1))
        val chunks = jars.chunked(n)
        // Each part copies the test with only its slice of jars, while whole keeps every jar. 62
        // at 10 gives six parts of 10 and one of 2.
        return chunks.mapIndexed { i, c -> Part(test.copy(jars = c), test, i, chunks.size) }
    }

    /** Every chart in every string, each string's batches together. */
    fun splitAll(tests: List<StringTest>, perChart: Int): List<Part> =
        tests.flatMap { split(it, perChart) }

    /** The battery range of each chart for a string of [size] batteries, counted from B1. */
    fun ranges(size: Int, perChart: Int): List<String> =
        if (perChart <= 0 || size <= minOf(perChart, MAX))
            /**
             * 25 at 10 gives B1 to B10, B11 to B20, B21 to B25.
             */
            listOf("B1 to B$size")
        else
            (0 until size step minOf(perChart, MAX)).map { "B${it + 1} to B${minOf(size, it + minOf(perChart, MAX))}" }

    /** How the charts are split, in words. */
    fun describe(perChart: Int): String =
        if (perChart <= 0) "one chart per string" else "${minOf(perChart, MAX)} batteries per chart"
}
