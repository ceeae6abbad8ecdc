/*
 * Builds a complete canned data set for the demo build and stores it through VisitRepository.
 * Sites, units, reference readings and photo lists are fixed object properties, while visits, work
 * orders and their dates come from functions that read LocalDate.now(), so each call dates the
 * records relative to the current day. world() assembles every visit: a base Visit is built,
 * passed through written() for a runtime estimate and narrative, then given report paths by
 * filedPast() or finished(). install() saves units, then visits, then copies photo assets and
 * records sync state, and remove() deletes whatever carries a demo prefix in its id or unit id.
 */
package com.rentania.upspm.data

import android.content.Context
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.core.ibex.IbexDataset
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.report.HoursChecklist
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.CompanyProfile
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Priority
import com.rentania.upspm.core.visit.RepairPart
import com.rentania.upspm.core.visit.ReportMove
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Signature
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.ui.Brand
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/**
 * The demo world: every canned record the demo build shows, built relative to
 * "now" so the dates stay plausible whenever the demo is installed.
 *
 * All ids carry [PREFIX] or [DOC_PREFIX] so the demo can be recognised and removed.
 */
object DemoWorld {

    /** Shared prefix for demo ids. */
    const val PREFIX = "demo-"

    /** Shared prefix for imported demo job ids. */
    const val DOC_PREFIX = "imp-demo-"

    const val CHECKED_THROUGH = 262

    /**
     * Root of the filed report folders. filedPast(), recentFiles() and repairJob() prepend it to a
     * job folder name, and finished() strips it again to build the matching App Temp path.
     */
    private const val SERVICE_REPORTS = "/Technicians/Service Reports/"
    /**
     * Root of the staging folder, which mirrors the Service Reports folder names one level down,
     * so a report can be shown as written here first and moved later.
     */
    private const val APP_TEMP = "/Technicians/App Temp/"

    // ── Sites ───────────────────────────────────────────────────────────────

    /** The customer the demo revolves around. */
    val site: Site = Site(
        customerName = "Northgate Data Center",
        address = "1200 Sample Park Dr",
        city = "Lehi",
        state = "UT",
        zip = "84043",
        contacts = listOf(
            Contact("Dana Whitfield", phone = "(555) 014-0080", email = "dana@northgatedc.example"),
            Contact("Facilities desk", phone = "(555) 014-0081")
        )
    )

    /**
     * Reached only through riverbendUnit's visits and work order, and through units(); it never
     * appears as a public property.
     */
    private val riverbend: Site = Site(
        customerName = "Riverbend Medical Center",
        address = "450 Sample Medical Way",
        city = "Ogden",
        state = "UT",
        zip = "84401",
        contacts = listOf(Contact("Facilities office", phone = "(555) 014-0200"))
    )

    /**
     * Used by the Summit unit's past PMs, its late work order and units().
     */
    private val summit: Site = Site(
        customerName = "Summit Ridge Courthouse",
        address = "75 Sample Ridge Rd",
        city = "Coalville",
        state = "UT",
        zip = "84017",
        contacts = listOf(Contact("Building IT", phone = "(555) 014-0300"))
    )

    /** The tech's own company. */
    fun company(): CompanyProfile = CompanyProfile(Brand.demoCompanyName)

    /** What the demo writes Word files with: the app's own template, or the bundled demo one. */
    fun wordReport(): ReportGenerator =
        if (Brand.demoUsesOwnTemplate) ReportGenerator.default(Brand.demoCompanyName)
        else ReportGenerator.demo()

    // ── The units ───────────────────────────────────────────────────────────

    /** A Toshiba G9000 with two strings of forty EnerSys batteries. */
    val unit: UpsUnit = newG9000Unit(UNIT_ID, "NG-UPS-1", "G9K-2019-4471", "Electrical room B, 1st floor")

    /**
     * The ids are const, so they are inlined at compile time, and `unit` above can use UNIT_ID
     * even though it is declared later in the object.
     */
    private const val UNIT_ID = "demo-unit-1"
    /**
     * Unit id checked by hasVirtualTester(), so only visits on this unit show the virtual tester
     * as connected.
     */
    private const val UNIT_2 = "demo-unit-2"
    private const val UNIT_3 = "demo-unit-3"

    /**
     * Every demo UPS shares this G9000 spec and differs only in id, nickname, serial and location.
     * The battery has 2 strings of 40 jars and one reference impedance per string, which
     * stringsFor() and healthyStrings() read by string index.
     */
    private fun newG9000Unit(id: String, nickname: String, serial: String, location: String) = UpsUnit(
        id = id,
        nickname = nickname,
        make = "Toshiba",
        model = "G9000",
        series = "TYPE T90S3S16KS6XSN2",
        serialNumber = serial,
        kva = 160.0,
        kw = 144.0,
        inputVoltage = "480",
        outputVoltage = "480",
        configuration = "3PH 480V IN/OUT / 192A / 0.99PF",
        installedOn = "11/2019",
        locationInSite = location,
        battery = BatterySystem(
            make = "EnerSys",
            model = "DataSafe 12HX505-FR",
            strings = 2,
            jarsPerString = 40,
            dateCode = "05/2022",
            installedOn = "2022",
            referenceImpedanceMilliOhm = listOf(2.8, 2.8),
            ampHours = 120.0
        ),
        airFilterSize = "24x30x1",
        notes = "2 strings of 40 batts each",
        parameterLayout = "toshiba-g9000"
    )

    // ── Reference data ──────────────────────────────────────────────────────

    /** The unit's screen readings on an ordinary inspection day. */
    private val parameters = mapOf(
        "load_on_inv" to "ON",
        "bat_op" to "OFF",
        "load_on_byp" to "OFF",
        "overload" to "OFF",
        "lcd_fault" to "OFF",
        "ups_fault" to "OFF",
        "bypass_volts" to "486V",
        "bypass_hz" to "60.0 Hz",
        "bypass_ab" to "487V",
        "bypass_ab_hz" to "60.0 Hz",
        "dc_pc" to "375V",
        "dc_cn" to "375V",
        "remote_local" to "Both",
        "event" to "Input and bypass voltage out-of-range events on 04/16/26 and 04/30/26; no battery events.",
        "input_volts" to "487V",
        "input_hz" to "60.0 Hz",
        "bypass_bc" to "485V",
        "output_ab" to "481V",
        "output_ab_hz" to "60.0Hz",
        "time_updated" to "Updated",
        "battery_volts" to "540V",
        "battery_amps" to "0 Amps",
        "bypass_ca" to "487V",
        "output_bc" to "481V",
        "date_correct" to "Correct",
        "output_volts" to "480V",
        "output_amps" to "11 Amps",
        "input_ab" to "487V",
        "input_ab_hz" to "60.0 Hz",
        "output_ca" to "479V",
        "input_bc" to "485V",
        "output_kw" to "10kW",
        "output_load_percent" to "18%",
        "pf" to "1.00",
        "input_ca" to "487V",
        "current_a" to "11A",
        "current_a_percent" to "16%",
        "pf_lead_lag" to "Lead",
        "battery_volts2" to "540V",
        "battery_amps2" to "0 Amps",
        "current_b" to "11A",
        "current_b_percent" to "16%",
        "battery_remain" to "100%",
        "current_c" to "12A",
        "current_c_percent" to "17%",
        "batt_op_times" to "25 times",
        "batt_op_hms" to "0h 11m 09s"
    )

    /**
     * Only the three keys that never change between visits. current() stores just these, so
     * today's visit starts with most readings still open for withTodayReadings() to fill.
     */
    private val todayParameters = mapOf(
        "remote_local" to "Both",
        "time_updated" to "Updated",
        "date_correct" to "Correct"
    )

