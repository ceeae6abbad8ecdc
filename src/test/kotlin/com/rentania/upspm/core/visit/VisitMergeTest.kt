/*
 * Merges a base visit with local and server copies that both changed the memo and the report path:
 * the path takes the server's value, and the clashing memo keeps the local one, listed as a
 * conflict, until the server copy is completed.
 */
package com.rentania.upspm.core.visit

import org.junit.Assert.assertEquals
import org.junit.Test

class VisitMergeTest {
    private val base = Visit(id = "v1", unitId = "u1", startedAt = "2025-09-02T08:30:00", unit = UpsUnit("u1"), memo = "base")

    @Test
    fun officeFieldsGoToTheServerAndAClashToItOnlyOnceItIsCompleted() {
        val local = base.copy(memo = "local", dropboxReportPath = "/Reports/old.docx")
        val server = base.copy(memo = "server", dropboxReportPath = "/Reports/x.docx")

        val open = VisitMerge.threeWay(base, local, server)
        assertEquals("/Reports/x.docx", open.visit.dropboxReportPath)
        assertEquals("local", open.visit.memo)
        assertEquals(listOf("memo"), open.conflicts)

        assertEquals("server", VisitMerge.threeWay(base, local, server.copy(completed = true)).visit.memo)
    }
}
