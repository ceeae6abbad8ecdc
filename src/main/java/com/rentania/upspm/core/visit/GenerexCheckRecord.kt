package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** The most recent Generex connection check. */
@Serializable
data class GenerexCheckRecord(
    val at: String = "",
    val host: String = "",
    /** One-line verdict of the check. */
    val headline: String = "",
    val result: String = "",
    val steps: List<GenerexCheckStep> = emptyList(),
    val advice: String = "",
    val cardAnswers: Boolean = false,
) {
    /**
     * A record with a blank timestamp counts as absent, so a default-constructed record means no
     * check has run yet.
     */
    val isPresent get() = at.isNotBlank()

    /** The check as a single block of text for a copy or share action. */
    fun shareText(): String = buildString {
        // Turns an ISO-style timestamp's 'T' separator into a space.
        appendLine("Generex connection check, ${at.replace('T', ' ')}, card $host")
        appendLine(headline)
        if (result.isNotBlank()) appendLine(result)
        // The Details heading is written only when steps or advice follow it.
        if (steps.isNotEmpty() || advice.isNotBlank()) {
            appendLine()
            appendLine("Details:")
            for (s in steps) appendLine(if (s.ok) "OK: ${s.text}" else "Problem: ${s.text}")
            if (advice.isNotBlank()) appendLine(advice)
        }
    }.trimEnd()
}
