package com.rentania.upspm.core.visit

import java.util.Locale

/**
 * PDU support. A PDU/RPP visit carries one reading block per PDU
 * ([PduSection]) — this object is the single place that looks inside:
 *
 *  - **Identification** of a PDU from the words that come with a unit.
 *  - **Counts and serials** read out of free text.
 *  - **Load / imbalance** derived from a section's readings.
 *  - **Plain words** ("three PDUs", "the PDU"), so a single-PDU unit never reads
 *    "all 1 PDUs".
 */
object Pdu {

    const val FLAG_ATTENTION = "attention"

    const val CARRIED = "carried"

    // ── Identification ────────────────────────────────────────────────────────

    /** The words in a string that can only be a PDU/RPP. */
    private val PDU_WORDS = Regex("""(?i)\bPDU(?:s|x\d+)?\b|\bRPPs?\b|power\s+distribution""")

    /** Any of [texts] reads as a PDU/RPP. */
    fun looksLikePdu(vararg texts: String): Boolean = texts.any { PDU_WORDS.containsMatchIn(it) }

    /**
     * Classify a unit from the words that come with it: a PDU when its make,
     * series, model, nickname, [fileName] or [extra] reads as one, otherwise
     * the kind the unit records.
     */
    fun detect(unit: UpsUnit, fileName: String = "", extra: String = ""): UnitKind =
        if (looksLikePdu(unit.make, unit.series, unit.model, unit.nickname, fileName, extra))
            /**
             * PDU wording overrides the kind the unit records.
             */
            UnitKind.PDU else UnitKind.of(unit.kind)

    // ── Reading the count and serials out of whatever a section carries ──────

    /** "PDU x3", "x 3" → 3. */
    private val COUNT_X = Regex("""(?i)(?:\bPDU\s*|\s|^)x\s?(\d{1,2})\b""")
    /** "3 PDUs", "2 x RPPs" → the count. */
    private val COUNT_N = Regex("""(?i)\b(\d{1,2})\s*(?:x\s*)?(?:PDUs|RPPs)\b""")

    /**
     * How many PDUs the first of [texts] that names a count (1 to 40) says
     * there are. 0 when none names a count.
     */
    fun countIn(vararg texts: String): Int {
        for (t in texts) {
            // Within one text the "x3" form wins over the "3 PDUs" form.
            val n = COUNT_X.find(t)?.groupValues?.get(1)
                ?: COUNT_N.find(t)?.groupValues?.get(1)
            // A count outside 1..40 does not end the search; the next text is tried instead, so an
            // implausible "x99" in one field cannot hide a valid count in a later one.
            n?.toIntOrNull()?.takeIf { it in 1..40 }?.let { return it }
        }
        return 0
    }

    /**
     * "PDU 1 S/N PD5A12345283" and "Rack-A S/N XYZ" → (name, serial) pairs, for
     * the entries of a notes line separated by commas, semicolons or newlines.
     * Anything without a serial yields nothing.
     */
    fun serialsIn(notes: String): List<Pair<String, String>> =
        notes.split(',', ';', '\n').mapNotNull { entry ->
            val m = SERIAL.find(entry) ?: return@mapNotNull null
            // The name is whatever precedes the serial label, trimmed of spaces and stray dashes,
            // colons and brackets, so "PDU 1 S/N PD5A12345283" gives ("PDU 1", "PD5A12345283") and
            // an entry that starts with the label gives a blank name.
            val name = entry.substring(0, m.range.first).trim().trim('-', ':', '(', ')').trim()
            name to m.groupValues[1].trim()
        }

