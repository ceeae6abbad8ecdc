package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.ParameterLayouts
import java.math.BigDecimal

/**
 * Reads a visit's typed readings back for the narrative. Each parameter id is
 * mapped per layout to a (side, quantity), and only fresh readings whose
 * stated unit fits that quantity (or that state none) are kept: "10 A" never
 * reads as 10 V. The per-layout id maps behind [kind] decide what may be read.
 */
object NarrativeReadings {

    enum class Side { INPUT, BYPASS, OUTPUT, BATTERY }

    /** One accepted reading: the field id, where it was taken and what it measures. */
    data class Reading(
        val id: String,
        val side: Side,
        val q: Q,
        /** Readable number (leading zeros normalized; shifted decimals applied). */
        val num: String,
        val value: Double,
        val raw: String,
    )

    enum class Q { VLL, VLN, V, AMPS, HZ, KW, KW_TOTAL, W, KVA, VA, LOAD, PF, DC_BUS, RIPPLE, RUNTIME, CHARGER }

    // — field id → (side, quantity) maps —
    private val PHASE = Regex("_[abc]$")
    /**
     * Matches a single-digit module suffix only.
     */
    private val MODULE = Regex("_m\\d$")
    private val GENERIC: Map<String, Pair<Side, Q>> = mapOf(
        "in_vll" to (Side.INPUT to Q.VLL), "in_vln" to (Side.INPUT to Q.VLN),
        "in_v" to (Side.INPUT to Q.V), "in_amps" to (Side.INPUT to Q.AMPS),
        "in_kw" to (Side.INPUT to Q.KW), "in_kva" to (Side.INPUT to Q.KVA),
        "in_hz" to (Side.INPUT to Q.HZ), "in_pf" to (Side.INPUT to Q.PF),
        "byp_vll" to (Side.BYPASS to Q.VLL), "byp_vln" to (Side.BYPASS to Q.VLN),
        "byp_in_v" to (Side.BYPASS to Q.V),
        "byp_hz" to (Side.BYPASS to Q.HZ), "in_byp_hz" to (Side.BYPASS to Q.HZ),
        "out_vll" to (Side.OUTPUT to Q.VLL), "out_vln" to (Side.OUTPUT to Q.VLN),
        "out_v" to (Side.OUTPUT to Q.V), "out_amps" to (Side.OUTPUT to Q.AMPS),
        "out_kw" to (Side.OUTPUT to Q.KW), "out_kva" to (Side.OUTPUT to Q.KVA),
        "out_hz" to (Side.OUTPUT to Q.HZ), "out_pf" to (Side.OUTPUT to Q.PF),
        "out_load_percent" to (Side.OUTPUT to Q.LOAD),
        "load_pct" to (Side.OUTPUT to Q.LOAD), "load_p_pct" to (Side.OUTPUT to Q.LOAD),
        "load_kva_pct" to (Side.OUTPUT to Q.LOAD), "load_vll" to (Side.OUTPUT to Q.VLL),
        "p_total_kw" to (Side.OUTPUT to Q.KW_TOTAL),
        "load_vln" to (Side.OUTPUT to Q.VLN), "load_amps" to (Side.OUTPUT to Q.AMPS),
        "load_kw" to (Side.OUTPUT to Q.KW), "load_kva" to (Side.OUTPUT to Q.KVA),
        "batt_volts" to (Side.BATTERY to Q.V), "batt_v" to (Side.BATTERY to Q.V),
        // the charge voltage is stored as batt_v_chg (still read as plain volts)
        "batt_v_chg" to (Side.BATTERY to Q.V),
        "batt_amps" to (Side.BATTERY to Q.AMPS),
        "batt_idc" to (Side.BATTERY to Q.AMPS),
        "dc_bus" to (Side.BATTERY to Q.DC_BUS),
        "ripple" to (Side.BATTERY to Q.RIPPLE),
        "batt_min" to (Side.BATTERY to Q.RUNTIME), "batt_runtime" to (Side.BATTERY to Q.RUNTIME),
    )
    private val TOSHIBA_G9000_IDS: Map<String, Pair<Side, Q>> = mapOf(
        "input_ab" to (Side.INPUT to Q.VLL), "input_bc" to (Side.INPUT to Q.VLL),
        "input_ca" to (Side.INPUT to Q.VLL), "input_volts" to (Side.INPUT to Q.V),
        "input_hz" to (Side.INPUT to Q.HZ),
        "bypass_ab" to (Side.BYPASS to Q.VLL), "bypass_bc" to (Side.BYPASS to Q.VLL),
        "bypass_ca" to (Side.BYPASS to Q.VLL), "bypass_volts" to (Side.BYPASS to Q.V),
        "bypass_hz" to (Side.BYPASS to Q.HZ),
        "output_ab" to (Side.OUTPUT to Q.VLL), "output_bc" to (Side.OUTPUT to Q.VLL),
        "output_ca" to (Side.OUTPUT to Q.VLL), "output_volts" to (Side.OUTPUT to Q.V),
        "output_ab_hz" to (Side.OUTPUT to Q.HZ),
        "current_a" to (Side.OUTPUT to Q.AMPS), "current_b" to (Side.OUTPUT to Q.AMPS),
        "current_c" to (Side.OUTPUT to Q.AMPS), "output_amps" to (Side.OUTPUT to Q.AMPS),
        "output_kw" to (Side.OUTPUT to Q.KW), "output_load_percent" to (Side.OUTPUT to Q.LOAD),
        "pf" to (Side.OUTPUT to Q.PF),
        "battery_volts" to (Side.BATTERY to Q.V), "battery_amps" to (Side.BATTERY to Q.AMPS),
        "dc_pc" to (Side.BATTERY to Q.DC_BUS), "dc_cn" to (Side.BATTERY to Q.DC_BUS),
    )
    /** Expands code ranges into "m<code>" ids, each mapped to its (side, quantity). */
    private fun codes(vararg pairs: Pair<IntRange, Pair<Side, Q>>): Map<String, Pair<Side, Q>> =
        pairs.flatMap { (r, s) -> r.map { "m$it" to s } }.toMap()