    /** Today's readings: the reference readings with the values that moved since. */
    val todayReadings: Map<String, String> = parameters + mapOf(
        "bypass_volts" to "484V",
        "bypass_ab" to "484V",
        "bypass_bc" to "483V",
        "bypass_ca" to "485V",
        "input_volts" to "485V",
        "input_ab" to "485V",
        "input_bc" to "483V",
        "input_ca" to "486V",
        "output_volts" to "480V",
        "output_ab" to "480V",
        "output_bc" to "480V",
        "output_ca" to "479V",
        "output_amps" to "41 Amps",
        "current_a" to "40A",
        "current_b" to "42A",
        "current_c" to "41A",
        "current_a_percent" to "21%",
        "current_b_percent" to "22%",
        "current_c_percent" to "21%",
        "output_kw" to "33kW",
        "output_load_percent" to "23%",
        "pf" to "0.99",
        "battery_volts" to "541V",
        "battery_volts2" to "541V",
        "dc_pc" to "376V",
        "dc_cn" to "376V",
        "event" to "Normal activity",
        "batt_op_times" to "18 times",
        "batt_op_hms" to "0h 7m 40s"
    )

    /** The display captures: asset, caption and the time each was taken. */
    private val displayPhotos = listOf(
        Triple("display-main.png", "Main screen", "13:18"),
        Triple("display-input.png", "Bypass, input and battery", "13:19"),
        Triple("display-output.png", "DC and output", "13:20"),
        Triple("display-battery-log.png", "Battery log", "13:21"),
        Triple("display-events-1.png", "Event log 1 of 5", "13:22"),
        Triple("display-events-2.png", "Event log 2 of 5", "13:22")
    )

    /** Photos for the report gallery. */
    private val reportPhotos = listOf(
        ReportPhoto("dp-unit", "demo-unit.png", PhotoKind.UPS_UNIT, "UPS Unit", "13:10"),
        ReportPhoto("dp-cabinet", "demo-cabinet.png", PhotoKind.BATTERY_CABINET, "Battery cabinet, doors open", "13:40"),
        ReportPhoto(
            "dp-thermal", "demo-thermal.png", PhotoKind.INFRARED,
            "Battery cabinet, String B", "13:45", tempC = 29.6
        )
    )

    /** One gallery photo: its asset, its kind, and the time of day it was taken. */
    private class ReportPhoto(
        val id: String,
        val asset: String,
        val kind: PhotoKind,
        val caption: String,
        val at: String,
        val tempC: Double? = null
    )

    /** Every item found fine: the normal job. */
    private val checklist: List<ChecklistEntry> = normalChecklist(unit)

    /** An older imported report for the main unit. */
    val history: Visit = Visit(
        id = "imp-demo-hist-1",
        unitId = UNIT_ID,
        jobNumber = "23098",
        contractNumber = "NG-2021-PM",
        startedAt = "${septemberDate(3)}T13:00:00",
        finishedAt = "${septemberDate(3)}T15:00:00",
        engineers = listOf("Field tech"),
        manager = "Service manager",
        site = site,
        unit = unit,
        parameters = parameters,
        checklist = checklist,
        dropboxSourcePath = "/Customers/Northgate Data Center/${septemberDate(3)} NG-UPS-1 PM.docx"
    )

    /**
     * Object properties initialize top to bottom, so this unit and summitUnit must stay above
     * moreHistory and every other property that reads them.
     */
    private val riverbendUnit: UpsUnit = newG9000Unit(UNIT_2, "Imaging UPS", "G9K-2019-4472", "Basement electrical room")

    private val summitUnit: UpsUnit = newG9000Unit(UNIT_3, "Server room UPS", "G9K-2019-4473", "Server room, 2nd floor")

    /**
     * An imported Riverbend report with no parameters of its own; it shares the main unit's normal
     * checklist entries, whose answers do not depend on which G9000 they were built from.
     */
    private val moreHistory: List<Visit> = listOf(
        Visit(
            id = "imp-demo-hist-2",
            unitId = UNIT_2,
            jobNumber = "25260",
            contractNumber = "RB-2021-PM",
            startedAt = "${septemberDate(1)}T09:00:00",
            finishedAt = "${septemberDate(1)}T11:00:00",
            engineers = listOf("Field tech"),
            manager = "Service manager",
            site = riverbend,
            unit = riverbendUnit,
            checklist = checklist,
            dropboxSourcePath = "/Customers/Riverbend Medical Center/${septemberDate(1)} Imaging UPS PM.docx"
        )
    )

    /**
     * Every checklist item for the unit, with the typed values or the usual
     * answers, then marked normal.
     */
    private fun normalChecklist(
        u: UpsUnit,
        typed: Map<String, String> = emptyMap(),
        flagged: Set<String> = emptySet()
    ): List<ChecklistEntry> =
        Checklist.markAllNormal(
            Checklist.itemsFor(u).map { item ->
                ChecklistEntry(
                    item.id,
                    typed[item.id] ?: when (item.id) {
                        "concerns" -> "None"
                        "batt_date" -> u.battery.dateCode
                        "batt_test" -> "IBEX Pro meter."
                        "environment" -> "Electrical room, temperature regulated."
                        "air_filters" -> "Replaced."
                        "thermal_scan" -> "No hot spots"
                        else -> ""
                    },
                    flagged.contains(item.id)
                )
            },
            u
        ).entries

    // ── Battery tests ───────────────────────────────────────────────────────

    private fun strings(testedAt: String, offset: Double): List<StringTest> =
        stringsFor(unit, testedAt, offset)

    /**
     * One test per string of the unit (at most four), with one weak jar on the
     * last string and a slightly raised one on the first.
     */
    fun stringsFor(u: UpsUnit, testedAt: String, offset: Double): List<StringTest> {
        // Caps the tests at four strings and pads or caps jars to 4..60, so a unit with 0 strings
        // still gets one test and one with 2 strings gets two, labelled A and B.
        val count = u.battery.strings.coerceIn(1, 4)
        val jarCount = u.battery.jarsPerString.coerceIn(4, 60)
        return List(count) { index ->
            val label = ('A' + index).toString()
            // Falls back to the first listed reference, then to 2.8 mΩ, so a unit with fewer
            // references than strings reuses the first one for the rest.
            val reference = u.battery.referenceImpedanceMilliOhm.getOrNull(index)
                ?: u.battery.referenceImpedanceMilliOhm.firstOrNull() ?: 2.8
            // Every jar on a string is scaled against a 2.8 mΩ baseline. A reference of 3.5 gives
            // scale 1.25, lifting the whole string by a quarter while keeping its shape.
            val scale = reference / 2.8
            // The weak jar sits at position 17, or two from the end on short strings. With 40 jars
            // it is 17, and with the minimum of 4 jars it is 2.
            val weakPosition = minOf(17, jarCount - 2)
            StringTest(
                label = label,
                testerBank = index + 1,
                testedAt = testedAt,
                referenceImpedanceMilliOhm = reference,
                jars = (1..jarCount).map { position ->
                    val weakness = if (index == count - 1 && position == weakPosition) {
                        (1.5 * offset + 1.7) * scale
                    } else if (index == 0 && position == 9) {
                        (1.2 * offset + 0.95) * scale
                    } else {
                        // All other jars carry no extra impedance. Jar 9 of string A is raised
                        // only when that position exists, so strings shorter than 9 jars have just
                        // the one weak jar.
                        0.0
                    }
                    // Impedance is offset + 2.55, plus 0.06 per step of position % 7 and 0.04 per
                    // string. With offset 0 and scale 1, jar 1 of A reads 2.61 mΩ, jar 9 of A
                    // reads 2.67 + 0.95 = 3.62, and jar 17 of B reads 2.77 + 1.7 = 4.47. Voltage
                    // is 13.42 plus 0.03 per step of position % 5, so jar 9 reads 13.54 V.
                    JarResult(
                        position,
                        (offset + 2.55 + position % 7 * 0.06 + index * 0.04) * scale + weakness,
                        position % 5 * 0.03 + 13.42
                    )
                }
            )
        }
    }

