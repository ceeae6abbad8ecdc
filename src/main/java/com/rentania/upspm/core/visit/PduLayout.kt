package com.rentania.upspm.core.visit

/**
 * The PDU "System Parameters" sheet layout: three titled groups of rows, each row a label and
 * up to four field ids.
 *
 * Three shapes share one [Row]:
 *
 * - a **phase** row is `[A, B, C, N]`, where the fourth cell may be null or another field;
 * - a **standalone** value is a row whose other cells are null;
 * - a **panel** row is two columns (panel 1 and panel 2) instead of phases.
 */
object PduLayout {

    /**
     * One table row: a label and its field ids. `cells` is four wide whatever the shape; null cells
     * hold no field.
     */
    data class Row(
        val label: String,
        val cells: List<String?>,
        val panels: Boolean = false,
        /** Per-cell labels used in place of the column head for the cell at the same index. */
        val hints: List<String?> = emptyList(),
    )

    data class Group(val title: String, val rows: List<Row>)

    /**
     * A hint relabels only the fourth cell. Without one, a fourth field such as pnl1_i_n is
     * labelled "N". Base out_vll gives out_vll_a, out_vll_b and out_vll_c.
     */
    private fun buildPhaseRow(label: String, base: String, n: String? = null, hint: String? = null) =
        Row(
            label = label,
            cells = listOf("${base}_a", "${base}_b", "${base}_c", n),
            hints = hint?.let { listOf(null, null, null, it) } ?: emptyList()
        )

    /**
     * These cells are labelled A/B/C, not by the kVA/kW/PF parts of the row label.
     */
    private fun three(label: String, a: String, b: String, c: String) =
        Row(label = label, cells = listOf(a, b, c, null))

    /**
     * The single field still takes column head "A", so out_kwh_m is labelled "Output kWH/m A".
     */
    private fun one(label: String, a: String) =
        Row(label = label, cells = listOf(a, null, null, null))

    /** A panel-split row with the ids `pnl1_<base>` and `pnl2_<base>`. */
    private fun panels(label: String, base: String) =
        Row(label = label, cells = listOf("pnl1_$base", "pnl2_$base", null, null), panels = true)

    /** Header row for the panel-split rows that follow; it holds no fields. */
    val PANEL_HEAD = Row(label = "Panel", cells = listOf(null, null, null, null), panels = true)

    /**
     * The order here is the order of fields, and PANEL_HEAD must come before the panel rows it
     * heads.
     */
    val groups: List<Group> = listOf(
        Group("Output", listOf(
            buildPhaseRow("V L-L", "out_vll", "out_hz", "Hz"), buildPhaseRow("V L-N", "out_vln"),
            three("kVA/kW/PF", "out_kva", "out_kw", "out_pf"), buildPhaseRow("Current I1/I2/I3", "out_i"),
            Row("Current IN/IG", listOf("out_i_n", "out_i_g", null, null)),
            buildPhaseRow("V%", "out_vpct", "out_kva_t", "kVA"), buildPhaseRow("I%", "out_ipct"),
            buildPhaseRow("THD V", "out_thdv"), buildPhaseRow("THD I", "out_thdi"),
            one("kWH/m", "out_kwh_m"), one("kWH/y", "out_kwh_y"), one("kWHt", "out_kwh"),
        )),
        Group("Input", listOf(
            buildPhaseRow("V L-L", "in_vll", "in_hz", "Hz"), buildPhaseRow("V L-N", "in_vln"),
            buildPhaseRow("V%", "in_vpct"), buildPhaseRow("THD V", "in_thdv"),
            PANEL_HEAD, panels("Load %", "load"), panels("Vavg", "vavg"), panels("Imax", "imax"),
            panels("# BRKS", "brks"), panels("kWH/m", "kwhm"), panels("kWHt", "kwht"),
            panels("Max V", "maxv"), panels("Max I", "maxi"),
        )),
        Group("Panel", listOf(
            buildPhaseRow("PNL 1 V", "pnl1_v"), buildPhaseRow("PNL 2 V", "pnl2_v"),
            buildPhaseRow("PNL 1 I", "pnl1_i", "pnl1_i_n"),
            buildPhaseRow("PNL 2 I", "pnl2_i", "pnl2_i_n"),
            buildPhaseRow("PNL 1 I%", "pnl1_ipct"), buildPhaseRow("PNL 2 I%", "pnl2_ipct"),
            three("PNL 1 kVA/kW/PF", "pnl1_kva", "pnl1_kw", "pnl1_pf"),
            three("PNL 2 kVA/kW/PF", "pnl2_kva", "pnl2_kw", "pnl2_pf"),
        )),
    )

    /** Every field of the sheet in reading order, as id to a label made of group title, row label
     *  and the cell's hint or column head ("1"/"2" for panel rows, "A"/"B"/"C"/"N" otherwise). */
    val fields: List<Pair<String, String>> = groups.flatMap { g ->
        g.rows.flatMap { r ->
            val cols = if (r.panels) listOf("1", "2", "", "") else listOf("A", "B", "C", "N")
            // The trailing column head "N" or a hint replaces a panel's "1"/"2" only by index, and
            // "" heads are never reached because panel rows leave cells 2 and 3 null. For example,
            // out_hz becomes "Output V L-L Hz" and pnl1_load becomes "Input Load % 1".
            r.cells.mapIndexedNotNull { i, id -> id?.let { id to "${g.title} ${r.label} ${r.hints.getOrNull(i) ?: cols[i]}".trim() } }
        }
    }

    /**
     * A repeated id would appear twice in fields but once here.
     */
    val ids: Set<String> = fields.map { it.first }.toSet()

    /** The sheet's header for the given name. */
    fun title(name: String) = "PDU System Parameters - $name"
}
