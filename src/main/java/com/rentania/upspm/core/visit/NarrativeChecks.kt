package com.rentania.upspm.core.visit

import com.rentania.upspm.core.thermal.ThermalCaption
import kotlin.math.floor

/**
 * Reads checklist comments and turns them into the findings sentences of a
 * visit report.
 *
 * [answer] classifies a comment, [inspection] writes the thermal readings,
 * [handListed] lists the findings one sentence each, and [paragraph] joins
 * them into the findings paragraph.
 */
object NarrativeChecks {

    enum class Answer { GOOD, INACCESSIBLE, NONE, OTHER }

    private val GOOD = Regex(
        "^((?:in )?good condition|acceptable|satisfactory|good|yes|ok|okay|fine|normal|" +
            "pass|passed|working|like new|new|no issues?|no issues found|no problems?( found)?|" +
            "none found|synchronized|synced|in sync|balanced|clean|inspected|no hot spots|" +
            "transferred ok|simulated ok|online|successful|tight|secure|updated|done|checked|" +
            "functional|functioning)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val NO_PROBLEM = Regex(
        "^(no (?:issues?|problems?)(?: found)?|no signs present|no signs?|none found|" +
            "not present|none|no|n)\\b(?!\\s*(,|-)?\\s*(see|but|except))",
        RegexOption.IGNORE_CASE,
    )

