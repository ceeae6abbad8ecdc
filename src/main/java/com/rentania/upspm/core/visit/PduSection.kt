package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One PDU section on a Unified PM worksheet, keyed by [id], carrying its
 * readings and yes/no flags as maps keyed by field.
 */
@Serializable
data class PduSection(
    val id: String,
    val name: String = "",
    val serial: String = "",
    val location: String = "",
    /** field -> typed value. */
    val readings: Map<String, String> = emptyMap(),
    val notes: String = "",
    /** yes/no field -> answer, e.g. "attention" -> "Y". */
    val flags: Map<String, String> = emptyMap(),
    /** The workbook kind that produced this section; empty by default. */
    val layout: String = "",
    /**
     * Provenance of each entry in [readings] (keyed by the same field):
     * `"carried"` for a value carried in rather than entered this visit.
     *
     * An entry with no source at all is treated as entered.
     */
    val sources: Map<String, String> = emptyMap(),
    /** OOXML kept for this section; empty when there is none. */
    @kotlinx.serialization.SerialName("officeXml") val officeXml: String = "",
    /** Cell values kept alongside [officeXml], keyed by cell. */
    @kotlinx.serialization.SerialName("officeCells") val officeCells: Map<String, String> = emptyMap(),
) {
    /** A stable title for the list: the trimmed name, else an index. */
    fun title(index: Int): String =
        name.trim().ifBlank { "PDU ${index + 1}" }

    /** Whether anything has been entered into this section at all. */
    val hasReadings: Boolean get() = readings.values.any { it.isNotBlank() }

    /**
     * Whether any non-blank reading here was entered this visit, as opposed
     * to being carried in.
     */
    val readToday: Boolean
        get() = readings.any { (id, value) ->
            value.isNotBlank() && sources[id] != "carried"
        }

    /** Whether the section holds readings, but only carried ones. */
    val onlyCarried: Boolean get() = hasReadings && !readToday

    /** The section with blank and carried readings removed. */
    fun today(): PduSection {
        // Same test as readToday, so the result has readings exactly when readToday was true; a
        // field with no entry in sources counts as entered. For example, readings {a=5, b="", c=7}
        // with sources {c=carried} keep only {a=5}.
        val trusted = readings.filter { (id, v) ->
            v.isNotBlank() && sources[id] != "carried"
        }
        // Only readings change: sources, flags, notes and the office fields are copied as they
        // stand, so sources can still name fields that were dropped here.
        return copy(readings = trusted)
    }

    /** Whether the "attention" flag on this section is set to Y. */
    val needsAttention: Boolean
        get() = flags["attention"]
            .equals("Y", ignoreCase = true)
}
