package com.rentania.upspm.core.visit

/**
 * The standard inspection checklist. Each item has a fixed id so reports, exports and
 * trend reviews can find the same step across visits.
 *
 * The company can replace this template through [use]. [items] is just the last-loaded
 * template — use [itemsFor] to get the one that actually fits the unit on a service.
 */
object Checklist {

    const val KEEP_OR_CHANGE = ": keep or change"

    /** The template currently in use for the UPS entry path. Starts as the built-in
     *  template and is swapped by [use] when the company supplies its own. */
    @Volatile
    var items: List<ChecklistItem> = emptyList()
        private set

    /** The PDU maintenance list — distribution gear has no batteries, inverters or
     *  transfer functions, so the UPS checklist doesn't fit. Always used for PDU
     *  units, regardless of any company template. */
    val pdu: List<ChecklistItem> = listOf(
        // Priority 1
        ChecklistItem("pdu_concerns", "Client concerns or problem history", 1, listOf("None")),
        ChecklistItem("pdu_environment", "Environment", 1, listOf("Electrical room, temp regulated", "Data center", "Server room")),
        ChecklistItem("pdu_status", "System status", 1, listOf("Normal", "Alarm present")),
        ChecklistItem("pdu_display", "Display and alarms", 1, listOf("Normal", "Alarm present")),
        ChecklistItem("pdu_record", "Record all operating parameters", 1, listOf("Yes")),
        ChecklistItem("pdu_connections", "Breakers and connections tight", 1, listOf("Good", "Torqued")),
        ChecklistItem("pdu_thermal", "Thermal scan of breakers, lugs and transformer", 1, listOf("Not done", "No hot spots", "See IR images")),
        ChecklistItem("pdu_transformer", "Transformer temperature and fans", 1, listOf("Normal", "No transformer")),
        // Priority 2
        ChecklistItem("pdu_neutral_ground", "Neutral and ground current", 2, listOf("Normal")),
        ChecklistItem("pdu_balance", "Panel load balance", 2, listOf("Balanced", "Unbalanced, see notes")),
        ChecklistItem("pdu_breaker_load", "Breakers under 80% load", 2, listOf("Yes", "No, see notes")),
        ChecklistItem("pdu_labels", "Labels, panel schedules and EPO", 2, listOf("Yes", "")),
        ChecklistItem("pdu_cleaning", "Cleaning", 2, listOf("Not needed.", "Cleaned")),
        ChecklistItem("pdu_params_normal", "Are all system parameters normal?", 2, listOf("Yes", "No, see notes")),
        ChecklistItem("pdu_other", "Other tests performed", 2, listOf("None")),
        ChecklistItem("pdu_sticker", "Update service record sticker", 2, listOf("Yes")),
    )

