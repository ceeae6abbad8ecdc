package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * A result of AI work waiting on the visit for the technician. [kind] is "notes" (drafted notes
 * per field; [source] "ai" or "data") or "readings" (values read off a photo; [source] is the
 * photo id). [values] is keyed by field or reading id.
 */
@Serializable
data class Suggestion(
    val id: String,
    val kind: String,
    val source: String = "",
    val values: Map<String, String> = emptyMap(),
    /** "high", "medium" or "low" per reading id. */
    val confidence: Map<String, String> = emptyMap(),
    /** The label read beside each reading id. */
    val labels: Map<String, String> = emptyMap(),
    val notes: String = "",
    val batteryTest: BatteryTestRecord? = null,
    val strings: List<StringTest> = emptyList(),
    /** Readings that disagree with what the visit already holds, by reading id. */
    val conflicts: Map<String, String> = emptyMap(),
    /** The table field each conflicting reading belongs to. */
    val fieldIds: Map<String, String> = emptyMap(),
    val createdAt: String = "",
)
