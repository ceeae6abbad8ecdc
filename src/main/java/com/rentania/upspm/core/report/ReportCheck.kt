package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The grade of a generated Word report for the visit [visitId]: what a reader of the office would
 * question. Red findings hold a send for confirmation; amber ones are advice.
 */
data class ReportCheck(val visitId: String, val findings: List<Finding>) {

    /** Red first: a comparator over the declaration order puts the graver finding first. */
    enum class Severity { RED, AMBER }

    data class Finding(val severity: Severity, val text: String)

    /** The findings that hold a send. */
    val red: List<Finding> get() = findings.filter { it.severity == Severity.RED }

    companion object {
        private val TOKEN = Regex("""\{\{[a-z0-9_.]+\}\}""")
        private val TEXT = Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>")

        /**
         * Grades [docx], the report generated for [visit]. [history] holds the unit's other
         * visits, [photoIds] the photos the report was given, [now] the UTC instant of the check.
         */
        fun check(
            visit: Visit,
            docx: ByteArray,
            history: List<Visit> = emptyList(),
            profile: AssessmentProfile = AssessmentProfile.DEFAULT,
            photoIds: Set<String> = emptySet(),
            now: String = Stamps.utcNow(),
        ): ReportCheck {
            val out = mutableListOf<Finding>()
            fun red(text: String) { out += Finding(Severity.RED, text) }
            fun amber(text: String) { out += Finding(Severity.AMBER, text) }

            val strings = ChartImport.realStrings(visit.stringTests)
            val measured = strings.any { t -> t.jars.any { it.impedanceMilliOhm > 0 || it.voltage > 0 } }
            val parameters = visit.parameters.values.any { it.isNotBlank() }
            val pduReadings = visit.isPdu && Pdu.sectionsOf(visit).any { it.hasReadings }
            if (!measured && !parameters && !pduReadings) {
                red("The report has no readings: no parameter was entered and no battery string was tested.")
            }

            // Text a token left behind: a field the template names that the report did not fill.
            val text = runCatching { OpcPackage.read(docx).text("word/document.xml") }.getOrNull()
            if (text == null) {
                red("The report file can't be read as a Word document.")
            } else {
                val left = TOKEN.findAll(TEXT.findAll(text).joinToString("") { Xml.unescape(it.groupValues[1]) })
                    .map { it.value }.distinct().toList()
                if (left.isNotEmpty()) red("The report still shows template fields: ${left.joinToString(", ")}.")
            }

            // A battery past the replace line, and no action asked for.
            val over = strings.filter { t ->
                val open = t.suspectJars().toSet()
                t.referenceImpedanceMilliOhm > 0 && t.jars.any {
                    it.jar !in open && it.impedanceMilliOhm >= t.referenceImpedanceMilliOhm * profile.replaceFactor
                }
            }.map { it.label }
            val action = visit.actionRequired.trim()
            if (over.isNotEmpty() && (action.isBlank() || action.equals("No Action Required", ignoreCase = true))) {
                red("String ${over.joinToString(", ")} has batteries past the replace line, but the report asks for no action.")
            }

            if (visit.site.customerName.isBlank()) amber("The report names no customer.")

            val missing = visit.photos.filter { it.printed && it.id !in photoIds }
            if (missing.isNotEmpty()) {
                amber("${missing.size} photo${if (missing.size == 1) " marked for the report is" else "s marked for the report are"} not in it.")
            }

            val carried = VisitFactory.carriedStrings(visit, history)
                .filter { label -> strings.any { it.label == label } }.sorted()
            if (carried.isNotEmpty()) {
                amber("String ${carried.joinToString(", ")} was not re-tested on this visit; the report shows an earlier test.")
            }

            // A visit dated after the day of the check.
            val today = Stamps.instant(now)?.atZone(ZoneOffset.UTC)?.toLocalDate()
            val day = runCatching { LocalDate.parse(visit.startedAt.take(10)) }.getOrNull()
            if (today != null && day != null && day.isAfter(today.plusDays(1))) {
                amber("The visit is dated ${ReportTokens.formatDate(visit.startedAt)}, after today.")
            }

            return ReportCheck(visit.id, out.sortedWith(ReportCheckFindingComparator1()))
        }
    }
}
