package com.rentania.upspm.core.visit

import org.junit.Assert.assertEquals
import org.junit.Test

class VisitMergeTest {
    private val base = Visit(id = "v1", unitId = "u1", startedAt = "2025-09-02T08:30:00", unit = UpsUnit("u1"), memo = "base")

    @Test
    fun eachSidesOwnEditIsKeptAndAClashGoesToTheServerOnlyOnceItIsCompleted() {
        val local = base.copy(decibelLevel = "62", memo = "local")
        val server = base.copy(manager = "Pat", memo = "server", dropboxReportPath = "/Reports/x.docx")

        val open = VisitMerge.threeWay(base, local, server)
        assertEquals("62", open.visit.decibelLevel)
        assertEquals("Pat", open.visit.manager)
        assertEquals("/Reports/x.docx", open.visit.dropboxReportPath)
        assertEquals("local", open.visit.memo)
        assertEquals(listOf("memo"), open.conflicts)

        val done = VisitMerge.threeWay(base, local, server.copy(completed = true))
        assertEquals("server", done.visit.memo)
        assertEquals("62", done.visit.decibelLevel)
    }
}