    /** Strings reading under their reference; jar 12 of the first string reads at [top]. */
    private fun healthyStrings(
        u: UpsUnit,
        testedAt: String,
        top: Double,
        seed: Int
    ): List<StringTest> =
        List(u.battery.strings.coerceIn(1, 4)) { index ->
            val reference = u.battery.referenceImpedanceMilliOhm.getOrNull(index) ?: 2.8
            // Unlike stringsFor(), a missing reference here falls straight to 2.8 mΩ rather than
            // to the first listed one.
            StringTest(
                label = ('A' + index).toString(),
                testerBank = index + 1,
                testedAt = testedAt,
                referenceImpedanceMilliOhm = reference,
                jars = (1..u.battery.jarsPerString.coerceIn(4, 60)).map { position ->
                    val ratio = if (index == 0 && position == 12) top
                    else (position * 7 + index * 3 + seed) % 9 * 0.012 + 0.72
                    // Each ratio lies between 0.72 and 0.816 of the reference, so every jar but
                    // the chosen one reads well under it. With seed 7, jar 1 of A gives (7 + 7) %
                    // 9 = 5, so 0.78 × 2.8 = 2.184 mΩ; jar 12 of A reads top × reference, such as
                    // 0.86 × 2.8 = 2.408.
                    JarResult(
                        position,
                        reference * ratio,
                        (position + seed) % 5 * 0.03 + 13.44
                    )
                }
            )
        }

    // ── Dates, always relative to now ───────────────────────────────────────

    /** September 4 of [yearsAgo] years back, stepped back a year if that is still ahead. */
    private fun septemberDate(yearsAgo: Long): LocalDate {
        // Setting month before day keeps the date valid, since withMonth clamps the day to
        // September's 30 before the day is set to 4, and minusYears already clamps a February 29.
        val d = LocalDate.now().minusYears(yearsAgo).withMonth(9).withDayOfMonth(4)
        // Steps back only when the September of the target year is still ahead, which can happen
        // only for yearsAgo 0 before September.
        return if (d.isAfter(LocalDate.now())) d.minusYears(1) else d
    }

    /** A dated job folder name: "MM-DD-YY rest". */
    private fun jobFolder(day: LocalDate, site: String): String =
        "%02d-%02d-%02d %s".format(Locale.US, day.monthValue, day.dayOfMonth, day.year % 100, site)

    /**
     * Dashes are dropped from the contract in the file name, so customer "Northgate Data Center",
     * unit "NG-UPS-1", job 26510 and contract NG-2021-PM give "Northgate Data Center - NG-UPS-1 -
     * 26510-NG2021PM.docx" under the dated folder.
     */
    private fun workOrderPath(folder: String, customer: String, unitName: String, job: String, contract: String) =
        "/Technicians/Work Orders/$folder/$customer - $unitName - $job-${contract.replace("-", "")}.docx"

    /**
     * LocalDate prints as ISO yyyy-MM-dd, so this yields an ISO instant string with seconds fixed
     * at 00 and a Z suffix.
     */
    private fun utc(day: LocalDate, hhmm: String) = "${day}T$hhmm:00Z"

    /**
     * Uses the same two-digit month, day and year pattern as jobFolder(), so a job's hours
     * checklist file name carries the same date as its folder.
     */
    private fun checklistName(day: LocalDate, customer: String) =
        "AC-Checklist %02d-%02d-%02d %s.xlsx".format(Locale.US, day.monthValue, day.dayOfMonth, day.year % 100, customer)

    // ── Visits ──────────────────────────────────────────────────────────────

    /**
     * Adds the runtime estimate (for a UPS) and the generated narrative, with
     * the recommendation fields filled when [recommendations] is set, and
     * marks the notes as written.
     */
    private fun written(v: Visit, previous: Visit?, recommendations: Boolean = true): Visit {
        // PDU visits get no runtime estimate. For a UPS, a null estimate keeps the visit
        // unchanged, and the previous visit, when given, is passed as the only history entry.
        val timed = if (v.isPdu) v else RuntimeEstimator.fromVisit(v, history = listOfNotNull(previous))
            ?.let { v.copy(estimatedRuntime = it.text, runtimeSource = it.source) } ?: v
        // The narrative is drafted from the visit that already holds the runtime estimate, so the
        // text can reflect it.
        val tl = Narrative.draft(timed, previous)
        // "outlook" is always written blank. The two recommendation keys are added only when
        // requested, and blank drafts become "No Recommendations" and "No Action Required".
        val draft = mapOf(
            "inspection" to tl.inspection,
            "measurements" to tl.measurements,
            "batteries" to tl.batteries,
            "checklist" to tl.checklist,
            "outlook" to "",
            "events" to tl.events
        ) + (if (recommendations) mapOf(
            "recommendations" to tl.recommendations.ifBlank { "No Recommendations" },
            "actionRequired" to tl.actionRequired.ifBlank { "No Action Required" }
        ) else emptyMap())
        // Each note is applied in turn through NotesOwner.written, threading the updated visit
        // through the fold; notesAuto is then set so the notes count as generated.
        return draft.entries
            .fold(timed) { visit, (key, value) -> NotesOwner.written(visit, key, value) }
            .copy(notesAuto = true)
    }

    /** Files an old report in its dated Service Reports folder and records it as sent to the office. */
    private fun filedPast(v: Visit): Visit {
        // The first ten characters of startedAt are the ISO date, because every visit here is
        // started as "<date>T<time>".
        val day = LocalDate.parse(v.startedAt.take(10))
        // The folder name is the dated "<customer> PM" under Service Reports, one folder per
        // visit.
        val folder = "$SERVICE_REPORTS${jobFolder(day, "${v.site.customerName} PM")}"
        val report = "$folder/${VisitJson.reportBaseName(v)}.docx"
        // The checklist path is recorded as sent with the report but is never created by this
        // code.
        val checklist = "$folder/${checklistName(day, v.site.customerName)}"
        return v.copy(
            dropboxReportPath = report,
            dropboxUploadedAt = utc(day, "22:10"),
            reportFolder = folder,
            officeSent = OfficeSent(
                reportPath = report,
                checklistPath = checklist,
                folder = folder,
                checkedAt = utc(day.plusDays(1), "08:00")
            )
        )
    }

