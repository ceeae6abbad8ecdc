package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OhmeeReportTest {
    private val unit = UpsUnit("u1", make = "Eaton", model = "9395", serialNumber = "SN-42", kva = 500.0)

    private fun string(weak: Double) = StringTest(
        label = "A", testerBank = 1, referenceImpedanceMilliOhm = 3.0,
        jars = (1..8).map { JarResult(it, if (it == 5) weak else 2.9 + it % 3 * 0.05, 13.5) },
    )

    // No carried recommendations: CarriedCounts' ordinal pattern is among the emptied literals.
    private val previous = Visit(
        id = "v1", unitId = "u1", startedAt = "2025-05-01T09:00", unit = unit, customerRecommendations = "",
        parameters = mapOf("output_load_percent" to "30%"), stringTests = listOf(string(2.9)),
    )

    private val visit = previous.copy(
        id = "v2", startedAt = "2026-05-05T09:00", jobNumber = "J-77",
        site = Site(customerName = "Smith & Sons <Data>", city = "Lehi"),
        parameters = mapOf("output_load_percent" to "45%"),
        stringTests = listOf(string(4.8)),
        checklist = listOf(
            ChecklistEntry("batt_condition", "Slight swelling on B5", flagged = true),
            ChecklistEntry("air_filters", "Replaced.", flagged = true),
        ),
        serviceNotes = ServiceNotes(batteries = "B5 reads high; plan its replacement."),
        pdus = listOf(PduSection("pdu1", name = "PDU-1A", serial = "P-9", readings = mapOf("out_ipct_a" to "41"))),
    )

    private val photo = PhotoPage.Shown(PhotoPage.Slot.UNIT, "data:image/jpeg;base64,QUJD", 400, 300, "", "")

    @Test
    fun rendersEveryPartOfTheVisitInTwoLooks() {
        for (look in listOf(OhmeeReport.Variant.SWISS, OhmeeReport.Variant.DARK)) {
            val html = OhmeeReport.html(visit, look, history = listOf(previous), photos = listOf(photo), today = LocalDate.of(2026, 5, 5))
            assertTrue(html.startsWith("<!DOCTYPE html>") && html.endsWith("</html>"))
            assertTrue(html.contains("class=\"v-${look.id}\""))
            // The customer's name is escaped everywhere it is printed.
            assertTrue(html.contains("Smith &amp; Sons &lt;Data&gt;"))
            assertFalse(html.contains("Smith & Sons"))
            // The weak jar is flagged in the string and named in the summary.
            assertTrue(html.contains("<div class=\"j bad\"><i>5</i><b>4.80</b>"))
            assertTrue(html.contains("String A, B5: 4.80 mΩ, 1.60× reference · Replace"))
            // Notable changes against the previous visit.
            assertTrue(html.contains("Since the report of May 1, 2025"))
            assertTrue(html.contains("Load 45%, was 30% in May 2025"))
            // Checklist: the flagged comment stands out, the routine one does not.
            assertTrue(html.contains("<tr class=\"warn\"><td>Battery leaking, swelling, excessive venting</td><td>Slight swelling on B5</td></tr>"))
            assertTrue(html.contains("<tr><td>Air filters</td><td>Replaced.</td></tr>"))
            assertTrue(html.contains("B5 reads high; plan its replacement."))
            assertTrue(html.contains("PDU-1A · P-9") && html.contains("Load 41%"))
            assertTrue(html.contains("data-role=\"photo-page\"") && html.contains("src=\"data:image/jpeg;base64,QUJD\""))
        }
        val dark = OhmeeReport.html(visit, OhmeeReport.Variant.DARK, history = listOf(previous))
        val swiss = OhmeeReport.html(visit, OhmeeReport.Variant.SWISS, history = listOf(previous))
        assertTrue(dark.contains("--bg:#0e1014") && !swiss.contains("--bg:#0e1014"))
    }
}
