package com.rentania.upspm.core.report

/**
 * The readings table of each UPS model ("layout"): its title and its printed rows, each a label
 * and the field id of each value column. Also reads the cells of printed tables: phase and total
 * headings, unit cells, the quantity a label names, and whether a text is a label at all.
 *
 * Ids are `<side>_<quantity>`, with `_a`, `_b`, `_c` for the value columns (the phases) and a
 * module number before the phase (`out_pf_m1_a`) for the modules of a parallel system. The
 * Toshiba panel layouts are menu-coded: readings are keyed by menu item, `m<code>`.
 */
object ParameterLayouts {

    /** One printed row: its label, its group, and the field of each value column (null = none). */
    data class Row(val label: String, val group: String, val ids: List<String?>, val hint: String = "")

    private class Layout(val title: String, val rows: List<Row>, val menuCoded: Boolean = false)

    private val MENU_ID = Regex("m\\d{3}")
    private val PF = Regex("\\bpf\\b|factor")
    private val PERCENT = Regex("%|percent|\\bpct\\b")
    private val VA = Regex("\\bva\\b")
    private val KVA = Regex("\\bkva\\b")
    private val W = Regex("\\bw\\b|watts")
    private val KW = Regex("\\bkw\\b|power")
    private val HZ = Regex("freq|\\bhz\\b")
    private val TEMP = Regex("temp")
    private val RUNTIME = Regex("runtime|run time|minutes|autonomy")
    private val AMPS = Regex("current|\\bamps?\\b|\\bi(dc|in|out|[123])?\\b(?!/)")
    private val VOLTS = Regex("volt|dc bus|\\bv(dc|ac|in|out|12|23|31|[123]n)?\\b")
    private val LINE_LINE = Regex("l-l|l[123]-l[123]|\\b[abc]-[abc]\\b|line to line|ph-ph|\\bv(12|23|31)\\b")
    private val LINE_NEUTRAL = Regex("l-n|l[123]-n|\\b[abc]n\\b|line to neutral|ph-n|\\bv[123]n\\b")
    private val LOAD = Regex("\\bload\\b")
    /** The only figures a label carries: an instance number ("#2") or phase names ("L1", "V12"). */
    private val LABEL_FIGURES = Regex("#\\s*\\d+|\\b[lvi][123]\\b|\\bv(12|23|31|[123]n)\\b", RegexOption.IGNORE_CASE)
    private val SINGLE_PHASE = Regex("^(?:([abc])|l?([123]))(?:-?n)?$")
    private val PHASE_PAIR = Regex("^v?(?:([abc])[-/]?([abc])|l?([123])[-/]?l?([123]))$")
    private val TOTAL = Regex("(?i)^\\s*(?:totals?|sum|(?:l1|a)\\s*\\+\\s*(?:l2|b))\\s*$")
    /** Phased ids that stay per phase when the third column holds a total. */
    private val PER_PHASE = Regex("_(vll|vln|v|volts|load_percent|pct)(_m\\d)?_c$")

    /** An example value per quantity, shown as the format a reading takes. */
    private val HINTS = mapOf(
        "vll" to "480 V", "vln" to "277 V", "v" to "480 V", "volts" to "540 V", "amps" to "42 A",
        "hz" to "60.0 Hz", "kw" to "33 kW", "kva" to "36 kVA", "w" to "1200 W", "va" to "1500 VA",
        "pf" to "0.95", "load_percent" to "23%", "temp" to "25 C", "runtime" to "15 min",
    )