    val builtIn: List<ChecklistItem> = listOf(
        // ---- Priority 1: do each time ----
        ChecklistItem("concerns", "Client concerns or problem history", 1, listOf("None")),
        ChecklistItem("breakers_labeled", "Input, output, and bypass breakers labeled", 1, listOf("Yes", "")),
        ChecklistItem("environment", "Environment", 1, listOf("Electrical room, temp regulated", "Data center", "Warehouse")),
        ChecklistItem("system_status", "System status", 1, listOf("Normal", "On bypass", "Alarm present")),
        ChecklistItem("record_parameters", "Record all operating parameters and statistics", 1, listOf("Yes")),
        ChecklistItem("event_logs", "Event history logs", 1, listOf("Normal activity", "Reviewed, see notes")),
        ChecklistItem("static_switch", "Static Switch - System transfer to bypass", 1, listOf("Not bypassed this visit", "Transferred OK")),
        ChecklistItem("hc_connections", "High-current power and battery connections", 1, listOf("Good", "Torqued")),
        ChecklistItem("thermal_scan", "Thermal scan", 1, listOf("Not done", "No hot spots", "See IR images")),
        ChecklistItem("dc_capacitors", "DC BUS capacitors - venting, leakage, fuses, age", 1),
        ChecklistItem("transistors", "Rectifier and Inverter Transistors, snubber boards", 1),
        ChecklistItem("transfer", "Does transfer and re-transfer work correctly?", 1, listOf("Not transferred this visit", "Yes")),
        ChecklistItem("sync", "Inverter and bypass Synchronization", 1, listOf("Synchronized")),
        ChecklistItem("rectifier", "Rectifier/Charger", 1),
        ChecklistItem("harmonic_filter", "Harmonic trap filter currents, choke temperatures", 1),
        ChecklistItem("batt_connections", "Battery connections tight", 1, listOf("Good", "Torqued")),
        ChecklistItem("batt_condition", "Battery leaking, swelling, excessive venting", 1, listOf("No signs present")),
        ChecklistItem("batt_date", "Battery date code or date of installation, age", 1),
        ChecklistItem("batt_test", "Test batteries ...", 1, listOf("IBEX Pro meter.")),
        ChecklistItem("power_check", "Power check - simulated outage", 1, listOf("No outage simulated this visit", "Simulated OK")),
        ChecklistItem("remote_alarms", "Remote alarms and communication", 1),
        ChecklistItem("other_tests", "Other tests performed ...", 1, listOf("None")),
        // ---- Priority 2: as needed ----
        ChecklistItem("one_line", "One-line diagram and bypass procedures posted", 2, listOf("Yes", "")),
        ChecklistItem("air_filters", "Air filters", 2, listOf("Replaced.", "Cleaned.", "Not needed.")),
        ChecklistItem("displays", "Panel displays and indicators", 2),
        ChecklistItem("calibration", "Calibration if indicated", 2, listOf("")),
        ChecklistItem("covers", "Remove covers - inspect interior components", 2, listOf("Inspected through covers", "Inspected")),
        ChecklistItem("cables", "Cables and plugs", 2),
        ChecklistItem("ac_capacitors", "AC Capacitors - inspect for bulging, leaking, age", 2),
        ChecklistItem("cleaning", "Internal cleaning", 2, listOf("Not needed.", "Cleaned")),
        ChecklistItem("self_tests", "System self-tests on re-start ...", 2, listOf("Not restarted this visit", "Passed")),
        ChecklistItem("power_supplies", "Power supplies", 2),
        ChecklistItem("balanced_input", "Balanced input current", 2, listOf("Not monitored", "Balanced")),
        ChecklistItem("fans", "Fans operational", 2, listOf("Yes")),
        ChecklistItem("terminal_corrosion", "Battery terminal corrosion", 2, listOf("")),
        ChecklistItem("ground_fault", "Battery ground fault", 2, listOf("")),
        ChecklistItem("rack", "Physical integrity of the battery rack or cabinet", 2),
        ChecklistItem("ripple", "Battery charger, ripple current each string", 2, listOf("")),
        ChecklistItem("params_normal", "Are all system parameters normal?", 2, listOf("Yes", "No, see notes")),
        ChecklistItem("sticker", "Update service record sticker", 2, listOf("Yes")),
    )

    init {
        items = builtIn
    }

    /** Point Checklist at the company's template for the rest of the session;
     *  an empty list falls back to the built-in template. */
    fun use(company: List<ChecklistItem>) {
        items = if (company.isEmpty()) builtIn else company
    }

    /** Lookup of every item by id — the built-in template plus the PDU list, so reports
     *  render fine whichever unit kind a visit was recorded under. */
    val byId: Map<String, ChecklistItem> = (builtIn + pdu).associateBy { it.id }

    /** Which list a unit gets checked against: the PDU list for PDU units,
     *  otherwise the template in use. */
    fun itemsFor(unit: UpsUnit?): List<ChecklistItem> =
        if (unit?.isPdu == true) pdu else items

    /** A fresh blank checklist for a new visit to a UPS unit. */
    fun blankEntries(): List<ChecklistEntry> = items.map { ChecklistEntry(it.id) }

    /** A fresh blank checklist sized to the given unit (PDU units get the PDU list). */
    fun blankEntriesFor(unit: UpsUnit?): List<ChecklistEntry> = itemsFor(unit).map { ChecklistEntry(it.id) }

    /** The canned "nominal" comment for an item — its first quick-pick — except
     *  the battery date code item, which takes the unit's own install date. This
     *  is what "fill the normals" drops into items the tech didn't otherwise
     *  comment on. */
    fun normalAnswer(item: ChecklistItem, unit: UpsUnit? = null): String =
        when (item.id) {
            // Never canned for batt_date: it fills only from the battery's install date
            // or date code, and stays blank when neither is known.
            "batt_date" -> unit?.battery?.let { it.installedOn.ifBlank { it.dateCode } } ?: ""
            else -> item.quickPicks.firstOrNull().orEmpty()
        }

    /**
     * Applies [normalAnswer] to every item that has no comment and isn't flagged,
     * and returns (updated checklist, number filled).
     */
    fun fillNormal(entries: List<ChecklistEntry>, unit: UpsUnit? = null): Pair<List<ChecklistEntry>, Int> {
        var n = 0
        val out = entries.associateBy { it.itemId }.let { by ->
            itemsFor(unit).map { item ->
                val e = by[item.id] ?: ChecklistEntry(item.id)
                if (e.comment.isBlank() && !e.flagged) {
                    val canned = normalAnswer(item, unit)
                    if (canned.isNotBlank()) {
                        n++; e.copy(comment = canned)
                    } else e
                } else e
            }
        }
        return out to n
    }

    /** Items whose values are themselves the record (a date code, a ripple reading)
     *  and so always read as positive. */
    private val FACT_ITEMS = setOf("batt_date", "ripple")