    /** A completed and filed PM from [yearsAgo] years back. */
    private fun past(
        yearsAgo: Long,
        stringOffset: Double,
        loadKw: String,
        loadPercent: String,
        tech: String,
        u: UpsUnit = unit,
        site: Site = DemoWorld.site,
        contract: String = "NG-2021-PM",
        previous: Visit? = null
    ): Visit {
        // An id such as "demo-visit-unit-1-3y" for the main unit three years back. The year suffix
        // keeps the three yearly PMs of one unit apart, and the unit part keeps the three units
        // apart.
        val id = "${PREFIX}visit-${u.id.removePrefix("demo-")}-${yearsAgo}y"
        // Derived numbers shift with the year: yearsAgo 3 gives job "23113", 10 battery operations
        // and "0h 3m 40s", and yearsAgo 1 gives job "25107", 18 operations and "0h 7m 40s", the
        // same counts as todayReadings.
        val v = Visit(
            id = id,
            unitId = u.id,
            jobNumber = "${26 - yearsAgo}${104 + 3 * yearsAgo}",
            contractNumber = contract,
            startedAt = "${septemberDate(yearsAgo)}T13:00:00",
            finishedAt = "${septemberDate(yearsAgo)}T15:10:00",
            engineers = listOf(tech),
            manager = "Service manager",
            site = site,
            unit = u,
            headerFlags = mapOf(
                "one_line" to "N",
                "bypass" to "Y",
                "stickers" to "Y",
                "breakers" to "Y",
                "batt_monitor" to "N/A",
                "batt_conn" to "Jumpers"
            ),
            parameters = parameters + mapOf(
                "output_kw" to loadKw,
                "output_load_percent" to loadPercent,
                "batt_op_times" to "${22 - 4 * yearsAgo} times",
                "batt_op_hms" to "0h ${9 - 2 * yearsAgo}m 40s"
            ),
            completed = true,
            checklist = normalChecklist(u),
            stringTests = stringsFor(u, "${septemberDate(yearsAgo)}T14:02:00", stringOffset),
            estimatedRuntime = "70",
        )
        // Past PMs are written without recommendation fields, then filed in Service Reports as
        // sent to the office.
        return filedPast(written(v, previous, false))
    }

    /** The three yearly PMs on file, oldest first. */
    private fun pastThree(tech: String, u: UpsUnit = unit, s: Site = site, contract: String = "NG-2021-PM"): List<Visit> {
        // String offsets rise from -0.37 to -0.28, so impedance grows year over year, and the weak
        // jar's extra 1.5 × offset + 1.7 grows from 1.145 to 1.28 mΩ, a trend the narratives can
        // compare.
        val threeYears = past(3, -0.37, "28kW", "19%", "Field tech", u, s, contract)
        // Each later PM receives the one before as previous, so written() compares against the
        // prior year; the oldest has none.
        val twoYears = past(2, -0.35, "30kW", "21%", "Field tech", u, s, contract, threeYears)
        // Only the latest PM carries the given tech; the two older ones are always "Field tech".
        val lastYear = past(1, -0.28, "32kW", "22%", tech, u, s, contract, twoYears)
        return listOf(threeYears, twoYears, lastYear)
    }

    /**
     * Today's visit in progress: today's parameters, a normal checklist, the
     * photos and a signature, with a runtime estimate from today's readings.
     */
    fun current(tech: String): Visit {
        // The stored visit has no string tests and only the three fixed parameters, so the tech
        // still enters readings and runs the tester during the demo.
        val built = Visit(
            id = "${PREFIX}visit-today",
            unitId = UNIT_ID,
            jobNumber = "26471",
            contractNumber = "NG-2021-PM",
            startedAt = "${LocalDate.now()}T13:00:00",
            engineers = listOf(tech),
            manager = "Service manager",
            site = site,
            unit = unit,
            headerFlags = mapOf(
                "one_line" to "N",
                "bypass" to "Y",
                "stickers" to "Y",
                "breakers" to "Y",
                "batt_monitor" to "No",
                "batt_conn" to "Jumpers"
            ),
            parameters = todayParameters,
            checklist = checklist,
            photos = photosFor(),
            estimatedRuntime = "",
            signature = Signature("Dana Whitfield", "Facilities", "", "")
        )
        // The estimate is computed from a throwaway copy holding full readings and offset-0
        // strings, the same strings testerDataset() produces, so the stored runtime matches what
        // the tests would later show.
        val runtime = RuntimeEstimator.fromVisit(
            built.copy(
                parameters = todayReadings + todayParameters,
                stringTests = stringsFor(unit, built.startedAt, 0.0)
            )
        )
        // With no estimate the visit keeps the blank estimatedRuntime set above.
        return if (runtime == null) built
        else built.copy(estimatedRuntime = runtime.text, runtimeSource = runtime.source)
    }

    /** The upcoming job for the main unit, nine days out. */
    val workOrder: Visit
        get() {
            // A getter, so each read builds a fresh visit and the date stays nine days after the
            // current day rather than after the first access.
            val day = LocalDate.now().plusDays(9)
            // The folder is named for the job's own date, and workOrderPath() places the document
            // inside it.
            val folder = jobFolder(day, "Northgate Data Center PM")
            return Visit(
                id = "${DOC_PREFIX}wo-1",
                unitId = UNIT_ID,
                jobNumber = "26510",
                contractNumber = "NG-2021-PM",
                startedAt = "${day}T08:00:00",
                engineers = emptyList(),
                manager = "Service manager",
                site = site,
                unit = unit,
                dropboxSourcePath = workOrderPath(folder, site.customerName, unit.nickname, "26510", "NG-2021-PM")
            )
        }

    /** Open work orders for the other two customers: one today, one two days late. */
    private fun moreWorkOrders(): List<Visit> {
        // Both orders are rebuilt on each call relative to the current day, so one stays due today
        // and the other stays two days overdue.
        val today = LocalDate.now()
        val late = today.minusDays(2)
        return listOf(
            Visit(
                id = "${DOC_PREFIX}wo-2",
                unitId = UNIT_2,
                jobNumber = "26512",
                contractNumber = "RB-2021-PM",
                startedAt = "${today}T09:00:00",
                manager = "Service manager",
                site = riverbend,
                unit = riverbendUnit,
                dropboxSourcePath = workOrderPath(jobFolder(today, "Riverbend Medical Center PM"), riverbend.customerName, riverbendUnit.nickname, "26512", "RB-2021-PM")
            ),
            Visit(
                id = "${DOC_PREFIX}wo-3",
                unitId = UNIT_3,
                jobNumber = "26515",
                contractNumber = "SC-2021-PM",
                startedAt = "${late}T13:00:00",
                manager = "Service manager",
                site = summit,
                unit = summitUnit,
                dropboxSourcePath = workOrderPath(jobFolder(late, "Summit Ridge Courthouse PM"), summit.customerName, summitUnit.nickname, "26515", "SC-2021-PM")
            )
        )
    }

    /**
     * The id takes its letter from the index, so index 0 gives "demo-unit-az-a" with serial
     * "G9K-2020-5100", and index 25 gives "demo-unit-az-z" with serial "G9K-2020-5125".
     */
    private fun alphabetUnit(i: Int): UpsUnit = newG9000Unit(
        id = "${PREFIX}unit-az-${'a' + i}",
        nickname = "UPS-1",
        serial = "G9K-2020-${i + 5100}",
        location = "Electrical room"
    )

    /** One customer name per letter of the alphabet. */
    private val alphabet = listOf(
        "Aspen Ridge Clinic", "Bluebird Logistics", "Cedar Point Data", "Dovetail Printing",
        "Emberline Foods", "Foxglove Studios", "Granite Hollow School", "Heronwood Library",
        "Ironleaf Manufacturing", "Juniper Flats Water", "Kestrel Cold Storage", "Lantern Hill Hotel",
        "Maple Crest Senior Living", "Nightjar Broadcasting", "Otter Creek Mill", "Pine Hollow Fire Station",
        "Quarry Road Dispatch", "Redfern Imaging", "Sagebrush Transit Depot", "Tamarack Call Center",
        "Umber Valley Utilities", "Vireo Veterinary", "Willow Fen Records", "Xylo Robotics",
        "Yarrow Point Dairy", "Zephyr Labs"
    )