    /** Lowercase letters, digits and "%" only, so spacing and punctuation do not matter. */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9%]"), "")

    private fun sideOf(group: String) = when (group) {
        "Input" -> "in"
        "Bypass" -> "byp"
        "Battery" -> "batt"
        else -> "out"
    }

    private fun hintFor(label: String, group: String) = HINTS[quantityOf(label, sideOf(group))].orEmpty()

    /** A row with one value per phase: `<base>_a`, `_b` and `_c`. */
    private fun phases(group: String, label: String, base: String) =
        Row(label, group, listOf("${base}_a", "${base}_b", "${base}_c"), hintFor(label, group))

    /** A row with a single value, printed in value column [column] (0 is the first). */
    private fun one(group: String, label: String, id: String, column: Int = 0, hint: String = hintFor(label, group)) =
        Row(label, group, List(column) { null } + id, hint)

    /** Toshiba panel menu items: "<code> <text>" read into `m<code>`. */
    private fun menu(group: String, vararg items: Pair<Int, String>) =
        items.map { (code, text) -> one(group, "$code $text", "m$code") }

    /** The quantity a unit cell states ("V", "A", "kW", "%"), or null when the text is no unit. */
    fun unitQuantity(text: String): String? =
        when (text.trim().removeSurrounding("(", ")").lowercase()) {
            "v", "vac", "vdc", "volt", "volts" -> "v"
            "a", "amp", "amps", "aac", "adc" -> "amps"
            "hz" -> "hz"
            "kw" -> "kw"
            "kva" -> "kva"
            "w" -> "w"
            "va" -> "va"
            "%" -> "load_percent"
            else -> null
        }

    /** A cell holding only a unit. */
    fun isUnitCell(text: String): Boolean = unitQuantity(text) != null

    /**
     * The quantity a label names: "vll", "vln", "v", "volts" (DC), "amps", "hz", "kw", "kva", "w",
     * "va", "pf", "load_percent", "temp" or "runtime"; null when it names none. Voltage on the
     * battery side ([side] "batt") or on a DC bus is "volts".
     */
    fun quantityOf(label: String, side: String): String? {
        val l = label.lowercase()
        return when {
            PF.containsMatchIn(l) -> "pf"
            PERCENT.containsMatchIn(l) -> "load_percent"
            VA.containsMatchIn(l) -> "va"
            KVA.containsMatchIn(l) -> "kva"
            W.containsMatchIn(l) -> "w"
            KW.containsMatchIn(l) -> "kw"
            HZ.containsMatchIn(l) -> "hz"
            TEMP.containsMatchIn(l) -> "temp"
            RUNTIME.containsMatchIn(l) -> "runtime"
            AMPS.containsMatchIn(l) -> "amps"
            VOLTS.containsMatchIn(l) -> when {
                side == "batt" || "dc" in l -> "volts"
                LINE_LINE.containsMatchIn(l) -> "vll"
                LINE_NEUTRAL.containsMatchIn(l) -> "vln"
                else -> "v"
            }
            LOAD.containsMatchIn(l) -> "load_percent"
            else -> null
        }
    }

    /**
     * The phase a column heading names, as (index 0..2, names a pair of phases): "A", "L1",
     * "Phase 1" and "AN" give (0, false); "A-B", "L1-L2" and "V12" give (0, true), "B-C" (1, true)
     * and "C-A" (2, true). Null for anything else; a bare digit names a phase only after "Phase".
     */
    fun phaseOf(heading: String): Pair<Int, Boolean>? {
        val t = heading.trim().lowercase().replace(Regex("\\s+"), "")
        val named = t.startsWith("ph")
        val s = t.removePrefix("phase").removePrefix("ph")
        SINGLE_PHASE.matchEntire(s)?.let { m ->
            val (letter, digit) = m.destructured
            if (letter.isNotEmpty()) return (letter[0] - 'a') to false
            return if (named || s.startsWith("l")) (digit[0] - '1') to false else null
        }
        val m = PHASE_PAIR.matchEntire(s) ?: return null
        val (x1, y1, x2, y2) = m.destructured
        if (x1.isEmpty() && !(named || s.startsWith("l") || s.startsWith("v"))) return null
        val x = if (x1.isNotEmpty()) x1[0] - 'a' else x2[0] - '1'
        val y = if (y1.isNotEmpty()) y1[0] - 'a' else y2[0] - '1'
        return when (setOf(x, y)) {
            setOf(0, 1) -> 0 to true
            setOf(1, 2) -> 1 to true
            setOf(0, 2) -> 2 to true
            else -> null
        }
    }

    /** A heading for a total column: "Total", "Sum", "L1+L2". */
    fun isTotalHeading(heading: String): Boolean = TOTAL.matches(heading)

    /**
     * Whether a text reads as a label: a label of some layout, or words naming a quantity with no
     * figure beyond an instance number or phase names ("Output Volts", "O/P V #2").
     */
    fun looksLikeLabel(text: String): Boolean {
        val t = text.trim()
        if (norm(t).isNotEmpty() && norm(t) in LABELS) return true
        if (t.replace(LABEL_FIGURES, "").any { it.isDigit() } || t.count { it.isLetter() } < 2) return false
        return !isUnitCell(t) && quantityOf(t, "out") != null
    }

    /**
     * Whether cell [ci] of a printed row is a label rather than a reading: a label, a unit, a
     * total heading, or one of the row's phase headings.
     */
    fun isLabelCell(row: List<String>, ci: Int): Boolean {
        val t = row.getOrNull(ci)?.trim().orEmpty()
        return looksLikeLabel(t) || isUnitCell(t) || isTotalHeading(t) ||
            (phaseOf(t) != null && row.count { phaseOf(it) != null } > 1)
    }

    /** Every layout key. */
    fun layoutKeys(): List<String> = LAYOUTS.keys.toList()

    private fun layoutOf(layout: String) = LAYOUTS[layout] ?: LAYOUTS.getValue("generic")

    /** The table title of the layout; an unknown key reads as "generic". */
    fun title(layout: String): String = layoutOf(layout).title

    /** Whether the layout's readings are keyed by panel menu item (`m<code>`). */
    fun isMenuCoded(layout: String): Boolean = LAYOUTS[layout]?.menuCoded == true

    /** The layout's printed rows, in table order. */
    fun labelGrid(layout: String): List<Row> = layoutOf(layout).rows

    /**
     * The layout's fields in table order. A row with several values labels each by its column,
     * "Output Current (B)"; with [thirdIsTotal] (a split-phase unit) the third is "(Total)",
     * except for voltages and load percent, which stay per phase.
     */
    fun fields(layout: String, thirdIsTotal: Boolean = false): List<ParameterField> =
        if (!thirdIsTotal) FIELDS[layout] ?: FIELDS.getValue("generic")
        else fieldsOf(layoutOf(layout), true)

    private fun fieldsOf(layout: Layout, thirdIsTotal: Boolean) = layout.rows.flatMap { r ->
        val many = r.ids.count { it != null } > 1
        r.ids.mapIndexedNotNull { i, id ->
            id?.let {
                val col = if (thirdIsTotal && i == 2 && !PER_PHASE.containsMatchIn(id)) "Total" else "${'A' + i}"
                ParameterField(id, if (many) "${r.label} ($col)" else r.label, r.group, r.hint)
            }
        }
    }

    /**
     * The label of a reading: the visit's own label from [labels], else the layout's, else
     * "Menu item <code>" for a menu reading, else the id itself.
     */
    fun label(layout: String, id: String, labels: Map<String, String> = emptyMap()): String =
        labels[id]?.takeIf { it.isNotBlank() }
            ?: fields(layout).firstOrNull { it.id == id }?.label
            ?: if (MENU_ID.matches(id)) "Menu item ${id.drop(1)}" else id

    /**
     * Cell (row, column) -> field id of a printed table, by the layout's row labels: value i of
     * a row sits in the i-th grid column after its label and any unit cells, before the next
     * label. [starts] gives each cell's starting grid column (from gridSpan); without it a cell's
     * index is its column. A label printed twice places its fields at the first one, or the last
     * with [lastLabelWins].
     */
    fun gridPositions(
        texts: List<List<String>>,
        layout: String,
        lastLabelWins: Boolean = false,
        starts: List<List<Int>>? = null,
    ): Map<Pair<Int, Int>, String> {
        val rows = labelGrid(layout).associateBy { norm(it.label) }
        val at = LinkedHashMap<String, Pair<Int, Int>>()
        for ((r, cells) in texts.withIndex()) {
            fun col(k: Int) = starts?.getOrNull(r)?.getOrNull(k) ?: k
            for ((c, text) in cells.withIndex()) {
                val row = rows[norm(text)] ?: continue
                val end = (c + 1 until cells.size).firstOrNull { norm(cells[it]) in rows } ?: cells.size
                val first = (c + 1 until end).firstOrNull { !isUnitCell(cells[it]) } ?: continue
                row.ids.forEachIndexed { i, id ->
                    if (id == null || (!lastLabelWins && id in at)) return@forEachIndexed
                    val k = (first until end).firstOrNull { col(it) == col(first) + i } ?: return@forEachIndexed
                    at[id] = r to k
                }
            }
        }
        return at.entries.associate { (id, coord) -> coord to id }
    }

    private val LAYOUTS: Map<String, Layout> = linkedMapOf(
        "generic" to Layout("UPS Parameters", listOf(
            phases("Input", "Input Voltage L-L", "in_vll"),
            phases("Input", "Input Voltage L-N", "in_vln"),
            phases("Input", "Input Current", "in_amps"),
            one("Input", "Input Frequency", "in_hz"),
            phases("Bypass", "Bypass Voltage L-L", "byp_vll"),
            one("Bypass", "Bypass Frequency", "byp_hz"),
            phases("Output", "Output Voltage L-L", "out_vll"),
            phases("Output", "Output Voltage L-N", "out_vln"),
            phases("Output", "Output Current", "out_amps"),
            phases("Output", "Output kW", "out_kw"),
            phases("Output", "Output kVA", "out_kva"),
            phases("Output", "Output Load %", "out_load_percent"),
            phases("Output", "Output Power Factor", "out_pf"),
            one("Output", "Output Frequency", "out_hz"),
            one("Battery", "Battery Voltage", "batt_volts"),
            one("Battery", "Battery Current", "batt_amps"),
            one("Battery", "Battery Temperature", "batt_temp"),
            one("Battery", "Runtime (minutes)", "runtime_minutes"),
            one("Events", "Event Log", "event"),
        )),
        "toshiba-g9000" to Layout("Toshiba G9000 UPS Parameters", listOf(
            one("Status", "Load on Inverter", "load_on_inv", hint = "ON"),
            one("Status", "Battery Operation", "bat_op", hint = "OFF"),
            one("Status", "Load on Bypass", "load_on_byp", hint = "OFF"),
            one("Status", "Overload", "overload", hint = "OFF"),
            one("Status", "LCD Fault", "lcd_fault", hint = "OFF"),
            one("Status", "UPS Fault", "ups_fault", hint = "OFF"),
            one("Status", "Remote / Local", "remote_local", hint = ""),
            one("Status", "Time Updated", "time_updated", hint = ""),
            one("Status", "Date Correct", "date_correct", hint = ""),
            one("Bypass", "Bypass Voltage", "bypass_volts"),
            one("Bypass", "Bypass Frequency", "bypass_hz"),
            one("Bypass", "Bypass Voltage A-B", "bypass_ab"),
            one("Bypass", "Bypass Frequency A-B", "bypass_ab_hz"),
            one("Bypass", "Bypass Voltage B-C", "bypass_bc"),
            one("Bypass", "Bypass Voltage C-A", "bypass_ca"),
            one("Input", "Input Voltage", "input_volts"),
            one("Input", "Input Frequency", "input_hz"),
            one("Input", "Input Voltage A-B", "input_ab"),
            one("Input", "Input Frequency A-B", "input_ab_hz"),
            one("Input", "Input Voltage B-C", "input_bc"),
            one("Input", "Input Voltage C-A", "input_ca"),
            one("Output", "Output Voltage", "output_volts"),
            one("Output", "Output Current", "output_amps"),
            one("Output", "Output Voltage A-B", "output_ab"),
            one("Output", "Output Frequency A-B", "output_ab_hz"),
            one("Output", "Output Voltage B-C", "output_bc"),
            one("Output", "Output Voltage C-A", "output_ca"),
            one("Output", "Output kW", "output_kw"),
            one("Output", "Output Load %", "output_load_percent"),
            one("Output", "Power Factor", "pf"),
            one("Output", "Power Factor Lead/Lag", "pf_lead_lag", hint = "Lead"),
            one("Output", "Output Current A", "current_a"),
            one("Output", "Output Current A %", "current_a_percent"),
            one("Output", "Output Current B", "current_b"),
            one("Output", "Output Current B %", "current_b_percent"),
            one("Output", "Output Current C", "current_c"),
            one("Output", "Output Current C %", "current_c_percent"),
            one("Battery", "DC Voltage P-C", "dc_pc"),
            one("Battery", "DC Voltage C-N", "dc_cn"),
            one("Battery", "Battery Voltage", "battery_volts"),
            one("Battery", "Battery Current", "battery_amps"),
            one("Battery", "Battery Voltage 2", "battery_volts2"),
            one("Battery", "Battery Current 2", "battery_amps2"),
            one("Battery", "Battery Remaining", "battery_remain", hint = "100%"),
            one("Battery", "Battery Operations", "batt_op_times", hint = "25 times"),
            one("Battery", "Battery Operation Time", "batt_op_hms", hint = "0h 11m 09s"),
            one("Events", "Event Log", "event"),
        )),
        "toshiba-4400" to Layout("Toshiba 4400 UPS Parameters", menu("Input",
            101 to "Input Voltage L1-L2", 102 to "Input Voltage L2-L3", 103 to "Input Voltage L3-L1",
            104 to "Input Voltage L1-N", 105 to "Input Voltage L2-N", 106 to "Input Voltage L3-N",
            110 to "Input Frequency",
            124 to "Input Current L1", 125 to "Input Current L2", 126 to "Input Current L3",
        ) + menu("Output",
            201 to "Output Voltage L1-L2", 202 to "Output Voltage L2-L3", 203 to "Output Voltage L3-L1",
            204 to "Output Voltage L1-N", 205 to "Output Voltage L2-N", 206 to "Output Voltage L3-N",
            207 to "Output Current L1", 208 to "Output Current L2", 209 to "Output Current L3",
            210 to "Output Frequency", 213 to "Output Power kW",
            224 to "Output Current % L1", 225 to "Output Current % L2", 226 to "Output Current % L3",
            228 to "Output Load %", 236 to "Output Power Factor",
            245 to "Rated Output Power W", 246 to "Rated Output kVA",
        ) + menu("Bypass",
            301 to "Bypass Voltage L1-L2", 302 to "Bypass Voltage L2-L3", 303 to "Bypass Voltage L3-L1",
            310 to "Bypass Frequency",
        ) + menu("Battery",
            401 to "DC Bus Voltage", 501 to "Battery Voltage", 502 to "Battery Current", 506 to "Charger Status",
        ) + toshibaMeasured(), menuCoded = true),
        "toshiba-1600" to Layout("Toshiba 1600 UPS Parameters", menu("Input",
            103 to "Input Voltage", 104 to "Input Current", 105 to "Input Frequency", 106 to "Input Power W",
        ) + menu("Output",
            203 to "Output Voltage", 204 to "Output Current", 205 to "Output Frequency",
            206 to "Output Power W", 207 to "Output Power VA", 209 to "Output Load %",
        ) + menu("Bypass",
            303 to "Bypass Voltage", 305 to "Bypass Frequency",
        ) + menu("Battery",
            401 to "DC Bus Voltage", 501 to "Battery Voltage", 503 to "Battery Current",
            505 to "Battery Runtime", 506 to "Charger Status",
        ) + toshibaMeasured(), menuCoded = true),
        "eaton-blade" to Layout("Eaton BladeUPS Parameters", listOf(
            phases("Input", "Input Voltage", "in_v"),
            phases("Input", "Input Current", "in_amps"),
            one("Input", "Input Frequency", "in_hz"),
            phases("Output", "Output Voltage", "out_v"),
            phases("Output", "Output Current", "out_amps"),
            phases("Output", "Outlet kW", "outlet_kw"),
            phases("Output", "Outlet kVA", "outlet_kva"),
            phases("Output", "Output Load %", "out_load_percent"),
            one("Output", "Output Frequency", "out_hz"),
            one("Battery", "Battery Voltage", "batt_v"),
            one("Battery", "Runtime (minutes)", "runtime_minutes"),
        )),
        "mge-8000-btc" to Layout("MGE EPS 8000 Bypass Tie Cabinet Parameters", listOf(
            phases("Bypass", "Bypass Voltage L-L", "byp_vll"),
            one("Bypass", "Bypass Frequency", "byp_hz"),
            phases("Output", "Output Voltage L-L", "out_vll"),
            phases("Output", "Output Current", "out_amps"),
            phases("Output", "Output kW", "out_kw"),
            phases("Output", "Output kVA", "out_kva"),
            one("Output", "Output Frequency", "out_hz"),
        ) + (1..3).flatMap { m ->
            listOf(
                phases("Module #$m", "I/P V #$m", "in_vll_m$m"),
                phases("Module #$m", "O/P V #$m", "out_vll_m$m"),
                phases("Module #$m", "O/P I #$m", "out_amps_m$m"),
                phases("Module #$m", "O/P PF #$m", "out_pf_m$m"),
            )
        } + one("Battery", "Autonomy", "autonomy")),
        "liebert-610" to Layout("Liebert Series 610 UPS Parameters", listOf(
            phases("Input", "Input Voltage L-L", "in_vll"),
            phases("Input", "Input Current", "in_amps"),
            one("Input", "Input / Bypass Frequency", "in_byp_hz"),
            phases("Bypass", "Bypass Input Voltage", "byp_in_v"),
            phases("Output", "Output Voltage L-N", "out_vln"),
            phases("Output", "Output Current", "out_amps"),
            one("Output", "P Total kW", "p_total_kw_a"),
            one("Output", "P Total kVA", "p_total_kva_a"),
            one("Output", "Load kW %", "load_kw_pct_a"),
            one("Output", "Load kVA %", "load_kva_pct_a"),
            one("Output", "Power Factor", "pf_a"),
            one("Output", "Output Frequency", "out_hz"),
            one("Battery", "Battery Voltage", "batt_v"),
            one("Battery", "Battery Charge Voltage", "batt_v_chg"),
            one("Battery", "Battery Current Idc", "batt_idc"),
            one("Battery", "DC Bus", "dc_bus"),
            one("Battery", "Ripple Current", "ripple"),
            one("Battery", "Battery Runtime", "batt_runtime_a"),
        )),
        "liebert-npower" to Layout("Liebert NPower UPS Parameters", listOf(
            phases("Input", "Input Voltage L-L", "in_vll"),
            phases("Input", "Input Current", "in_amps"),
            one("Input", "Input Frequency", "in_hz"),
            phases("Bypass", "Bypass Voltage L-N", "byp_vln"),
            one("Bypass", "Bypass Frequency", "byp_hz"),
            phases("Output", "Load Voltage L-L", "load_vll"),
            phases("Output", "Load Voltage L-N", "load_vln"),
            phases("Output", "Load Current", "load_amps"),
            phases("Output", "Load kW", "load_kw"),
            phases("Output", "Load kVA", "load_kva"),
            phases("Output", "Load % kW", "load_p_pct"),
            phases("Output", "Load % Current", "load_i_pct"),
            one("Output", "Rated kVA", "rated_kva_b", column = 1),
            one("Battery", "Battery Minutes", "batt_min_b", column = 1),
            one("Battery", "Battery Cycles", "cycles_b", column = 1),
        )),
        "liebert-sts" to Layout("Liebert STS Parameters", listOf(
            one("Status", "Preferred Source", "preferred_source", hint = "Source 1"),
            phases("Output", "Load %", "load_pct"),
            phases("Output", "Output kW", "out_kw"),
        )),
        "powerware-9390" to Layout("Powerware 9390 UPS Parameters", listOf(
            phases("Input", "Input V12 V23 V31", "in_vll"),
            phases("Input", "Input I1 I2 I3", "in_amps"),
            one("Input", "Input Frequency", "in_hz"),
            phases("Bypass", "Bypass V12 V23 V31", "byp_vll"),
            one("Bypass", "Bypass Frequency", "byp_hz"),
            phases("Output", "Output V12 V23 V31", "out_vll"),
            phases("Output", "Output V1N V2N V3N", "out_vln"),
            phases("Output", "Output I1 I2 I3", "out_amps"),
            phases("Output", "Output %I", "out_i_pct"),
            phases("Output", "Output kW", "out_kw"),
            phases("Output", "Output kVA", "out_kva"),
            phases("Output", "Output PF", "out_pf"),
            one("Output", "Output Frequency", "out_hz"),
            one("Battery", "Battery Vdc", "batt_v"),
            one("Battery", "Battery Idc", "batt_idc"),
            one("Battery", "Runtime (minutes)", "runtime_minutes"),
        )),
    )

    /** The measured-value and record rows the Toshiba panel sheets print beside the menu items. */
    private fun toshibaMeasured() = listOf(
        one("Battery", "Total Battery Voltage", "meas_total_volts"),
        one("Battery", "Total Current", "meas_total_current"),
        one("Battery", "AC Ripple Current 1", "meas_ripple_1"),
        one("Battery", "AC Ripple Current 2", "meas_ripple_2"),
        one("Battery", "Batt Ins Date", "batt_ins_date"),
        one("Records", "Review Operation Records", "op_records"),
        one("Records", "Review Fault Records", "fault_records"),
    )

    private val FIELDS: Map<String, List<ParameterField>> = LAYOUTS.mapValues { fieldsOf(it.value, false) }

    /** Every label of every layout, normalized. */
    private val LABELS: Set<String> = LAYOUTS.values.flatMap { l -> l.rows.map { norm(it.label) } }.toSet()
}
