package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * A battery test as the technician or a battery log records it. [method] is "load", "runtime",
 * "monitor" or "other"; [result] is "pass", "fail" or "". Null numbers were not stated.
 */
@Serializable
data class BatteryTestRecord(
    val method: String = "",
    val durationMinutes: Double? = null,
    val loadPercent: Double? = null,
    val startVolts: Double? = null,
    val endVolts: Double? = null,
    val result: String = "",
    val notes: String = "",
    val updatedAt: String = "",
) {
    /** Anything was recorded. */
    val isPresent: Boolean
        get() = method.isNotBlank() || durationMinutes != null || loadPercent != null ||
            startVolts != null || endVolts != null || result.isNotBlank() || notes.isNotBlank()
}
