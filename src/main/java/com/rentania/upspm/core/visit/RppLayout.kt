package com.rentania.upspm.core.visit

/**
 * Layout of the "PDU System Parameters" form, keyed by field ids
 * (`rpp_*` plus shared `in_*` / `out_*` ids).
 */
object RppLayout {

    const val TITLE = "PDU System Parameters"

    /** Header info rows: label + optional backing text field id (null = no field). */
    val info: List<Info> = listOf(
        Info("Model", "rpp_model"),
        Info("Serial Number", null),
        Info("Breakers used", "rpp_breakers"),
        Info("Manufactured", "rpp_mfg"),
    )

    /**
     * Every row keeps six cells matching A, B, C plus its three extras, because field labels index
     * the extras by cell position.
     */
    val measures: List<Measure> = listOf(
        Measure("Input RMS, Freq, kVA, PF", phaseIds("in_vll") + listOf("in_hz", "out_kva", "out_pf"), listOf("Freq", "kVA", "PF")),
        Measure("Amps, kW, In, Ig", phaseIds("out_i") + listOf("out_kw", "out_i_n", "out_i_g"), listOf("kW", "In", "Ig")),
        Measure("Ph-N RMS, Freq, kVA, PF", phaseIds("in_vln") + listOf("rpp_ln_hz", "rpp_ln_kva", "rpp_ln_pf"), listOf("Freq", "kVA", "PF")),
        Measure("% voltage, kW", phaseIds("in_vpct") + listOf(null, "rpp_kwpct", null), listOf("", "kW %", "")),
        Measure("% current", phaseIds("out_ipct") + listOf(null, null, null), listOf("", "", "")),
        Measure("THD voltage, THD current", phaseIds("in_thdv") + phaseIds("out_thdi"), listOf("THD I A", "THD I B", "THD I C")),
        Measure("Crest, kWh ( /m /y /total )", phaseIds("rpp_crest") + listOf("out_kwh_m", "out_kwh_y", "out_kwh"), listOf("kWh /m", "kWh /y", "kWh total")),
        Measure("Output voltage, freq.", phaseIds("out_vll") + listOf("out_hz", null, null), listOf("Freq", "", "")),
        Measure("Out ph-N, freq.", phaseIds("out_vln") + listOf("rpp_out_ln_hz", null, null), listOf("Freq", "", "")),
        Measure("Output v%, THD v%", phaseIds("out_vpct") + phaseIds("out_thdv"), listOf("THD V A", "THD V B", "THD V C")),
    )

    val halves: List<Halves> = listOf(
        Halves("Output crest factor", "rpp_ocf_1", "rpp_ocf_2"),
        Halves("Output current THD %", "rpp_othd_1", "rpp_othd_2"),
    )

    val tail: List<Info> = listOf(
        Info("Versions", "rpp_versions"),
        Info("Thermal Image", "rpp_thermal"),
    )

    /** One measure row: per-column (A, B, C, then extras) backing field id, or null for a blank cell. */
    data class Measure(val label: String, val cells: List<String?>, val extras: List<String>)

    /** A label with an optional backing field id; null id = display only. */
    data class Info(val label: String, val id: String?)

    /** A label with two field ids, numbered 1 and 2. */
    data class Halves(val label: String, val first: String, val second: String)

    /** Ids whose value is a free-text string. */
    val textIds: Set<String> = setOf(
        "rpp_model", "rpp_breakers", "rpp_mfg",
        "rpp_ocf_1", "rpp_ocf_2", "rpp_othd_1", "rpp_othd_2",
        "rpp_versions", "rpp_thermal",
    )

    /** Every field as (id, label), in display order. */
    val fields: List<Pair<String, String>> = buildList {
        // Object properties initialise top to bottom, so this list must stay below info, measures,
        // halves and tail; declared above them it would read them while still null. Rows with a
        // null id, such as "Serial Number", add no field.
        info.forEach { i -> i.id?.let { add(it to i.label) } }
        measures.forEach { m ->
            val heads = listOf("A", "B", "C") + m.extras
            // Labels keep the text before the first comma plus the column head, e.g. cell 3 of
            // "Input RMS, Freq, kVA, PF" gives "Input RMS Freq". A row with more than six cells
            // would index past heads and throw.
            m.cells.forEachIndexed { k, id -> id?.let { add(it to (m.label.substringBefore(',') + " " + heads[k]).trim()) } }
        }
        // Each half becomes its own field, labelled "Output crest factor 1" and "Output crest
        // factor 2".
        halves.forEach { h -> add(h.first to h.label + " 1"); add(h.second to h.label + " 2") }
        tail.forEach { i -> i.id?.let { add(it to i.label) } }
    }

    /** All field ids, derived from [fields]. */
    val ids: Set<String> = fields.map { it.first }.toSet()

    private fun phaseIds(base: String) = listOf("${base}_a", "${base}_b", "${base}_c")
}