    private val TOSHIBA_4400_IDS: Map<String, Pair<Side, Q>> = codes(
        (101..103) to (Side.INPUT to Q.VLL),
        (104..106) to (Side.INPUT to Q.VLN),
        (124..126) to (Side.INPUT to Q.AMPS),
        (110..110) to (Side.INPUT to Q.HZ),
        (201..203) to (Side.OUTPUT to Q.VLL),
        (204..206) to (Side.OUTPUT to Q.VLN),
        (207..209) to (Side.OUTPUT to Q.AMPS),
        (210..210) to (Side.OUTPUT to Q.HZ),
        (213..213) to (Side.OUTPUT to Q.KW),
        (228..228) to (Side.OUTPUT to Q.LOAD),
        (236..236) to (Side.OUTPUT to Q.PF),
        (301..303) to (Side.BYPASS to Q.VLL),
        (310..310) to (Side.BYPASS to Q.HZ),
        (401..401) to (Side.BATTERY to Q.DC_BUS),
        (501..501) to (Side.BATTERY to Q.V),
        (502..502) to (Side.BATTERY to Q.AMPS),
        (506..506) to (Side.BATTERY to Q.CHARGER),
    )

    private val TOSHIBA_1600_IDS: Map<String, Pair<Side, Q>> = codes(
        (103..103) to (Side.INPUT to Q.V),
        (104..104) to (Side.INPUT to Q.AMPS),
        (105..105) to (Side.INPUT to Q.HZ),
        (106..106) to (Side.INPUT to Q.W),
        (203..203) to (Side.OUTPUT to Q.V),
        (204..204) to (Side.OUTPUT to Q.AMPS),
        (205..205) to (Side.OUTPUT to Q.HZ),
        (206..206) to (Side.OUTPUT to Q.W),
        (207..207) to (Side.OUTPUT to Q.VA),
        (209..209) to (Side.OUTPUT to Q.LOAD),
        (303..303) to (Side.BYPASS to Q.V),
        (305..305) to (Side.BYPASS to Q.HZ),
        (401..401) to (Side.BATTERY to Q.DC_BUS),
        (501..501) to (Side.BATTERY to Q.V),
        (503..503) to (Side.BATTERY to Q.AMPS),
        (505..505) to (Side.BATTERY to Q.RUNTIME),
        (506..506) to (Side.BATTERY to Q.CHARGER),
    )