    /** A checked item whose standing comment came from an earlier report and still
     *  needs the tech to keep or change it. */
    data class CarriedAsk(val itemId: String, val comment: String, val fromDate: String) {
        val line: String get() {
            val item = byId[itemId] ?: items.firstOrNull { it.id == itemId }
            val component = item?.text ?: itemId
            val day = runCatching { java.time.LocalDate.parse(fromDate.trim().take(10)).format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy")) }.getOrNull()
            return "$component still says '${comment.trim()}' from ${day?.let { "the $it report" } ?: "the last report"}$KEEP_OR_CHANGE"
        }
    }

    /**
     * What the record can prove stood before: trimmed comment → date of the visit that
     * wrote it, per checklist item.
     */
    data class Earlier(val byItem: Map<String, Map<String, String>> = emptyMap()) {
        fun gave(itemId: String, comment: String): Boolean = byItem[itemId]?.containsKey(comment.trim()) == true
        /** Date of the visit that wrote the line, or empty when unknown. */
        fun dateOf(itemId: String, comment: String): String = byItem[itemId]?.get(comment.trim()).orEmpty()
    }

    /**
     * Builds [Earlier] for a visit from the visit it states it was carried over from,
     * plus older visits for the same unit within two years before it. A visit that
     * already holds carried comments gets an empty record.
     */
    fun earlier(v: Visit, carriedFrom: Visit?, unitVisits: List<Visit>): Earlier {
        if (v.checklist.any { it.carriedComment.isNotBlank() }) return Earlier()
        val visitDay = dayOf(v.startedAt)
        val states = carriedFrom?.takeIf { it.id.isNotBlank() && it.id == v.carriedOverFromVisitId && it.id != v.id }
        val identified = if (visitDay == null) emptyList() else unitVisits
            .filter { it.id != v.id && it.id != states?.id && it.unitId == v.unitId
                && dayOf(it.startedAt)?.let { d -> d < visitDay && !d.isBefore(visitDay.minusYears(2)) } == true }
            .sortedByDescending { it.startedAt }
        val out = HashMap<String, MutableMap<String, String>>()
        for (r in listOfNotNull(states) + identified) for (e in r.checklist) {
            val c = e.comment.trim(); if (c.isNotEmpty()) out.getOrPut(e.itemId) { mutableMapOf() }.putIfAbsent(c, r.startedAt)
        }
        return Earlier(out)
    }

    private fun dayOf(s: String): java.time.LocalDate? = runCatching { java.time.LocalDate.parse(s.trim().take(10)) }.getOrNull()

    /** Quick-picks that report a problem. */
    private val NEGATIVE_PICKS = setOf(
        "on bypass", "alarm present", "reviewed, see notes", "see ir images",
        "no, see notes", "unbalanced, see notes",
    )
    /**
     * "No" is a healthy answer on most items ("No signs present", "Not bypassed this
     * visit", "Not needed") and a BAD one on these — a breaker that isn't labeled, a
     * one-line that isn't posted, a breaker at or over 80% is a finding to keep or
     * change, not a compliment to repeat.
     */
    private val NO_IS_BAD = setOf("breakers_labeled", "one_line", "pdu_labels", "pdu_breaker_load")

    /** Words that mark an environment comment as a finding rather than a clean answer. */
    private val BAD_ENVIRONMENT = Regex(
        "\\b(warm|hot|heat|dust|dusty|dirt|dirty|humid|humidity|moist|wet|water|leak\\w*|cold|freezing|poor|debris|construction|outdoors?|outside|no (?:ac|a/c|air|cooling)|not (?:cooled|regulated|conditioned))\\b",
        RegexOption.IGNORE_CASE)

    /**
     * Does the saved comment itself say the component is fine? Empty comments, the
     * normal answer and fact items read positive; environment comments are judged by
     * [BAD_ENVIRONMENT]; a comment matching a quick-pick is judged by that pick; any
     * other comment is judged by [NarrativeChecks].
     */
    fun positive(item: ChecklistItem, comment: String, unit: UpsUnit? = null): Boolean {
        val c = comment.trim()
        if (c.isEmpty()) return true
        if (c == normalAnswer(item, unit).trim()) return true
        if (item.id in FACT_ITEMS) return true
        if (item.id == "environment" || item.id == "pdu_environment") return !BAD_ENVIRONMENT.containsMatchIn(c)
        val exact = item.quickPicks.firstOrNull { it.trim().equals(c, ignoreCase = true) }
        if (exact != null) {
            val v = exact.trim().lowercase(java.util.Locale.ROOT)
            return v !in NEGATIVE_PICKS && !(item.id in NO_IS_BAD && exact.trim().equals("", ignoreCase = true))
        }
        // Not a pick: a good reading counts only with no remark against it.
        return when (
            NarrativeChecks.answer(item.id, c)
        ) {
            NarrativeChecks.Answer.GOOD -> NarrativeChecks.remark(item.id, c).isBlank()
            NarrativeChecks.Answer.NONE -> true
            else -> false
        }
    }

