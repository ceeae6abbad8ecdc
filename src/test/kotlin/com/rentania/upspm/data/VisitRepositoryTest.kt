package com.rentania.upspm.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.FindingUpdate
import com.rentania.upspm.core.visit.Priority
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VisitRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val site = Site("Northgate", "1 Main St", "Lehi", "UT", "84043", listOf(Contact("Dana", "555-0100", email = "d@x.example")))
    private val visit = Visit(
        id = "v1", unitId = "u1", startedAt = "2025-09-02T08:30:00", site = site,
        unit = UpsUnit("u1", nickname = "UPS-1", serialNumber = "SN7788123"),
        findings = listOf(Finding("Fan noisy", priority = Priority.IMMEDIATE, updates = listOf(FindingUpdate("open", "2025-09-02", "heard")))),
    )

    @Test
    fun aSavedVisitLoadsBackWithItsUnitSiteAndFindings() {
        VisitRepository(context).saveVisit(visit)
        // A changed mtime makes the shared cache decode the file from disk again.
        File(context.filesDir, "visits/v1/visit.json").setLastModified(1_000_000_000_000)
        val repo = VisitRepository(context)
        assertEquals(visit, repo.loadVisit("v1"))
        assertEquals(listOf(UnitRecord(visit.unit, site, "v1", visit.startedAt)), repo.listUnits())
    }

    @Test
    fun syncStatusFollowsSaveSendAndLaterEdit() {
        val repo = VisitRepository(context)
        repo.saveVisit(visit)
        assertEquals(SyncStatus.ON_PHONE, repo.syncStatus(visit, serverConfigured = true))

        repo.saveSync("v1", SyncState(uploadedAt = "2025-09-02T09:00:00Z", uploadedMtime = repo.visitMtime("v1"), filesOk = true))
        assertEquals(SyncStatus.SYNCED, repo.syncStatus(visit, serverConfigured = true))

        val edited = visit.copy(memo = "after the send")
        repo.saveVisit(edited)
        File(context.filesDir, "visits/v1/visit.json").setLastModified(repo.visitMtime("v1") + 60_000)
        assertEquals(SyncStatus.WAITING, repo.syncStatus(edited, serverConfigured = true))
        assertEquals(SyncStatus.ON_PHONE, repo.syncStatus(edited, serverConfigured = false))
    }
}