    fun kind(layout: String, id: String): Pair<Side, Q>? {
        // Vendor layouts use their own maps only, so a generic id under those layouts reads
        // nothing.
        if (layout == "toshiba-1600") return TOSHIBA_1600_IDS[id]
        if (layout == "toshiba-4400") return TOSHIBA_4400_IDS[id]
        if (layout == "liebert-sts") {
            // Under liebert-sts only load percent and output kW ids are read. Only the phase
            // suffix is stripped, so "load_pct_a" reads as "load_pct".
            if (!id.startsWith("load_pct") && !id.startsWith("out_kw")) return null
            return GENERIC[PHASE.replace(id, "")]
        }
        if (layout == "toshiba-g9000") return TOSHIBA_G9000_IDS[id]
        // The phase suffix is stripped before the module suffix, so "in_vll_m1_b" maps to
        // "in_vll". "in_vll_a_m1" becomes "in_vll_a" and reads nothing.
        return GENERIC[MODULE.replace(PHASE.replace(id, ""), "")]
    }

    // — acceptance helpers —

    /** A reading is accepted only in its own quantity's units (or none). */
    private fun unitFits(q: Q, unit: String): Boolean {
        val u = unit.lowercase()
        return when (q) {
            Q.VLL, Q.VLN, Q.V, Q.DC_BUS ->
                u in setOf("", "v", "vac", "vdc", "volts", "volt")
            Q.AMPS, Q.RIPPLE ->
                u in setOf("", "a", "amps", "amp", "adc", "aac")
            Q.HZ -> u in setOf("", "hz")
            Q.KW, Q.KW_TOTAL -> u in setOf("", "kw")
            Q.W -> u in setOf("", "w")
            Q.KVA -> u in setOf("", "kva")
            Q.VA -> u in setOf("", "va")
            Q.LOAD -> u in setOf("", "%")
            Q.PF -> u in setOf("", "pf")
            // A runtime must state minutes; a bare number is rejected.
            Q.RUNTIME -> u in setOf("min", "mins", "minutes")
            // today() handles charger text before any unit check, so this branch is never the one
            // that decides.
            Q.CHARGER -> false // text field — never unit-checked
        }
    }

    /** Whether a field's label names a setting or a different quantity than
     *  the one its id maps to; such a reading is dropped. */
    private fun labelDisagrees(q: Q, label: String): Boolean {
        val l = label.lowercase()
        if (l.isBlank()) return false
        // These words drop the reading whatever its quantity, so a label such as "Battery level"
        // is dropped too.
        if (Regex("peak|crest|rated|config|level|limit|setting").containsMatchIn(l)) return true
        return when (q) {
            Q.VLL, Q.VLN, Q.V ->
                listOf("current", "amp", "%", "power").any { l.contains(it) }
            Q.AMPS -> listOf("%", "volt").any { l.contains(it) }
            Q.KW, Q.KW_TOTAL, Q.KVA ->
                listOf("volt", "current", "%").any { l.contains(it) }
            // A load field is kept only when its label mentions load, % or power.
            Q.LOAD -> listOf("load", "%", "power").none { l.contains(it) }
            else -> false
        }
    }