    /**
     * Index i must be in 0..25, since alphabet has 26 names and alphabet[i] throws past that.
     */
    private fun alphabetSite(i: Int): Site {
        val name = alphabet[i]
        // Even indexes get one city and odd indexes the other; the phone number counts up from
        // 0400, so index 3 gets "(555) 014-0403".
        val city = if (i % 2 == 0) "Sample Valley" else "Sample Springs"
        return Site(name, city = city, contacts = listOf(
            Contact("Facilities office", "(555) 014-%04d".format(Locale.US, i + 400))
        ))
    }

    /** One imported report per letter, spread over the past months. */
    private fun alphabetReports(): List<Visit> = alphabet.mapIndexed { i, name ->
        val u = alphabetUnit(i)
        // Days back are (i × 11 % 26) × 13 + 12. Since 11 and 26 share no factor, i × 11 % 26
        // takes each value 0..25 once, so the 26 reports fall on distinct days from 12 to 337 days
        // ago: index 0 gives 12, index 1 gives 155, index 3 gives 103.
        val day = LocalDate.now().minusDays(i * 11 % 26 * 13L + 12L)
        // The site is rebuilt with only name and city, so these imported reports carry no
        // contacts, unlike alphabetSite().
        Visit(
            id = "${DOC_PREFIX}az-${'a' + i}",
            unitId = u.id,
            jobNumber = "${i + 25400}",
            startedAt = "${day}T09:00:00",
            finishedAt = "${day}T11:00:00",
            engineers = listOf("Field tech"),
            manager = "Service manager",
            site = Site(name, city = alphabetSite(i).city),
            unit = u,
            checklist = checklist,
            dropboxSourcePath = "/Customers/$name/$day UPS-1 PM.docx"
        )
    }

    /** A PDU section with readings derived from the three phase currents. */
    private fun pdu(id: String, nickname: String, serial: String, amps: List<Int>): PduSection {
        // Needs at least three currents, as amps[0..2] are read below, and max and min fail on an
        // empty list.
        val tableId = PduTable.RPP.id
        // Apparent power assumes 120 V per phase current. For 84, 79 and 88 A the sum is 251, so
        // 30.12 kVA shows as 30.1 kVA.
        val kva = amps.sum() * 120.0 / 1000
        // Real power applies the 0.94 power factor also written as out_pf, so 251 A gives 28.3128,
        // shown as 28.3 kW.
        val kw = amps.sum() * 120.0 * 0.94 / 1000
        // Several readings derive from the currents: neutral is max − min + 4, so 88 − 79 + 4 = 13
        // A; each phase percent is current / 4.17 rounded, so 84 A gives 20%; energy is sum × 211,
        // so 52961 kWh.
        return PduSection(
            id = id, name = nickname, serial = serial, location = "Mill floor, east wall",
            readings = mapOf(
                "rpp_model" to "Eaton 150 kVA PDU",
                "rpp_breakers" to "Panels 1 and 2, # 1-42",
                "rpp_mfg" to "03/2019",
                "in_vll_a" to "480 V", "in_vll_b" to "481 V", "in_vll_c" to "480 V", "in_hz" to "60.0 Hz",
                "out_kva" to "${Math.round(kva * 10) / 10.0} kVA", "out_pf" to "0.94",
                "out_i_a" to "${amps[0]} A", "out_i_b" to "${amps[1]} A", "out_i_c" to "${amps[2]} A",
                "out_kw" to "${Math.round(10 * kw) / 10.0} kW", "out_i_n" to "${amps.max() - amps.min() + 4} A", "out_i_g" to "0.2 A",
                "in_vln_a" to "277 V", "in_vln_b" to "278 V", "in_vln_c" to "277 V",
                "in_vpct_a" to "100%", "in_vpct_b" to "100%", "in_vpct_c" to "100%",
                "out_ipct_a" to "${Math.round(amps[0].toDouble() / 4.17)}%",
                "out_ipct_b" to "${Math.round(amps[1].toDouble() / 4.17)}%",
                "out_ipct_c" to "${Math.round(amps[2].toDouble() / 4.17)}%",
                "in_thdv_a" to "1.3%", "in_thdv_b" to "1.4%", "in_thdv_c" to "1.2%",
                "out_thdi_a" to "8.2%", "out_thdi_b" to "7.9%", "out_thdi_c" to "8.6%",
                "out_kwh" to "${amps.sum() * 211} kWh",
                "out_vll_a" to "208 V", "out_vll_b" to "209 V", "out_vll_c" to "208 V", "out_hz" to "60.0 Hz",
                "out_vln_a" to "120 V", "out_vln_b" to "121 V", "out_vln_c" to "120 V",
                "out_vpct_a" to "100%", "out_vpct_b" to "100%", "out_vpct_c" to "100%",
                "out_thdv_a" to "1.1%", "out_thdv_b" to "1.0%", "out_thdv_c" to "1.2%",
                "rpp_ocf_1" to "Not supported", "rpp_othd_1" to "Not supported",
                "rpp_versions" to "DSP 2.12, Display 10.64",
                "rpp_thermal" to "No hot spots."
            ),
            layout = tableId
        )
    }

    /** Recent multi-unit jobs at three of the alphabet customers. */
    private fun recentJobs(): List<RecentJob> {
        // Indexes into alphabet: 7, 14 and 21 pick Heronwood Library, Otter Creek Mill and Vireo
        // Veterinary.
        val heron = 7
        val otter = 14
        val vireo = 21

        // Extra units get the customer letter plus a number, such as "demo-unit-az-o3" for the
        // third Otter Creek unit, so they never collide with alphabetUnit() ids.
        fun more(customer: Int, n: Int, serial: Int): UpsUnit =
            newG9000Unit("${PREFIX}unit-az-${'a' + customer}$n", "UPS-$n", "G9K-2020-$serial", "Electrical room")

        // A PDU record marked by kind "pdu", with no kW and no battery set here, so visits built
        // for it take the PDU branches in finished() and written().
        val pduUnit = UpsUnit(
            id = "${PREFIX}unit-az-${'a' + otter}pdu",
            nickname = "PDU 1-2",
            make = "Eaton",
            model = "PDU",
            series = "150 kVA PDU",
            serialNumber = "EPD2219A0457",
            kva = 150.0,
            inputVoltage = "480",
            outputVoltage = "208/120",
            locationInSite = "Mill floor, east wall",
            kind = "pdu"
        )
        // Recent jobs run 9, 6 and 1 days back; the ints are loads in kW per unit, and the Otter
        // Creek job mixes four UPS units, one left in App Temp, with a PDU unit holding two PDU
        // sections.
        return listOf(
            RecentJob(heron, 9, "26418", "HL-2024-PM", checklistIn = true, units = listOf(
                JobUnit(alphabetUnit(heron), 26, Filed.SERVICE_REPORTS),
                JobUnit(more(heron, 2, 5207), 21, Filed.SERVICE_REPORTS),
            )),
            RecentJob(otter, 6, "26431", "OC-2024-PM", checklistIn = true, units = listOf(
                JobUnit(alphabetUnit(otter), 38, Filed.SERVICE_REPORTS),
                JobUnit(more(otter, 2, 5214), 35, Filed.SERVICE_REPORTS),
                JobUnit(more(otter, 3, 5314), 41, Filed.SERVICE_REPORTS),
                JobUnit(more(otter, 4, 5414), 29, Filed.APP_TEMP),
                JobUnit(
                    pduUnit,
                    0, Filed.SERVICE_REPORTS,
                    pdus = listOf(
                        pdu("pdu1", "PDU 1", "EPD2219A0457", listOf(84, 79, 88)),
                        pdu("pdu2", "PDU 2", "EPD2219A0458", listOf(61, 66, 58))
                    )
                )
            )),
            RecentJob(vireo, 1, "26447", "VV-2024-PM", checklistIn = false, units = listOf(
                JobUnit(alphabetUnit(vireo), 18, Filed.APP_TEMP, fan = true),
            )),
        )
    }

