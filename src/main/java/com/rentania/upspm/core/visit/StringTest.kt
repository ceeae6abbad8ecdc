/*
 * Holds one battery string's test readings, jar replacements and layout, with markers for readings
 * carried over from an earlier visit. carriedFrom stores the print() fingerprint, so
 * carriedUnchanged turns false once readings change; unmarked() strips the markers so same()
 * compares content alone.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class StringTest(
    val label: String,
    val testerBank: Int,
    val testedAt: String = "",
    val referenceImpedanceMilliOhm: Double,
    val jars: List<JarResult>,
    val replacements: List<JarReplacement> = emptyList(),
    val layoutColumns: Int = 0,
    val layoutSnake: Boolean = false,
    val carriedFromVisitId: String = "",
    val carriedFromJob: String = "",
    val carriedFromDate: String = "",
    val carriedPrint: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val previousLabel: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val parts: List<StringPart> = emptyList(),
) {
    /**
     * Falls back to label when previousLabel is blank, e.g. previousLabel "" and label "S1" gives
     * "S1".
     */
    val historyLabel: String get() = previousLabel.ifBlank { label }

    /** Fingerprint of the readings: tester bank, test time and each jar's values. */
    fun print(): String =
        "$testerBank|$testedAt|${jars.joinToString(";") { "${it.jar}:${it.impedanceMilliOhm}:${it.voltage}" }}"

    /** True while this string still shows the old test it came from, untouched. */
    val carriedUnchanged: Boolean get() = carriedFromVisitId.isNotBlank() && carriedPrint == print()

    fun carriedFrom(v: Visit): StringTest = carriedFrom(v.id, v.jobNumber, v.startedAt)

    /**
     * The fingerprint is taken at copy time, so any later change to tester bank, test time or a
     * jar's values breaks the match.
     */
    fun carriedFrom(id: String, job: String, date: String): StringTest =
        copy(carriedFromVisitId = id, carriedFromJob = job.trim(), carriedFromDate = date, carriedPrint = print())

    /**
     * Returns this unchanged when all four markers are already empty, skipping the copy.
     */
    fun unmarked(): StringTest =
        if (carriedFromVisitId.isEmpty() && carriedFromJob.isEmpty() && carriedFromDate.isEmpty() && carriedPrint.isEmpty()) this
        else copy(carriedFromVisitId = "", carriedFromJob = "", carriedFromDate = "", carriedPrint = "")

    /**
     * Picks the replacement with the largest at for that jar; gives null when it has none.
     */
    fun replacementOf(jar: Int): JarReplacement? = replacements.filter { it.jar == jar }.maxByOrNull { it.at }

    companion object {
        const val NO_HISTORY = "-"

        /** Compares both lists pairwise, ignoring carry-over markers. */
        fun same(a: List<StringTest>, b: List<StringTest>): Boolean =
            a.size == b.size && a.zip(b).all { (x, y) -> x.unmarked() == y.unmarked() }
    }
}