    /** Today's fresh readings, in field order. A plain voltage gives way to
     *  line or phase voltages on the same side, "output_amps" gives way to
     *  per-phase currents, and power figures above the unit's rating are
     *  dropped unless they read as a slipped decimal (see [powerInRating]). */
    fun today(visit: Visit, previous: Visit?, carriedFrom: Visit? = null): List<Reading> {
        val rs: MutableList<Reading> = ArrayList()
        for ((id, raw) in visit.parameters) {
            if (!fresh(visit, previous, id, carriedFrom)) continue
            val kind = kind(visit.unit.parameterLayout, id) ?: continue
            val (side, q) = kind
            // A position label that names a different quantity reads nothing.
            if (labelDisagrees(q, visit.parameterLabels[id] ?: "")) continue
            val t = raw.trim()
            if (q == Q.CHARGER) {
                // Charger status is short text: letters and no digits.
                val noDigits = t.any { it.isLetter() } && t.none { it.isDigit() }
                // Charger text carries no number: num is "" and value is 0.
                if (noDigits && t.length <= 30) rs.add(Reading(id, side, q, "", 0.0, t))
                continue
            }
            // The whole field must be one number with an optional letter or % unit and a trailing
            // period. "208 V." matches, while "1,200" and "208/120" are skipped.
            val m = FIGURE.matchEntire(t) ?: continue
            if (!unitFits(q, m.groupValues[2])) continue
            val d = m.groupValues[1].toDoubleOrNull() ?: continue
            rs.add(Reading(id, side, q, plainNum(m.groupValues[1]), d, t))
        }
        // Restore the layout's field order; unknown fields go last, by id.
        val order = HashMap<String, Int>()
        ParameterLayouts.fields(visit.unit.parameterLayout).forEachIndexed { i, fd -> order[fd.id] = i }
        rs.sortWith(compareBy<Reading>({ order[it.id] ?: Int.MAX_VALUE }, { it.id }))
        val unit = visit.unit
        val kept = rs.filterNot {
            // Battery volts are kept even when line or phase volts exist. Checking against rs, not
            // a filtered list, makes the result independent of order.
            it.q == Q.V && it.side != Side.BATTERY && rs.any {
                o -> o.side == it.side && (o.q == Q.VLL || o.q == Q.VLN)
            }
        }
        // Any current_ id at all removes "output_amps".
        val kept2 = kept.filterNot { it.id == "output_amps" && rs.any { o -> o.id.startsWith("current_") } }
        return powerInRating(unit, kept2)
    }

    /**
     * "007.5" gives "7.5", "-00.5" gives "-0.5" and "000" gives "0". FIGURE always supplies a
     * digit before any point.
     */
    internal fun plainNum(s: String): String {
        val neg = s.startsWith("-")
        val v = s.removePrefix("-").trimStart('0')
        val v2 = if (v.isEmpty() || v.startsWith(".")) "0$v" else v
        return if (neg) "-$v2" else v2
    }

    /**
     * The value goes through Double.toString first so the binary expansion is never printed:
     * 0.2479 gives "0.2479" and 12.0 gives "12".
     */
    private fun fmtPlain(n: Double): String =
        BigDecimal(n.toString()).stripTrailingZeros().toPlainString()

    /** kW/kVA above THIS unit's rating (per phase, or in total for TOTAL kW)
     *  is a misread: every reading of that side and quantity is dropped. The
     *  only rescue is a unitless figure whose value ÷1000 falls within the
     *  rating (and not below 1% of it), which is kept shifted: 247.9 → 0.2479. */
    private fun powerInRating(u: UpsUnit, rs: List<Reading>): List<Reading> {
        val out = rs.map { r ->
            if (r.q !in setOf(Q.KW, Q.KW_TOTAL, Q.KVA)) return@map r
            // A kW reading is checked against the kW rating, or against the kVA rating when no kW
            // rating is set. With no positive rating the reading passes unchecked.
            val rated = (if (r.q == Q.KVA) u.kva else (u.kw ?: u.kva))
                ?.takeIf { it > 0 } ?: return@map r
            // Each per-phase reading gets an equal share of the rating. The count includes the
            // reading being tested and is clamped to 1..3. With three output kW readings on a 30
            // kW unit, each may reach 10. A TOTAL kW reading is held against the whole rating.
            val phases = if (r.q == Q.KW_TOTAL) 1
                else rs.count { it.side == r.side && it.q == r.q }.coerceIn(1, 3)
            val limit = rated / phases
            if (r.value <= limit) r
            else when {
                // a shifted decimal is read only from a bare figure
                r.raw.any { it.isLetter() } -> r.copy(num = "")
                // For example, with a 30 kW limit a bare 12400 becomes 12.4, since it falls
                // between 0.3 and 30. A bare 99000 fails the test and is dropped.
                r.value / 1000 <= limit && r.value / 1000 >= 0.01 * limit ->
                    r.copy(num = fmtPlain(r.value / 1000), value = r.value / 1000)
                else -> r.copy(num = "")
            }
        }
        // An empty num marks a failed reading, so one misread drops every reading of that side and
        // quantity. Charger readings also have an empty num and are left out by the quantity
        // filter.
        val bad = out.filter { it.num.isEmpty() && it.q in setOf(Q.KW, Q.KW_TOTAL, Q.KVA) }
            .map { it.side to it.q }.toSet()
        return out.filterNot { (it.side to it.q) in bad }
    }