    private val SKIP = Regex(
        "^(n/?a|na|not tested|not done|not performed|not checked|not needed|not necessary|" +
            "not required|unknown|none|no outage|not bypassed|not transferred|not restarted|" +
            "not monitored|not applicable|-+)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val INACCESSIBLE = Regex("^(inaccessible|not accessible|no access)\\b", RegexOption.IGNORE_CASE)

    private val PLAIN_GOOD = Regex("^(good|ok|okay|fine|normal|clean)\\b", RegexOption.IGNORE_CASE)

    /** Items asked as "is there a problem?", where "no" is the good answer. */
    private val NO_GOOD_ITEMS = setOf("terminal_corrosion", "ground_fault", "batt_condition")

    const val NOTHING_ELSE = "There were no other items requiring attention."
    const val NOTHING_LISTED = "There were no items requiring attention."
    const val AIR_FILTERS = "air_filters"

    /** Filler words stripped from the start of what follows a good statement. */
    private val FILLER_REMARK = Regex(
        "^(?:(?:found|noted|present|seen|signs?|of|detected|observed|visible|ok|okay|good|fine|" +
            "all|at this time|today|checked|verified)\\b[\\s,.;:()-]*)+",
        RegexOption.IGNORE_CASE,
    )

    private val WORKING = linkedMapOf(
        "displays" to "the display",
        "fans" to "the cooling fans",
        "power_supplies" to "the power supplies",
        "rectifier" to "the rectifier",
        "remote_alarms" to "remote communication",
    )
    private val CONDITION = linkedMapOf(
        "dc_capacitors" to "the DC capacitors",
        "ac_capacitors" to "the AC capacitors",
        "transistors" to "the transistors and snubber boards",
        "harmonic_filter" to "the harmonic filter",
        "cables" to "the cables",
        "hc_connections" to "the power connections",
    )
    private val NAMES = WORKING + CONDITION + mapOf("covers" to "the interior components")

    /** Words in a text that name each part, by item id. */
    private val PART_WORDS = mapOf(
        "displays" to "",
        "fans" to "\\bfans?\\b",
        "power_supplies" to "power suppl",
        "rectifier" to "rectifier",
        "remote_alarms" to "remote|snmp|network card|web card|communication",
        "dc_capacitors" to "\\bdc\\b[^.]{0,20}capacitor|(?<!\\bac )capacitor",
        "ac_capacitors" to "\\bac\\b[^.]{0,20}capacitor",
        "transistors" to "transistor|snubber|\\bigbts?\\b|\\bscrs?\\b",
        "harmonic_filter" to "harmonic",
        "cables" to "(?<!ethernet |network |communication |data |usb |serial )\\bcables?\\b",
        "hc_connections" to "(?<!battery )\\bconnections?\\b|\\blugs?\\b",
    ).mapValues { Regex(it.value, RegexOption.IGNORE_CASE) }

    private val FAULT = Regex(
        "\\b(?:fail\\w*|noisy|noise|loud|bad|broken|damaged?|crack\\w*|leak\\w*|swell\\w*|" +
            "bulg\\w*|alarms?|fault\\w*|errors?|worn|burn\\w*|not working|inoperable|missing|" +
            "dead|weak|corrosion|corroded|overheat\\w*|tripped|wear|aging|aged|" +
            "deteriorat\\w*|rust\\w*)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val NEGATED = Regex("^(?:no|none|not|without)\\b", RegexOption.IGNORE_CASE)
    private val NOT_ACTIVE = Regex(
        "\\b(?:nothing|not|no longer) active\\b|\\bno action\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Items whose comment is a plain fact and never notable. */
    private val FACT_ITEMS = setOf("batt_date", "ripple")
    private val CONCERNS = setOf("concerns", "pdu_concerns")
    private val ENVIRONMENT = setOf("environment", "pdu_environment")
    private val THERMAL_ITEMS = setOf("thermal_scan", "pdu_thermal")

    private val GOOD_CONDITION = Regex(
        "^(?:(?:in )?good condition|acceptable|satisfactory|fine|normal|clean)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val NO_SIGNS = Regex(
        "^no\\s+(?:signs?|evidence|visible|issues?|problems?|leak\\w*|swell\\w*|bulg\\w*|" +
            "damage|corrosion|hot spots?)\\b(?![^.;]*\\b(?:but|except|see)\\b)",
        RegexOption.IGNORE_CASE,
    )
    private val NO_CONCERN = Regex("^(none|no|n/a|na|nothing)\\b", RegexOption.IGNORE_CASE)
    private val SHORT = mapOf(
        "concerns" to "Client concerns",
        "breakers_labeled" to "Breakers labeled",
        "environment" to "Environment",
        "system_status" to "System status",
        "record_parameters" to "Operating parameters recorded",
        "event_logs" to "Event history logs",
        "static_switch" to "Static switch transfer to bypass",
        "hc_connections" to "High-current power and battery connections",
        "thermal_scan" to "Thermal scan",
        "dc_capacitors" to "DC capacitors",
        "transistors" to "Rectifier and inverter transistors",
        "transfer" to "Transfer and re-transfer",
        "sync" to "Inverter and bypass synchronization",
        "rectifier" to "Rectifier and charger",
        "harmonic_filter" to "Harmonic filter",
        "batt_connections" to "Battery connections",
        "batt_condition" to "Battery leaking, swelling or venting",
        "batt_date" to "Battery date",
        "batt_test" to "Battery test",
        "power_check" to "Power check",
        "remote_alarms" to "Remote alarms and communication",
        "other_tests" to "Other tests",
        "one_line" to "One-line diagram and bypass procedures posted",
        "displays" to "Displays",
        "calibration" to "Calibration",
        "covers" to "Interior components",
        "cables" to "Cables and plugs",
        "ac_capacitors" to "AC capacitors",
        "cleaning" to "Internal cleaning",
        "self_tests" to "Self-tests",
        "power_supplies" to "Power supplies",
        "balanced_input" to "Input current balance",
        "fans" to "Fans",
        "terminal_corrosion" to "Battery terminal corrosion",
        "ground_fault" to "Battery ground fault",
        "rack" to "Battery rack or cabinet",
        "ripple" to "Charger ripple current",
        "params_normal" to "System parameters normal",
        "sticker" to "Service record sticker",
        "pdu_concerns" to "Client concerns",
        "pdu_environment" to "Environment",
        "pdu_status" to "System status",
        "pdu_display" to "Display and alarms",
        "pdu_record" to "Operating parameters recorded",
        "pdu_connections" to "Breakers and connections",
        "pdu_thermal" to "Thermal scan",
        "pdu_transformer" to "Transformer",
        "pdu_neutral_ground" to "Neutral and ground current",
        "pdu_balance" to "Panel load balance",
        "pdu_breaker_load" to "Breakers under 80% load",
        "pdu_labels" to "Labels, panel schedules and EPO",
        "pdu_cleaning" to "Cleaning",
        "pdu_params_normal" to "System parameters normal",
        "pdu_other" to "Other tests",
        "pdu_sticker" to "Service record sticker",
    )

    /**
     * How a checklist comment reads. Anything not recognised as good, skipped
     * or inaccessible is [Answer.OTHER].
     */
    fun answer(id: String, comment: String): Answer {
        val c = comment.trim().trimEnd(*charArrayOf()).trim()
        if (c.isBlank()) return Answer.NONE
        if (INACCESSIBLE.containsMatchIn(c)) return Answer.INACCESSIBLE
        if (id in NO_GOOD_ITEMS) return when {
            NO_PROBLEM.containsMatchIn(c) || PLAIN_GOOD.containsMatchIn(c) -> Answer.GOOD
            SKIP.containsMatchIn(c) -> Answer.NONE
            else -> Answer.OTHER
        }
        if (SKIP.containsMatchIn(c)) return Answer.NONE
        if (GOOD.containsMatchIn(c)) return Answer.GOOD
        return Answer.OTHER
    }

    /** The visit's unflagged checklist entries by item id. */
    fun answers(visit: Visit, previous: Visit?): Map<String, ChecklistEntry> =
        visit.checklist.filter { !it.flagged }.associateBy { it.itemId }

    /**
     * The part of a good comment that follows the good statement, or "" if
     * there is none. Leading filler words are dropped, and a remainder with
     * no letters says nothing.
     */
    fun remark(id: String, comment: String): String {
        val c = comment.trim().trimEnd(*charArrayOf()).trim()
        if (answer(id, c) != Answer.GOOD) return ""
        val lead = (if (id in NO_GOOD_ITEMS) listOf(NO_PROBLEM, PLAIN_GOOD) else listOf(GOOD))
            .mapNotNull { it.find(c) }.maxByOrNull { it.range.last }
            ?: return ""
        val after = c.substring(lead.range.last + 1).trim().trim(*charArrayOf())
        val and = Regex("^and\\b", RegexOption.IGNORE_CASE).containsMatchIn(after)
        val rest = after
            .replace(Regex("^and\\b\\s*", RegexOption.IGNORE_CASE), "")
            .replace(FILLER_REMARK, "")
            .trim().trim(*charArrayOf()).trim()
        if (rest.isBlank()) return ""
        if (rest.none { it.isLetter() }) return "" // no words, nothing worth repeating
        // When the remark continues the good statement with "and", keep the statement.
        val kept = if (and) "${lead.value.trim()} and $rest" else rest
        return if (kept.isNotEmpty() &&
            (kept.length <= 1 || !kept[1].isUpperCase())
        ) kept[0].lowercase() + kept.substring(1) else kept
    }

    /** `text` plus the remark in parentheses, or `text` alone when there is no remark. */
    private fun withRemark(text: String, id: String, comment: String): String {
        val it = remark(id, comment)
        return if (it.isBlank()) text else "$text ($it)"
    }

    private fun isAre(name: String) = if (name.endsWith("")) "are" else ""

    /**
     * Appends a remark of several words as a clause after a semicolon, and a
     * single-word remark in parentheses.
     */
    private fun withNote(text: String, remark: String): String {
        return if (remark.contains(' ')) "$text; $remark." else "$text ($remark)."
    }

    private fun and(items: List<String>): String = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
    }

    private fun cap(s: String) = s.replaceFirstChar { it.uppercase() }

    /**
     * Whether the comment states a fault: a fault word that is not negated
     * and not marked inactive. For "is there a problem?" items any answer
     * other than good, skipped or inaccessible counts.
     */
    internal fun faulty(id: String, comment: String): Boolean {
        val c = comment.trim().trimEnd(*charArrayOf()).trim()
        val a = answer(id, c)
        if (NOT_ACTIVE.containsMatchIn(c)) return false
        if (id in NO_GOOD_ITEMS) return a == Answer.OTHER
        if (a == Answer.GOOD) {
            val r = remark(id, c)
            return r.isNotBlank() && FAULT.containsMatchIn(r) && !NEGATED.containsMatchIn(r)
        }
        if (a == Answer.OTHER && FAULT.containsMatchIn(c) && !NEGATED.containsMatchIn(c)) return true
        return false
    }

    /** Names of the parts mentioned in `named`, skipping the item ids in `except`. */
    fun namedParts(named: String, except: Set<String> = emptySet()): List<String> =
        PART_WORDS.filter { (id, re) -> id !in except && re.containsMatchIn(named) }
            .keys.map { NAMES.getValue(it) }

    /** Ids of the unflagged items whose comment reads as good. */
    fun answeredGood(visit: Visit, previous: Visit?): Set<String> =
        answers(visit, previous).values.filter { answer(it.itemId, it.comment) == Answer.GOOD }
            .map { it.itemId }.toSet()

    /**
     * Condition readings for the report, one sentence each:
     * - thermal scan: when its answer is good and an infrared photo was taken.
     * - infrared photos with a temperature: the single reading with what it
     *   shows, or the lowest and highest readings.
     */
    fun inspection(visit: Visit, previous: Visit?): List<String> {
        val out = mutableListOf<String>()
        answers(visit, previous)["thermal_scan"]?.let { entry ->
            if (answer("thermal_scan", entry.comment) == Answer.GOOD) {
                if (visit.photos.any { it.kind == PhotoKind.INFRARED }) {
                    out += "A thermal scan found no hot spots."
                }
            }
        }
        val ir = visit.photos.filter { it.kind == PhotoKind.INFRARED && it.temperatureC != null }
        when (ir.size) {
            0 -> {}
            1 -> {
                val p = ir[0]
                val of = if (p.caption.isBlank()) "" else " of the ${p.caption.trim().trimEnd(*charArrayOf()).replaceFirstChar { it.lowercase() }}"
                out += "The infrared image$of read ${fmt(p.temperatureC!!)}"
            }
            else -> {
                val temps = ir.map { it.temperatureC!! }
                out += "The infrared images read ${fmt(temps.min())}${fmt(temps.max())}"
            }
        }
        // Sentence built from the photo captions, if there is one.
        ThermalCaption.notesSentence(visit.photos)?.let { out += it }
        return out
    }

    private fun itemOf(visit: Visit, id: String) =
        Checklist.itemsFor(visit.unit).firstOrNull { it.id == id } ?: Checklist.byId[id]

    /**
     * Whether the entry's comment was written by hand: it has a comment and
     * no normal answer was applied, and either the kept comment is the
     * comment or it was not carried over from the previous visit.
     */
    fun byHand(e: ChecklistEntry, previous: Visit?): Boolean {
        if (e.comment.isBlank() || e.beforeNormal != null) return false
        // A comment kept as it was typed counts as written by hand.
        if (e.keptComment.isNotBlank() && e.keptComment == e.comment) return true
        return !Checklist.stillCarried(e, previous?.checklist?.associate { it.itemId to it.comment } ?: emptyMap())
    }

    /**
     * Whether a comment says something worth listing. Fact items, the normal
     * answer, "no concerns", positive environment answers, negated findings,
     * skipped items and good answers without a remark are not notable.
     */
    fun notable(visit: Visit, id: String, comment: String): Boolean {
        val c = comment.trim().trimEnd(*charArrayOf()).trim()
        if (c.isBlank() || id in FACT_ITEMS) return false
        val item = itemOf(visit, id)
        // A comment that just repeats the item's normal answer.
        if (item != null && c.equals(Checklist.normalAnswer(item, visit.unit).trim().trimEnd(*charArrayOf()), true)) return false
        if (id in CONCERNS) return !NO_CONCERN.containsMatchIn(c)
        if (id in ENVIRONMENT) return item != null && !Checklist.positive(item, c, visit.unit)
        if (id in NO_GOOD_ITEMS && GOOD_CONDITION.containsMatchIn(c) && !FAULT.containsMatchIn(c)) return false
        if (NO_SIGNS.containsMatchIn(c)) return false
        return when (answer(id, c)) {
            Answer.NONE -> false
            Answer.GOOD -> remark(id, c).isNotBlank()
            Answer.OTHER, Answer.INACCESSIBLE -> true
        }
    }

    /** One listed finding: its item, its sentence and whether it is a problem. */
    data class Listed(val itemId: String, val text: String, val problem: Boolean) {
        val item: String get() = text.trimEnd(*charArrayOf())
    }

    /**
     * The findings to list, one sentence each as `name: comment.`: flagged
     * entries, and hand-written ones that are notable.
     */
    fun handListed(visit: Visit, previous: Visit?, except: Set<String> = emptySet()): List<Listed> {
        val scanned = visit.photos.any { it.kind == PhotoKind.INFRARED }
        val own = Checklist.itemsFor(visit.unit).map { it.id }.toSet()
        return visit.checklist.mapNotNull { e ->
            // Only items of this unit's own checklist, leaving out air filters,
            // notes topics and the ids in `except`.
            if (e.itemId == AIR_FILTERS || e.itemId in NotesTopics.ITEMS || e.itemId !in own || e.itemId in except) return@mapNotNull null
            // Thermal items only when an infrared photo was taken.
            if (!scanned && e.itemId in THERMAL_ITEMS) return@mapNotNull null
            // Flagged entries always; hand-written ones only when notable.
            if (!e.flagged && !(byHand(e, previous) && notable(visit, e.itemId, e.comment))) return@mapNotNull null
            val c = e.comment.trim().trimEnd(*charArrayOf()).trim()
            val said = c.ifBlank { "needs attention" }
                .let { if (it.isNotEmpty() && (it.length <= 1 || !it[1].isUpperCase())) it[0].lowercase() + it.substring(1) else it }
            val item = itemOf(visit, e.itemId)
            // A problem when flagged, faulty or inaccessible, or when a
            // non-concern answer is not positive for the item, is not read
            // as good or skipped, and reports no work done.
            val problem = e.flagged || faulty(e.itemId, c) ||
                answer(e.itemId, c) == Answer.INACCESSIBLE ||
                (e.itemId !in CONCERNS && item != null && !Checklist.positive(item, c, visit.unit) &&
                    answer(e.itemId, c) == Answer.OTHER && !WORK.containsMatchIn(c))
            Listed(e.itemId, "${SHORT[e.itemId] ?: itemOf(visit, e.itemId)?.text?.trimEnd(*charArrayOf()) ?: e.itemId}: $said.", problem)
        }
    }

    /**
     * The findings paragraph, in order: the found note, the listed findings,
     * the closing line, then what was not tested.
     */
    fun paragraph(found: String?, listed: List<Listed>, notTested: String): String {
        val findings = buildList {
            found?.trim()?.trimEnd(*charArrayOf())?.takeIf { it.isNotBlank() }?.let { add("$it.") }
            addAll(listed.map { it.text })
        }
        val testing = notTested.trim().trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }
        return buildList {
            addAll(if (findings.isEmpty()) listOf(NOTHING_LISTED) else findings + NOTHING_ELSE)
            testing?.let { add("Not tested this visit: $it.") }
        }.joinToString(" ")
    }

    // Comments that report work done on the item.
    private val WORK = Regex(
        "^(torqued|tightened|cleaned|vacuumed|replaced|changed|calibrated|adjusted|" +
            "re-?calibrated|done|yes)\\b",
        RegexOption.IGNORE_CASE,
    )
    val WORK_ITEMS = setOf("hc_connections", "batt_connections", "cleaning", "calibration", "pdu_connections", "pdu_cleaning")

    private fun fmt(d: Double) = if (d == floor(d)) d.toLong().toString() else d.toString()
}
