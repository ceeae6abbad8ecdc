package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit

/**
 * The physical unit a reading reports in, taken two ways: from the unit token its value leads
 * with, and from the words of its label. Parameters where the two disagree are reported as
 * [Mismatch]es.
 */
object ReadingUnits {

    enum class Kind(val word: String) { VOLTS("voltage"), AMPS("current"), HZ("frequency"), PERCENT("percent"), POWER("power") }

    // A number (optionally signed, with thousands separators and decimals) followed by its unit token.
    private val lead = Regex("""^\s*[-+]?\d[\d,]*(?:\.\d+)?\s*([a-zA-Z%]+)""")

    /**
     * The unit a whole value *reads* in, or null when it leads with no unambiguous unit.
     *
     * A dotted address ("94.5.5.2.5.1.105") or a plain name ("Replace Batteries Timer") yields null.
     */
    fun ofValue(value: String): Kind? {
        // Only the first unit token counts: "1,250.5 kVA load" captures "kVA" and reads as POWER.
        val unit = lead.find(value)?.groupValues?.get(1) ?: return null
        // Unit tokens are compared in lowercase, so "VAC" and "Vac" both read as VOLTS.
        return when (unit.lowercase()) {
            "v", "vac", "vdc", "kv", "volt", "volts" -> Kind.VOLTS
            "a", "amp", "amps", "aac", "adc" -> Kind.AMPS
            "hz" -> Kind.HZ
            "%" -> Kind.PERCENT
            // Apparent power and watts are one kind for this check.
            "w", "kw", "va", "kva", "watts" -> Kind.POWER
            else -> null
        }.let {
            // A value that mentions hertz anywhere is only accepted as a frequency.
            if (it != Kind.HZ && value.contains("hz", ignoreCase = true)) null else it
        }
    }

    /** The unit a parameter *names* in its label, or null when the label carries none or is a ratio. */
    fun ofLabel(label: String): Kind? {
        val l = label.lowercase()
        // Drop a three-digit index prefix ("018 ...") before any lexicon match.
        val clean = l.replace(Regex("^\\d{3}\\s+"), "")
        // Whole words let short tokens such as "pct" or "fin" match exactly, while longer stems
        // match as substrings.
        val words = clean.split(Regex("[^a-z%]+")).filter { it.isNotEmpty() }.toSet()
        // Configuration, factor, efficiency, ratio and status labels name no unit.
        if (listOf("config", "factor", "pfactor", "eff", "ratio", "crest", "status").any { clean.contains(it) }) return null
        // Branches are tried in order and the first wins, so "Output Voltage %" is PERCENT, not
        // VOLTS.
        return when {
            clean.contains("%") || clean.contains("percent") || "pct" in words -> Kind.PERCENT
            clean.contains("freq") || "hz" in words || "fin" in words || "fout" in words -> Kind.HZ
            clean.contains("power") || "kw" in words || "kva" in words || "watts" in words || "pout" in words -> Kind.POWER
            clean.contains("current") || "amps" in words || "iin" in words -> Kind.AMPS
            clean.contains("voltage") || "volts" in words || "vdc" in words || "dc bus" in clean -> Kind.VOLTS
            else -> null
        }
    }

    /**
     * expected is the kind the label names; found is the kind the value reads in.
     */
    data class Mismatch(val id: String, val label: String, val value: String, val expected: Kind, val found: Kind) {
        /**
         * For example: "Input Voltage shows 50 Hz, not a voltage".
         */
        val note: String get() = "$label shows $value, not a ${expected.word}"
    }

    /**
     * Parameters whose value reads in a different unit than their label names, in parameter order.
     * "event" and blank values are skipped.
     */
    fun mismatches(visit: Visit): List<Mismatch> {
        val key = visit.unit.parameterLayout
        // A parameter is reported only when its label and its value both yield a kind and the two
        // differ.
        return visit.parameters.mapNotNull { (id, raw) ->
            val value = raw.trim()
            if (id == "event" || value.isEmpty()) return@mapNotNull null
            val label = ParameterLayouts.label(key, id, visit.parameterLabels)
            val named = ofLabel(label) ?: return@mapNotNull null
            val read = ofValue(value) ?: return@mapNotNull null
            if (named != read) Mismatch(id, label, value, named, read) else null
        }
    }
}
