package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.visit.BatteryMonitor
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds the token → value map for filling a report.
 *
 * Token namespaces (values come straight from the [Visit]):
 *   report.*   – title / naming
 *   visit.*    – visit-level fields
 *   site.*, unit.*, battery.*, contact1/2.* – job-site record
 *   flags.*    – header flags
 *   notes.*    – service-notes sections
 *   p.*        – per-layout serviced-parameter values (see [ParameterLayouts])
 *
 * Tokens without a source resolve to "".
 */
object ReportTokens {

    /**
     * Locale.US keeps the AM/PM marker in English on any device.
     */
    private val reportDate: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MM/dd/yy h:mm a", Locale.US)

    fun from(visit: Visit): Map<String, String> {
        val u = visit.unit
        val s = visit.site
        // Missing contacts give blank tokens. Contacts after the second are not printed.
        val c1 = s.contacts.getOrNull(0)
        val c2 = s.contacts.getOrNull(1)

        val m = mutableMapOf<String, String>()

        // --- report ---
        m["report.customer_title"] =
            if (u.nickname.isBlank()) s.customerName else "${s.customerName} (${u.nickname})"
        m["visit.datetime"] = formatDate(visit.startedAt)
        m["report.name"] = VisitJson.reportBaseName(visit)

        // --- site ---
        m["site.address"] = s.address
        // For example, "Springfield", "IL" and "62701" give "Springfield, IL  62701", with two
        // spaces before the zip. With city and state both blank, the result keeps those leading
        // spaces.
        m["site.city_state_zip"] =
            listOf(s.city, s.state).filter { it.isNotBlank() }.joinToString(", ") +
                if (s.zip.isNotBlank()) "  ${s.zip}" else ""
        // no second address line → always blank
        m["site.address2"] = ""

        // --- unit ---
        m["unit.make"] = u.make
        m["unit.series"] = u.series
        m["unit.model"] = u.model
        m["unit.serial"] = u.serialNumber
        m["unit.kva"] = u.kva.num()
        m["unit.kw"] = u.kw.num()
        // Any phase count other than 1 or 3 prints blank.
        m["unit.phase"] = when (u.phases) {
            1 -> "Single"
            3 -> "Three"
            else -> ""
        }
        m["unit.input_voltage"] = u.inputVoltage
        m["unit.output_voltage"] = u.outputVoltage
        // Configuration text led by the unit's phase unless it already names one.
        m["unit.configuration"] = configurationWithPhase(u)
        m["unit.location"] = u.locationInSite
        m["unit.manufactured"] = u.manufacturedOn
        m["unit.installed"] = u.installedOn
        m["unit.runtime"] = RuntimeEstimator.printed(visit.estimatedRuntime)
        // For example, make "X" with a blank series and 10.0 kVA gives "X 10kVA".
        m["unit.id_other"] = listOf(
            u.make, u.series, u.kva?.let { "${it.num()}kVA" } ?: ""
        ).filter { it.isNotBlank() }.joinToString(" ")
        // Assembled from the quantity + size fields, e.g. "(2) 16x25x1".
        m["unit.air_filters"] = airFilters(u)
        m["unit.notes"] = u.notes

        // --- battery ---
        m["battery.model"] = listOf(u.battery.make, u.battery.model)
            .filter { it.isNotBlank() }.joinToString(" ")
        m["battery.date"] = u.battery.dateCode
        m["battery.installed"] = u.battery.installedOn
        m["battery.total_qty"] =
            if (u.battery.totalQuantity > 0) "${u.battery.totalQuantity}" else ""
        m["battery.location"] = u.battery.location

        // --- contacts ---
        m["contact1.name"] = c1?.name.orEmpty()
        m["contact1.phone"] = c1?.phone.orEmpty()
        m["contact1.cell"] = c1?.cell.orEmpty()
        m["contact1.email"] = c1?.email.orEmpty()
        m["contact2.name"] = c2?.name.orEmpty()
        m["contact2.phone"] = c2?.phone.orEmpty()
        m["contact2.cell"] = c2?.cell.orEmpty()

        // --- visit ---
        m["visit.engineer1"] = visit.engineers.getOrNull(0).orEmpty()
        m["visit.engineer2"] = visit.engineers.getOrNull(1).orEmpty()
        m["visit.engineer3"] = visit.engineers.getOrNull(2).orEmpty()
        m["visit.manager"] = visit.manager
        m["visit.contract"] = visit.contractNumber
        m["visit.job_summary"] = visit.jobSummary
        m["visit.previous_action"] = visit.previousActionRequired
        m["visit.memo"] = visit.memo
        m["visit.decibel"] = visit.decibelLevel
        m["visit.recommendations"] = visit.customerRecommendations
        m["visit.action_required"] = visit.actionRequired

        // --- network (unit.generex_* / unit.rmti_*; blank when not captured) ---
        for (k in listOf("generex_sn", "generex_ip", "generex_gateway",
            "generex_subnet", "rmti_mac", "rmti_ip", "rmti_gateway", "rmti_subnet")) {
            m["unit.$k"] = u.network[k].orEmpty()
        }

        // --- header flags (blank when unanswered) ---
        for (f in listOf("one_line", "bypass", "stickers", "breakers",
            "batt_monitor", "batt_conn")) {
            m["flags.$f"] = visit.headerFlags[f].orEmpty()
        }
        // The battery-monitor flag is replaced by its printed form.
        m["flags.batt_monitor"] = BatteryMonitor.printed(visit.headerFlags)

        // --- free-form service-notes sections ---
        m["notes.inspection"] = visit.serviceNotes.inspection
        m["notes.measurements"] = visit.serviceNotes.measurements
        m["notes.batteries"] = visit.serviceNotes.batteries
        m["notes.outlook"] = visit.serviceNotes.outlook
        m["notes.checklist"] = visit.serviceNotes.checklist
        m["notes.events"] = visit.serviceNotes.events

        // --- per-layout serviced parameters (named p.<field>) + resolved title ---
        m["p.layout_title"] = ParameterLayouts.title(u.parameterLayout)
        // Parameters are written last, so a parameter keyed "layout_title" replaces the resolved
        // title.
        for ((k, v) in visit.parameters) m["p.$k"] = v

        return m
    }