    /**
     * The [PduSection]s a PDU unit should carry: as many as the largest of the
     * count named in [texts] or the unit's names, the serials in its notes, and
     * one. The Nth serial found names the Nth section; sections without one get
     * a blank serial and name.
     */
    fun sectionsFor(unit: UpsUnit, vararg texts: String): List<PduSection> {
        val serials = serialsIn(unit.notes)
        // At least one section is always returned, and the count never drops below the number of
        // serials found, so every serial in the notes gets a section.
        val n = maxOf(countIn(*texts, unit.nickname, unit.model, unit.series, unit.make),
            serials.size, 1)
        return List(n) { i ->
            val s = serials.getOrNull(i)
            // Ids and display names follow position only, so a serial names section N just because
            // it was the Nth one found in the notes.
            PduSection("pdu${i + 1}", "PDU ${i + 1}", s?.second ?: "", s?.first ?: "")
        }
    }

    /** "pdu3" after pdu1/pdu2 — existing ids are never reused. */
    fun nextId(existing: List<PduSection>): String =
        "pdu${(existing.mapNotNull { Regex("""^pdu(\d+)$""").find(it.id)?.groupValues?.get(1)?.toIntOrNull() }
            .maxOrNull() ?: 0) + 1}"

    /** A serial number after an "S/N" or "serial" label. */
    private val SERIAL = Regex("""(?i)(?:\bs/?n\b|\bserial(?:\s*(?:#|no\.?|number))?)\s*[:#]?\s*([A-Z0-9][A-Z0-9-]{4,})""")

    // ── The sections a visit measures ─────────────────────────────────────────

    /**
     * A visit's PDU sections. A visit with none gets one section built from its
     * unit's nickname, serial and location and the visit's PDU readings.
     */
    fun sectionsOf(visit: Visit): List<PduSection> = visit.pdus.ifEmpty {
        // A blank nickname falls back to "PDU 1", matching the names built in sectionsFor.
        val name = visit.unit.nickname.trim().ifBlank { "PDU 1" }
        val sn = visit.unit.serialNumber.takeIf { Narrative.known(it).isNotBlank() } ?: ""
        listOf(PduSection("pdu1", name, sn, visit.unit.locationInSite,
            visit.parameters.filterKeys { it in PduTable.allIds }))
    }

    /** "the PDU" / "the three PDUs" — the determiner that agrees with the group. */
    fun theUnits(n: Int): String = if (n <= 1) "the PDU" else "the ${words(n)} PDUs"

    /** A small count in words, digits past ten. */
    internal fun words(n: Int): String =
        listOf("no", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten").getOrNull(n) ?: "$n"

    // ── Derived values ────────────────────────────────────────────────────────

    /** The first number in a free-text reading ("68.2 %" → 68.2). */
    fun number(s: String?): Double? =
        Regex("-?\\d+(?:\\.\\d+)?").find(s.orEmpty().replace(",", ""))?.value?.toDoubleOrNull()

    /** Load as a percentage: the highest outgoing-group percent load first, then
     *  the highest panel load. Null when nothing was read. */
    fun loadPercent(s: PduSection): Double? =
        listOf("out_ipct_a", "out_ipct_b", "out_ipct_c").mapNotNull { number(s.readings[it]) }.maxOrNull()
            ?: listOf("pnl1_load", "pnl2_load").mapNotNull { number(s.readings[it]) }.maxOrNull()

    /** Three-phase unbalance as a percentage of the mean per-phase current, from the
     *  OUTPUT group. Null when the three output currents are not all present. */
    fun imbalancePercent(s: PduSection): Double? {
        val a = number(s.readings["out_i_a"]); val b = number(s.readings["out_i_b"]); val c = number(s.readings["out_i_c"])
        if (a == null || b == null || c == null) return null
        val mean = (a + b + c) / 3.0
        // This rejects a zero or negative mean so the division never runs on zero.
        if (mean <= 0.0) return null
        // Spread over mean: 10, 12 and 8 A give a mean of 10 and (12 − 8) / 10 × 100 = 40 %.
        return (maxOf(a, b, c) - minOf(a, b, c)) / mean * 100.0
    }

    // ── Formatting ────────────────────────────────────────────────────────────

    /** A reading for a sentence — whole numbers without decimals, others to one place. */
    internal fun fmt(d: Double): String =
        if (d == kotlin.math.floor(d)) d.toLong().toString()
        else String.format(Locale.US, "%.1f", d)
}