    /** Every unflagged, non-positive, not-yet-kept item whose comment still stands from an earlier visit. */
    fun unconfirmedCarried(v: Visit, earlier: Earlier = Earlier()): List<CarriedAsk> {
        val earlier1 = if (v.checklist.any { it.carriedComment.isNotBlank() }) Earlier() else earlier
        val prior = v.checklist.associateBy { it.itemId }
        return itemsFor(v.unit).mapNotNull { item ->
            val e = prior[item.id] ?: return@mapNotNull null
            if (e.flagged) return@mapNotNull null
            if (!stillCarried(e, earlier1)) return@mapNotNull null
            // Positive comments and comments already kept this visit need no asking.
            if (positive(item, e.comment, v.unit) || e.keptComment == e.comment) return@mapNotNull null
            val date = if (e.carriedComment.isNotBlank()) v.carriedOverFromDate else earlier1.dateOf(item.id, e.comment)
            CarriedAsk(item.id, e.comment, date)
        }
    }

    /**
     * Whether the comment stands unchanged from an earlier visit: it equals the
     * carried-over comment, or, without one, the record shows an earlier visit gave it.
     */
    fun stillCarried(e: ChecklistEntry, earlier: Earlier): Boolean = e.comment.isNotBlank() &&
        if (e.carriedComment.isNotBlank()) e.comment == e.carriedComment else earlier.gave(e.itemId, e.comment)

    /** Takes the last report's comments by item id, with no dates. */
    fun stillCarried(e: ChecklistEntry, lastReport: Map<String, String> = emptyMap()) = stillCarried(e, Earlier(lastReport.mapValues { mapOf(it.value.trim() to "") }))
    /** Takes the last report's comments by item id, with no dates. */
    fun markAllNormal(entries: List<ChecklistEntry>, unit: UpsUnit? = null, lastReport: Map<String, String> = emptyMap()) = markAllNormal(entries, unit, Earlier(lastReport.mapValues { mapOf(it.value.trim() to "") }))

    /** Marks the item's current comment as kept, so it is no longer asked to be kept or changed. */
    fun keep(entries: List<ChecklistEntry>, itemId: String): List<ChecklistEntry> =
        entries.map {
            if (it.itemId == itemId) it.copy(keptComment = it.comment) else it
        }

    /** Result of [markAllNormal]: the new checklist, how many blank items were filled
     *  and how many carried comments were replaced. */
    data class MarkAll(val entries: List<ChecklistEntry>, val blank: Int, val carried: Int) {
        val count: Int get() = blank + carried
    }

    /**
     * Puts the normal answer on every unflagged item that has one: blank items, and
     * items whose comment still stands from an earlier visit and wasn't kept this
     * visit. The replaced comment is saved so [unmarkAll] can put it back.
     */
    fun markAllNormal(entries: List<ChecklistEntry>, unit: UpsUnit?, earlier: Earlier): MarkAll {
        var filled = 0; var carried = 0
        val byItem = entries.associateBy { it.itemId }
        val earlier1 = if (entries.any { it.carriedComment.isNotBlank() }) Earlier() else earlier
        val out = itemsFor(unit).map { item ->
            var e = byItem[item.id] ?: ChecklistEntry(item.id)
            val normal = normalAnswer(item, unit)
            if (e.flagged || normal.isBlank()) return@map e
            when {
                e.comment.isBlank() -> {
                    filled++; e = e.copy(comment = normal, beforeNormal = e.comment)
                }
                e.comment != normal && e.keptComment != e.comment && stillCarried(e, earlier1) -> {
                    carried++; e = e.copy(comment = normal, beforeNormal = e.comment)
                }
            }
            e
        }
        return MarkAll(out, filled, carried)
    }

    /**
     * Undo [markAllNormal]: any item it rewrote that still holds the normal answer gets
     * its earlier comment back, and every saved comment is cleared. Returns the restored
     * checklist and how many were put back.
     */
    fun unmarkAll(entries: List<ChecklistEntry>, unit: UpsUnit? = null): Pair<List<ChecklistEntry>, Int> {
        var restored = 0
        val out = entries.map { e ->
            val before = e.beforeNormal ?: return@map e
            val item = itemsFor(unit).firstOrNull { it.id == e.itemId }
            // Honor the tech's own edit if they changed the line afterward.
            if (item == null || e.flagged || e.comment != normalAnswer(item, unit)) return@map e.copy(beforeNormal = null)
            restored++
            e.copy(comment = before, beforeNormal = null)
        }
        return out to restored
    }
}
