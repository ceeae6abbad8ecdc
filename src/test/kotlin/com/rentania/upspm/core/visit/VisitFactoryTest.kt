package com.rentania.upspm.core.visit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

class VisitFactoryTest {
    private val unit = UpsUnit(id = "u1", nickname = "UPS-1", serialNumber = "SN7788123")
    private val site = Site("Northgate", "1 Main St", "Lehi", "UT")

    private val previous = Visit(
        id = "v1", unitId = "u1", jobNumber = "100", startedAt = "2025-03-10T09:00:00",
        finishedAt = "2025-03-10T12:00:00", completed = true, site = site, unit = unit,
        checklist = listOf(ChecklistEntry("batt_connections", "Torqued"), ChecklistEntry("fans", "")),
        stringTests = listOf(
            StringTest("A", 1, "2025-03-10T10:00:00", 2.8, listOf(JarResult(1, 2.6, 13.5), JarResult(2, 2.7, 13.4))),
        ),
        findings = listOf(Finding("Fan noisy", priority = Priority.NEXT_VISIT), Finding("Door latch", status = "resolved")),
    )

    @Test
    fun aNewVisitCarriesTheLastVisitsStringsChecklistAndOpenFindings() {
        val now = LocalDateTime.of(2025, 9, 2, 8, 30)
        val start = VisitFactory.startFor("u1", listOf(previous), now = now)
        assertEquals("v1", start.previous?.id)

        val v = VisitFactory.newVisit(unit, site, start.previous, start.header, now, start.history)
        assertEquals("2025-09-02T08:30:00", v.startedAt)
        assertEquals("v1", v.carriedOverFromVisitId)

        val strings = v.stringTests.single()
        assertEquals(previous.stringTests.single().jars, strings.jars)
        assertEquals("v1", strings.carriedFromVisitId)
        assertTrue(strings.carriedUnchanged)
        assertEquals(setOf("A"), VisitFactory.carriedStrings(v, listOf(previous)))

        val batt = v.checklist.single { it.itemId == "batt_connections" }
        assertEquals("Torqued", batt.comment)
        assertEquals("Torqued", batt.carriedComment)
        assertEquals(Checklist.itemsFor(unit).map { it.id }, v.checklist.map { it.itemId })

        val finding = v.findings.single()
        assertEquals("Fan noisy", finding.title)
        assertEquals("v1", finding.originVisitId)
        assertTrue(finding.id.isNotBlank())
    }
}