    fun formatDate(iso: String): String = try {
        // Expects an ISO local date-time such as yyyy-MM-ddTHH:mm. Text that fails to parse,
        // including blank text or text with a zone offset, is returned unchanged.
        LocalDateTime.parse(iso).format(reportDate)
    } catch (_: Throwable) {
        iso
    }

    /**
     * Counted air-filter summary for the report header:
     * "(<quantity>) <size>" when a quantity is set, just the size when not,
     * "" when no size is set.
     */
    fun airFilters(u: UpsUnit): String = when {
        u.airFilterSize.isBlank() -> ""
        u.airFilterQuantity <= 0 -> u.airFilterSize
        else -> "(${u.airFilterQuantity}) ${u.airFilterSize}"
    }

    // "single"/"three" or a bare "1"/"3" followed by "phase"/"ph", or "1"/"3"
    // before a phase symbol. Not preceded by a letter or digit, so a stray digit
    // inside a longer number never reads as a phase count.
    private val PHASE_NAMED = Regex(
        """(?<![a-z0-9])(1|3|single|three)[ -]?(?:phase|ph)(?![a-z])|(?<![a-z0-9])([13])\s?[Øø]""",
        RegexOption.IGNORE_CASE
    )

    /** 1 when [text] names a single phase, 3 for three phase, 0 when it doesn't name one. */
    fun phaseNamed(text: String): Int {
        val m = PHASE_NAMED.find(text) ?: return 0
        // Exactly one alternative of PHASE_NAMED matches, so one of the two groups is always set.
        // Case is ignored when matching, so the word is lowercased before comparing.
        val word = (m.groups[1] ?: m.groups[2])!!.value.lowercase()
        return if (word == "1" || word == "single") 1 else 3
    }

    /**
     * The printed configuration line: the unit's phase ("Three phase"/"Single
     * phase") leads the configuration text. With an unknown phase the
     * configuration prints as-is.
     */
    fun configurationWithPhase(u: UpsUnit): String {
        val configuration = u.configuration.trim()
        val label = when (u.phases) {
            1 -> "Single phase"
            3 -> "Three phase"
            else -> return u.configuration
        }
        return when {
            configuration.isEmpty() -> label
            // The field already names a phase, so it prints verbatim.
            phaseNamed(configuration) != 0 -> u.configuration
            else -> "$label, $configuration"
        }
    }

    private fun Double?.num(): String = when {
        this == null -> ""
        // Whole numbers print without a decimal, e.g. 100.0 gives "100". Others print one decimal
        // place, e.g. 12.34 gives "12.3".
        this == kotlin.math.floor(this) -> this.toLong().toString()
        else -> String.format(Locale.US, "%.1f", this)
    }
}