    /** For every unit of every recent job: its work order and the finished, filed visit. */
    private fun recentFiles(tech: String): List<Visit> = buildList {
        // recentJobs() builds new unit objects on each call, but the ids are fixed, so these
        // visits line up with the units saved by units().
        for (job in recentJobs()) {
            val day = LocalDate.now().minusDays(job.daysAgo)
            val site = alphabetSite(job.customer)
            // Recent jobs share one folder per job named "<customer> PMs", unlike the per-visit
            // "PM" folders of filedPast().
            val folder = jobFolder(day, "${site.customerName} PMs")
            // This value is the full Service Reports folder path of the job, passed to finished()
            // as contractFolder.
            val workOrder = "$SERVICE_REPORTS$folder"
            val checklist = "$workOrder/${checklistName(day, site.customerName)}"
            // The unit's index n staggers the times in finished(), so each unit of a job is worked
            // an hour after the previous one.
            job.units.forEachIndexed { n, ju ->
                val u = ju.unit
                // The work order document sits in the dated folder name under Work Orders, while
                // the finished report goes under Service Reports.
                val woPath = workOrderPath(folder, site.customerName, u.nickname, job.job, job.contract)
                add(
                    Visit(
                        id = "${DOC_PREFIX}wo-${u.id.removePrefix("demo-unit-")}",
                        unitId = u.id,
                        jobNumber = job.job,
                        contractNumber = job.contract,
                        startedAt = "${day}T08:00:00",
                        manager = "Service manager",
                        site = site,
                        unit = u,
                        dropboxSourcePath = woPath
                    )
                )
                // Each unit yields two visits, the work order first and the finished visit second,
                // with ids that differ by prefix.
                add(finished(job, ju, n, day, site, tech, woPath, workOrder, checklist))
            }
        }
    }

    /**
     * A finished visit for one unit of a recent job, written, sent with its
     * hours checklist, and filed either in Service Reports or in App Temp.
     */
    private fun finished(
        job: RecentJob,
        ju: JobUnit,
        n: Int,
        day: LocalDate,
        site: Site,
        tech: String,
        woPath: String,
        contractFolder: String,
        contractChecklist: String
    ): Visit {
        val u = ju.unit
        // Hours shift by unit index: unit 0 starts 08:30, readings are stamped 09:15 and it
        // finishes 10:20; unit 4 runs 12:30, 13:15 and 14:20.
        val started = finishedAt(day, n + 8, "30")
        val stamp = finishedAt(day, n + 9, "15")
        // Each visit logs 1.5 hours per unit of its job, so every Otter Creek visit records 7.5
        // hours and the one-unit Vireo job records 1.5.
        val hours = listOf(LaborHours(tech, job.units.size * 1.5))
        // PDU units store no UPS readings. UPS readings start from todayReadings and derive load
        // from kW: 26 kW gives 26 / 1.44 rounded to 18%, 34 output amps, and phase currents of 33,
        // 35 and 34 A.
        val readings: Map<String, String> = if (u.isPdu) emptyMap() else {
            val kw = ju.kw
            todayReadings + mapOf(
                "output_kw" to "${ju.kw}kW",
                "output_load_percent" to "${Math.round(kw / 1.44)}%",
                "output_amps" to "${ju.kw + 8} Amps",
                "current_a" to "${ju.kw + 7}A",
                "current_b" to "${ju.kw + 9}A",
                "current_c" to "${ju.kw + 8}A",
                "event" to "Normal activity"
            )
        }
        // The id drops "demo-unit-" and appends the job, so "demo-unit-az-h" on job 26418 gives
        // "demo-visit-az-h-26418".
        val base = Visit(
            id = "${PREFIX}visit-${u.id.removePrefix("demo-unit-")}-${job.job}",
            unitId = u.id,
            jobNumber = job.job,
            contractNumber = job.contract,
            startedAt = started,
            finishedAt = finishedAt(day, n + 10, "20"),
            engineers = listOf(tech),
            manager = "Service manager",
            laborHours = hours,
            site = site,
            unit = u,
            headerFlags = if (u.isPdu) emptyMap() else mapOf(
                "one_line" to "Y",
                "bypass" to "Y",
                "stickers" to "Y",
                "breakers" to "Y",
                "batt_monitor" to "No",
                "batt_conn" to "Jumpers"
            ),
            parameters = readings,
            parameterSources = readings.keys.associateWith { "typed@$stamp" },
            completed = true,
            checklist = when {
                // A PDU gets its blank checklist marked normal, with no default answers filled in.
                u.isPdu -> Checklist.markAllNormal(Checklist.blankEntriesFor(u), u).entries
                // The fan case types a note on "fans" and flags it, pairing with the NEXT_VISIT
                // finding below; all other items keep their usual answers.
                ju.fan -> normalChecklist(u, typed = mapOf("fans" to "Fan 3 bearing noisy; still running."), flagged = setOf("fans"))
                else -> normalChecklist(u)
            },
            stringTests = if (u.isPdu) emptyList() else healthyStrings(
                u, testedAt = stamp,
                top = n * 0.02 + 0.86, seed = job.customer + n
            ),
            workOrderPath = woPath,
            photos = if (u.isPdu) reportPhotos.filter { it.kind == PhotoKind.INFRARED }.map { p ->
                Photo(id = p.id, kind = p.kind, file = "photos/" + jpg(p.asset), caption = "PDU 1, panel 1", temperatureC = p.tempC, takenAt = finishedAt(day, n + 9, p.at.takeLast(2)), pduId = ju.pdus.first().id)
            }
            else reportPhotos.map { p ->
                Photo(id = p.id, kind = p.kind, file = "photos/" + jpg(p.asset), caption = p.caption, temperatureC = p.tempC, takenAt = finishedAt(day, n + 9, p.at.takeLast(2)), pduId = "")
            },
            findings = if (ju.fan) listOf(
                Finding(
                    title = "Fan 3 bearing noise",
                    detail = "Fan 3 bearing is noisy; replace the fan at the next visit.",
                    priority = Priority.NEXT_VISIT,
                    id = "f-demo-fan3"
                ),
            ) else emptyList(),
            estimatedRuntime = if (u.isPdu) "" else "${n + 66}",
            signature = Signature("Facilities office", "Facilities", "", ""),
            pdus = ju.pdus
        )
        // Recent visits are written with no previous visit, so their narratives make no
        // year-over-year comparison.
        val v = written(base, null)
        val name = VisitJson.reportBaseName(v)
        // The App Temp path mirrors the job folder, so "/Technicians/Service Reports/<folder>"
        // becomes "/Technicians/App Temp/<folder>/<name>.docx".
        val appTemp = "$APP_TEMP${contractFolder.removePrefix(SERVICE_REPORTS)}/$name.docx"
        val sr = "$contractFolder/$name.docx"
        // The office check is stamped today at 07:30 UTC, whatever day the job was done.
        val checked = utc(LocalDate.now(), "07:30")
        // The hours checklist is always recorded under App Temp, even for reports that later move
        // to Service Reports.
        val hoursPath = "$APP_TEMP${contractFolder.removePrefix(SERVICE_REPORTS)}/${checklistName(day, site.customerName)}"
        val sent = v.copy(
            issuedAt = utc(day, "18:05"),
            dropboxUploadedAt = utc(day, "18:05"),
            hoursSentKey = HoursChecklist.key(hours),
            hoursSentAt = utc(day, "18:00"),
            hoursSentPath = hoursPath
        )
        // A blank checklist path marks a job whose checklist has not reached the contract folder,
        // as for the Vireo job.
        val checklistPath = if (job.checklistIn) contractChecklist else ""
        // Issue and upload are stamped 18:05 on the job day and the hours checklist 18:00, so both
        // cases share the same send times and differ only in where the report lies.
        return when (ju.filed) {
            // Written to App Temp, then moved into the Service Reports folder the next morning.
            Filed.SERVICE_REPORTS -> sent.copy(
                dropboxReportPath = sr,
                reportFolder = contractFolder,
                reportMoves = listOf(ReportMove(at = utc(day.plusDays(1), "09:00"), from = appTemp, to = sr)),
                officeSent = OfficeSent(sr, checklistPath, contractFolder, checked)
            )
            // The report stays in App Temp, so its folder is the App Temp job folder, and the
            // office record lists no report path.
            Filed.APP_TEMP -> sent.copy(
                dropboxReportPath = appTemp,
                reportFolder = appTemp.substringBeforeLast('/'),
                officeSent = OfficeSent(checklistPath = checklistPath, folder = contractFolder, checkedAt = checked)
            )
        }
    }