    /** How many non-blank, typed readings were carried forward without being
     *  fresh, and so stay out of [today]. */
    fun carriedCount(visit: Visit, previous: Visit?, carriedFrom: Visit? = null): Int =
        visit.parameters.count { (id, v) ->
            v.isNotBlank() && !fresh(visit, previous, id, carriedFrom) &&
                kind(visit.unit.parameterLayout, id) != null
        }

    /**
     * Whether a reading may be read today:
     *   - not flagged "carried" → fresh.
     *   - flagged "carried" → compared with the visit it was carried from
     *     ([carriedFrom] or [previous], whichever has the id in
     *     [visit].carriedOverFromVisitId, else [previous]). Fresh only when
     *     today's non-blank value differs from that source's non-blank value.
     */
    fun fresh(visit: Visit, previous: Visit?, id: String, carriedFrom: Visit? = null): Boolean {
        // Only fields whose source is exactly "carried" go through the comparison below.
        if (visit.parameterSources[id] != "carried") return true
        // A blank carried value is never fresh.
        val today = visit.parameters[id]?.takeIf { it.isNotBlank() } ?: return false
        // The source named by carriedOverFromVisitId is used only if its id is non-blank and
        // equal. Otherwise previous is used, and with no previous nothing carried is fresh.
        val source = listOfNotNull(carriedFrom, previous)
            .firstOrNull { it.id.isNotBlank() && it.id == visit.carriedOverFromVisitId }
            ?: previous ?: return false
        // If the source had no value to compare, the carried reading stays out, even when today's
        // value is non-blank.
        val before = source.parameters[id]?.takeIf { it.isNotBlank() } ?: return false
        return !ReadingReview.same(today, before)
    }

    // ── sentence builders ─────────────────

    private fun list(nums: List<String>): String = when (nums.size) {
        0 -> ""
        1 -> nums[0]
        else -> nums.dropLast(1).joinToString(", ") + " and " + nums.last()
    }

    private fun figures(rs: List<Reading>, unit: String, each: String = " on each phase"): String {
        // A value is written as the first reading with that value wrote it.
        fun num(r: Reading): String = rs.first { it.value == r.value }.num
        // Two or more equal readings give "208 V on each phase". Up to three give "208, 207 and
        // 209 V". More give a range.
        if (rs.size > 1 && same(rs)) return rs[0].num + unit + each
        if (rs.size <= 3) return list(rs.map { num(it) }) + unit
        val lo = num(rs.minBy { it.value })
        val hi = num(rs.maxBy { it.value })
        return "from $lo to $hi$unit"
    }

    private fun same(rs: List<Reading>): Boolean = rs.all { it.value == rs[0].value }

    /**
     * The working voltage a nameplate string states: the first figure of at
     * least 100 (or an "a / b" pair starting with one) that is not followed
     * by a phase, wire, kW or Hz word. Returns "" when there is none.
     */
    internal fun nameplateText(text: String): String {
        for (m in NAMEPLATE_FIGURE.findAll(text)) {
            // Spaces and hyphens after the figure are skipped, so "3-ph" and "3 phase" are both
            // recognized as a phase count.
            val after = text.substring(m.range.last + 1).trimStart(' ', '-').lowercase()
            // In "3 phase 480V" the 3 is skipped, and "480" is returned. "480/277V" returns
            // "480/277". Spaces inside a pair are removed.
            if (Regex("^(?:ph|phase|p\\b|wire|w\\b|kw|hz)").containsMatchIn(after)) continue
            val n = m.groupValues[1].toDoubleOrNull()
            if (n != null && n >= 100) return m.value.replace(" ", "")
        }
        return ""
    }