    /** A local timestamp on [day] at hour [h] and minute [m]. */
    private fun finishedAt(day: LocalDate, h: Int, m: String) =
        "%sT%02d:%s:00".format(Locale.US, day, h, m)

    /** A service-contract repair: the work order and the filed fan replacement. */
    private fun repairJob(tech: String): List<Visit> {
        // A single repair at index 10, Kestrel Cold Storage, four days back, under a service
        // contract rather than a PM contract.
        val day = LocalDate.now().minusDays(4)
        val site = alphabetSite(10)
        val u = alphabetUnit(10)
        val job = "26458"
        val contract = "KC-2024-SV"
        // The folder is named for the repair, "<customer> Replace Fan", rather than for a PM.
        val folder = jobFolder(day, "${site.customerName} Replace Fan")
        val folderPath = "$SERVICE_REPORTS$folder"
        val woPath = workOrderPath(folder, site.customerName, u.nickname, job, contract)
        // The work order id gets a "-repair" suffix, so it stays apart from any PM work order id
        // built for the same unit in recentFiles().
        val workOrder = Visit(
            id = "${DOC_PREFIX}wo-${u.id.removePrefix("demo-unit-")}-repair",
            unitId = u.id,
            jobNumber = job,
            contractNumber = contract,
            jobSummary = "Replace Cooling Fan",
            startedAt = "${day}T08:00:00",
            manager = "Service manager",
            site = site,
            unit = u,
            dropboxSourcePath = woPath
        )
        // All three readings are stamped as typed at 10:40 on the repair day.
        val stamp = finishedAt(day, 10, "40")
        val readings = mapOf("output_kw" to "22kW", "output_load_percent" to "15%", "output_amps" to "30 Amps")
        // Only the UPS_UNIT gallery photo goes into the repair report, and first throws if
        // reportPhotos has no such entry.
        val photo = reportPhotos.first { it.kind == PhotoKind.UPS_UNIT }
        val base = Visit(
            id = "${PREFIX}visit-${u.id.removePrefix("demo-unit-")}-$job",
            unitId = u.id,
            jobNumber = job,
            contractNumber = contract,
            jobSummary = "Replace Cooling Fan",
            startedAt = finishedAt(day, 9, "30"),
            finishedAt = finishedAt(day, 11, "05"),
            engineers = listOf(tech),
            manager = "Service manager",
            laborHours = listOf(LaborHours(tech, 1.5)),
            site = site,
            unit = u,
            serviceNotes = ServiceNotes(
                problem = "The UPS showed a fan failure alarm on the front display.",
                diagnosis = "Fan 2 in the inverter section was seized. The other fans were running normally.",
                work = "The load was transferred to bypass. Fan 2 was replaced and the alarm was cleared. The load was transferred back to the inverter.",
                parts = listOf(RepairPart(part = "Inverter cooling fan", quantity = 1, number = "FAN-120-24V")),
                departure = "The unit was returned to normal operation."
            ),
            estimatedRuntime = "~ 24 min",
            headerFlags = mapOf(
                "one_line" to "Y",
                "bypass" to "Y",
                "stickers" to "Y",
                "breakers" to "Y",
                "batt_monitor" to "No",
                "batt_conn" to "Jumpers"
            ),
            parameters = readings,
            parameterSources = readings.keys.associateWith { "typed@$stamp" },
            completed = true,
            workOrderPath = woPath,
            photos = listOf(
                Photo(
                    id = photo.id, kind = photo.kind, file = "photos/" + jpg(photo.asset), caption = photo.caption,
                    takenAt = finishedAt(day, 10, "50")
                )
            ),
            signature = Signature("Facilities office", "Facilities", "", "")
        )
        // The repair carries no string tests, so written() runs the estimator on readings alone
        // and keeps the typed "~ 24 min" if it returns null.
        val finished = written(base, null)
        val sr = "$folderPath/${VisitJson.reportBaseName(finished)}.docx"
        // Filed straight into Service Reports with no move and no checklist path, because a repair
        // sends no hours checklist here.
        val filed = finished.copy(
            dropboxReportPath = sr,
            issuedAt = utc(day, "18:05"),
            dropboxUploadedAt = utc(day, "18:05"),
            reportFolder = folderPath,
            officeSent = OfficeSent(reportPath = sr, folder = folderPath, checkedAt = utc(LocalDate.now(), "07:30"))
        )
        return listOf(workOrder, filed)
    }

    /** The sync record for a completed visit whose report is filed, or null. */
    private fun filedSync(v: Visit): SyncState? {
        // Only completed visits with a filed report path get a sync record, so work orders and
        // today's open visit return null.
        val path = v.dropboxReportPath.takeIf {
            v.completed && it.isNotBlank()
        } ?: return null
        // Past PMs have no issue time, so their finish time stands in for every sync time.
        val sentAt = v.issuedAt.ifBlank { v.finishedAt }
        return SyncState(
            uploadedAt = sentAt, filesOk = true, issuedAt = sentAt,
            deliveredPath = path, deliveredAt = sentAt, lastTriedAt = sentAt
        )
    }

    // ── The units themselves ────────────────────────────────────────────────

    /** The three named units, then every unit of the recent jobs. */
    private fun units(): List<UnitRecord> =
        listOf(
            UnitRecord(unit, site),
            UnitRecord(riverbendUnit, riverbend),
            UnitRecord(summitUnit, summit)
        ) + recentJobs().flatMap { job -> job.units.map { UnitRecord(it.unit, alphabetSite(job.customer)) } }

    /** Every demo visit, with [tech] (or "Demo tech" when blank) on today's work. */
    fun world(tech: String): List<Visit> {
        // A blank tech becomes "Demo tech" on today's visit, the latest PMs, recent jobs and the
        // repair; older records keep "Field tech".
        val techName = tech.ifBlank { "Demo tech" }
        // The list holds separate visits with distinct ids, and install() saves them in this
        // order.
        return alphabetReports() +
            recentFiles(techName) +
            repairJob(techName) +
            moreWorkOrders() +
            moreHistory +
            history +
            pastThree(techName) +
            pastThree("Field tech", riverbendUnit, riverbend, "RB-2021-PM") +
            pastThree("Field tech", summitUnit, summit, "SC-2021-PM") +
            listOf(workOrder, current(techName))
    }