    data class Measured(
        /** Measurement sentences: nameplate deviations and the load. */
        val sentences: List<String>,
        val facts: List<String>,
        val anyToday: Boolean,
        /** Any phase-to-phase reading far off the unit's nameplate. */
        val offNameplate: Boolean = false,
        /** Sides with a reading today other than runtime or charger text,
         *  in input, bypass, output, battery order. */
        val sides: List<String> = emptyList(),
        /** Whether an output load percent was read today. */
        val loadRead: Boolean = false,
    )

    /**
     * Sentences and fact lines built from today's readings of a visit,
     * compared against the unit's nameplate and rating.
     */
    fun measured(visit: Visit, previous: Visit?, carriedFrom: Visit? = null): Measured {
        val rs = today(visit, previous, carriedFrom)
        val u = visit.unit
        val out: MutableList<String> = ArrayList()

        // Phase-to-phase readings more than 20% off the unit's own nameplate
        // get a sentence. Quiet when no nameplate figure can be read, or when
        // every reading on that side is off.
        for ((side, name) in listOf(Side.INPUT to "input", Side.BYPASS to "bypass", Side.OUTPUT to "output")) {
            val written = if (side == Side.OUTPUT)
                (if (u.outputVoltage.isNotBlank()) u.outputVoltage else u.inputVoltage) else u.inputVoltage
            // Only the first number of a pair is the nominal. A blank or unreadable nameplate
            // yields null.
            val nominal = nameplateText(written).substringBefore('/').toDoubleOrNull()
            val ll = rs.filter { it.side == side && it.q == Q.VLL }
            // Skips the side when it has no readings, or when every reading is off. With nominal
            // 480 the band is ±96, so among 480, 478 and 360 only 360 gets a sentence.
            if (ll.all { nominal != null && Math.abs(it.value - nominal) > nominal * 0.2 }) continue
            val far = ll.filter { nominal != null && Math.abs(it.value - nominal) > nominal * 0.2 }
            if (far.isEmpty()) continue
            val nums = list(far.map { it.num })
            // far is non-empty only when nominal is set, so the !! cannot fail here.
            out.add("The $name's phase-to-phase reading of $nums V is far from the ${fmt(nominal!!)} V nameplate and should be checked.")
        }
        /**
         * At this point out holds only nameplate sentences.
         */
        val off = out.isNotEmpty()

        val loadRead = rs.any { it.side == Side.OUTPUT && it.q == Q.LOAD }
        /**
         * One total kW figure is preferred to summing per-phase kW.
         */
        val kw = measuredOff(rs, Side.OUTPUT, Q.KW_TOTAL).take(1)
            .ifEmpty { measuredOff(rs, Side.OUTPUT, Q.KW) }
            .filter { it.num.isNotEmpty() }
        val w = measuredOff(rs, Side.OUTPUT, Q.W)
        val kva = measuredOff(rs, Side.OUTPUT, Q.KVA).filter { it.num.isNotEmpty() }
            .ifEmpty { measuredOff(rs, Side.OUTPUT, Q.VA).map { r -> r.copy(value = r.value / 1000) } }
        // Load percent: real percent fields first (the highest), then kW over
        // the rated kW, then apparent power over the rated kVA; kept only
        // within 0–150%.
        val kwSum = if (kw.isNotEmpty()) kw.sumOf { it.value }
            else if (w.isNotEmpty()) w.sumOf { it.value / 1000 } else null
        val kvaSum = if (kva.isNotEmpty()) kva.sumOf { it.value } else null
        val pctDerived = when {
            // When several load fields exist, the highest one counts.
            measuredOff(rs, Side.OUTPUT, Q.LOAD).isNotEmpty() -> measuredOff(rs, Side.OUTPUT, Q.LOAD).maxOf { it.value }
            kwSum != null && (u.kw ?: 0.0) > 0 -> kwSum / u.kw!! * 100
            kvaSum != null && (u.kva ?: 0.0) > 0 -> kvaSum / u.kva!! * 100
            else -> null
        }
        /**
         * A percent outside 0–150 is discarded, and the kW sentence below is used when a kW sum
         * exists. For example, 12.4 kW on a 30 kW unit gives 41.3, written as "about 41 percent".
         */
        val pct = pctDerived?.takeIf { it in 0.0..150.0 }
        val loadBits: MutableList<String> = ArrayList()
        if (pct != null) {
            val n = Math.round(pct)
            out.add("The load is about $n percent of the unit's rating.")
            loadBits.add("Load today: about $n percent of the unit's rating")
        } else if (kwSum != null) {
            // Rounded to one decimal, so 12.44 is written as 12.4.
            out.add("The load is about ${fmtPlain(Math.round(kwSum * 10) / 10.0)} kW.")
            loadBits.add("Load today: about ${fmtPlain(Math.round(kwSum * 10) / 10.0)} kW")
        }

        // Runtime as the unit displayed it today.
        val runtimeRaw = measuredOff(rs, Side.BATTERY, Q.RUNTIME).firstOrNull()?.raw

        // One line per reading today, in reading order, with the field's
        // label and its unit; then the load lines, the displayed runtime and
        // the nameplate context.
        val lines: MutableList<String> = ArrayList()
        for (r in rs) {
            val tag = r.side.name.lowercase()
            lines.add("Reading today ($tag): ${ParameterLayouts.label(u.parameterLayout, r.id, visit.parameterLabels)} = ${measuredWithUnit(r)}")
        }
        lines.addAll(loadBits)
        if (runtimeRaw != null) lines.add("Runtime shown by the UPS today: $runtimeRaw")
        u.kva?.let { rating -> lines.add("Unit rating: ${fmt(rating)} kVA" + (u.kw?.let { ", ${fmt(it)} kW" } ?: "")) }
        if (u.inputVoltage.isNotBlank()) lines.add("Nameplate input voltage: ${u.inputVoltage}")
        if (u.outputVoltage.isNotBlank()) lines.add("Nameplate output voltage: ${u.outputVoltage}")
        val facts = lines

        // Sides read today (runtime and charger text aside), in input,
        // bypass, output, battery order.
        val ordered: MutableList<String> = ArrayList()
        for ((s, w1) in listOf(
            Side.INPUT to "input", Side.BYPASS to "bypass",
            Side.OUTPUT to "output", Side.BATTERY to "battery",
        )) {
            if (rs.any { it.side == s && it.q != Q.RUNTIME && it.q != Q.CHARGER }) {
                ordered.add(w1)
            }
        }
        /**
         * Runtime counts as a reading here; charger text does not.
         */
        val anyToday = rs.any { it.q != Q.CHARGER }
        return Measured(out, facts, anyToday, off, ordered, loadRead)
    }

    private fun measuredOff(rs: List<Reading>, side: Side, q: Q): List<Reading> =
        rs.filter { it.side == side && it.q == q }

    private fun measuredWithUnit(r: Reading): String {
        if (r.q == Q.CHARGER) return r.raw
        if (r.q == Q.RUNTIME) return r.raw
        val withUnit = when (r.q) {
            Q.VLL, Q.VLN, Q.V, Q.DC_BUS -> "${r.num} V"
            Q.AMPS, Q.RIPPLE -> "${r.num} A"
            Q.HZ -> "${r.num} Hz"
            Q.KW, Q.KW_TOTAL -> "${r.num} kW"
            Q.W -> "${r.num} W"
            Q.KVA -> "${r.num} kVA"
            Q.VA -> "${r.num} VA"
            Q.LOAD -> r.num + "%"
            else -> r.num
        }
        return withUnit
    }

    /**
     * Whole values print without ".0": 480.0 gives "480" and 12.5 gives "12.5".
     */
    private fun fmt(n: Double): String =
        if (n == Math.floor(n)) n.toLong().toString() else n.toString()

    private val FIGURE = Regex("""^\s*(-?\d+(?:\.\d+)?)\s*([A-Za-z%]*)\s*\.?\s*$""")

    /** A number-shaped run, possibly a "129.4 / 208.2" working pair. */
    private val NAMEPLATE_FIGURE = Regex("""(?<![\d.])(\d+(?:\.\d+)?)(?:\s*/\s*\d+(?:\.\d+)?)?""")
}