    /** Saves the demo units and visits, their photos and the sync records of filed reports. */
    fun install(context: Context, tech: String) {
        // Units are saved before visits.
        val repository = VisitRepository(context)
        for (unit in units()) repository.saveUnit(unit)
        // The world is built once and reused for saving, photos and sync, so the dates in each
        // step match.
        val world = world(tech)
        world.forEach { repository.saveVisit(it) }
        // Assets are copied only for visits that list photos.
        world.filter { it.photos.isNotEmpty() }.forEach { writePhotos(context, repository, it.id, it.photos) }
        world.forEach { visit ->
            val state = filedSync(visit) ?: return@forEach
            // The sync loop runs after every visit and its photos are saved, so the mtime read
            // back belongs to the saved visit.
            repository.saveSync(visit.id, state.copy(uploadedMtime = repository.visitMtime(visit.id)))
        }
    }

    /** The display captures followed by the gallery photos, dated [day]. */
    fun photosFor(day: String = LocalDate.now().toString()): List<Photo> =
        displayPhotos.mapIndexed { n, (asset, caption, at) ->
            Photo(id = "dp-display-$n", kind = PhotoKind.DISPLAY, file = "photos/" + jpg(asset), caption = caption, takenAt = "${day}T$at:00", inReport = false)
        } + reportPhotos.map { p ->
            Photo(id = p.id, kind = p.kind, file = "photos/" + jpg(p.asset), caption = p.caption, temperatureC = p.tempC, takenAt = "${day}T${p.at}:00")
        }

    /** The stored file name of an asset: the same name as a JPEG. */
    private fun jpg(asset: String): String = asset.removeSuffix(".png") + ".jpg"

    /** Copies the bundled asset behind each photo into the visit's folder. */
    fun writePhotos(context: Context, repo: VisitRepository, visitId: String, photos: List<Photo>) {
        // Photo.file holds a relative "photos/<name>.jpg", so copies land in the photos folder
        // under the visit directory.
        val dir = repo.visitDir(visitId)
        repo.photosDir(visitId)
        // Each photo is matched to a bundled asset by file name, "display-main.png" matching a
        // file ending in "display-main.jpg"; photos with no matching asset are skipped without
        // error.
        photos.forEach { photo ->
            val asset = photoAssets.firstOrNull {
                photo.file.endsWith(jpg(it))
            } ?: return@forEach
            // The copy reads the source under the "demo/" asset folder by its original PNG name
            // and writes it under the JPG name.
            DemoPhotos.copy(context, "demo/$asset", File(dir, photo.file))
        }
    }

    /** Every source asset this world ships, display captures first. */
    internal val photoAssets: List<String>
        get() = displayPhotos.map { it.first } + reportPhotos.map { it.asset }

    /** Gives a new visit the demo photos and today's readings. */
    fun dressNewVisit(context: Context, repo: VisitRepository, visit: Visit): Visit {
        // The photo files are written before the visit is returned, but the returned visit is not
        // saved here, so the caller must store it.
        val photos = photosFor()
        writePhotos(context, repo, visit.id, photos)
        // Readings are merged first, then the photo list replaces whatever photos the visit held.
        return withTodayReadings(visit)
            .copy(photos = photos)
    }

    /**
     * Fills today's readings into every parameter that is blank, has no
     * source, or was carried forward, and marks them typed at [at].
     */
    fun withTodayReadings(
        visit: Visit,
        at: String = LocalDateTime.now()
            .withNano(0).toString()
    ): Visit {
        // A key is taken when its value is blank or missing, or when its source is empty or starts
        // with "carried". A carried "pf" of 1.00 becomes 0.99, while a "pf" sourced "typed@..." is
        // kept.
        val open = todayReadings.filter { (key, _) ->
            val value = visit.parameters[key]
            if (value.isNullOrBlank()) {
                true
            } else {
                val source = visit.parameterSources[key] ?: ""
                // A key with a value but no recorded source is replaced as well.
                source.isEmpty() || source.startsWith("carried")
            }
        }
        // Keys outside todayReadings are untouched, and only the filled keys get the new
        // "typed@<at>" source.
        return visit.copy(
            parameters = visit.parameters + open,
            parameterSources = visit.parameterSources + open.keys.associateWith { "typed@$at" }
        )
    }

    /** The ids of the display photos, in order. */
    fun displayPhotoIds(): List<String> =
        displayPhotos.indices.map { "dp-display-$it" }

    /** Deletes the demo visits and demo units. */
    fun remove(context: Context) {
        // Visits are deleted before units, and a visit counts as demo when either its own id or
        // its unit id carries a demo prefix.
        val repository = VisitRepository(context)
        repository.listSummaries().filter { isDemoVisit(it) }
            .forEach { repository.deleteVisit(it.id) }
        repository.listUnits().filter { isDemo(it.unit.id) }
            .forEach { repository.deleteUnit(it.unit.id) }
    }

    /**
     * Both prefixes must be checked, because "imp-demo-" does not start with "demo-".
     */
    fun isDemo(id: String): Boolean =
        id.startsWith(PREFIX) || id.startsWith(DOC_PREFIX)

    /** The tester the demo presents as connected. */
    const val VIRTUAL_TESTER = "IBEX-Pro on USB (FTDI 0403:6001)"

    /**
     * True only for visits on the Riverbend unit; a null visit gives false.
     */
    fun hasVirtualTester(v: Visit?): Boolean = v != null && v.unitId == UNIT_2

    /**
     * Overloads for the full visit and its summary apply the same id and unit id test.
     */
    fun isDemoVisit(v: Visit): Boolean = isDemo(v.id) || isDemo(v.unitId)

    fun isDemoVisit(v: VisitSummary): Boolean = isDemo(v.id) || isDemo(v.unitId)

    // ── The tester's dataset ────────────────────────────────────────────────

    /** One bank per string of [u], six minutes apart, ending now. */
    fun testerDataset(u: UpsUnit = unit, customer: String = site.customerName): IbexDataset {
        // Nanoseconds are dropped so the timestamps print without a fraction.
        val now = LocalDateTime.now().withNano(0)
        // Offset 0 gives the same jar values current() uses for its runtime estimate.
        val checks = stringsFor(u, now.toString(), 0.0)
        // Bank times step back six minutes per remaining string: with two strings, bank 1 reads 12
        // minutes before now and bank 2 six minutes before. Amp-hours print as an integer, so
        // 120.0 gives "120Ah", or "120Ah" by default when none is set.
        val banks = checks.mapIndexed { n, check ->
            Bank(
                n + 1,
                "BANK ${n + 1}",
                now.toLocalDate().toString(),
                customer,
                u.battery.make,
                u.battery.model,
                "${u.battery.ampHours?.toInt() ?: 120}Ah",
                "String ${check.label}",
                null,
                now.minusMinutes((checks.size - n) * 6L),
                check.jars.map { jar -> JarReading(jar.jar, jar.impedanceMilliOhm, jar.voltage) }
            )
        }
        // The dataset is stamped now and carries only the banks.
        return IbexDataset(now, emptyList(), banks)
    }

    /** Where a finished job's report ended up. */
    private enum class Filed {
        /**
         * The report was moved from App Temp into the job's Service Reports folder the next
         * morning.
         */
        SERVICE_REPORTS,
        /**
         * The report was left in App Temp and its office record has no report path.
         */
        APP_TEMP
    }

    /** One unit of a recent job, with its load in kW. */
    private class JobUnit(
        val unit: UpsUnit,
        val kw: Int,
        val filed: Filed,
        val fan: Boolean = false,
        val pdus: List<PduSection> = emptyList()
    )

    /** A recent job at the alphabet customer with index [customer]. */
    private class RecentJob(
        val customer: Int,
        val daysAgo: Long,
        val job: String,
        val contract: String,
        val checklistIn: Boolean,
        val units: List<JobUnit>
    )
}
