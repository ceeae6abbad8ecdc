/*
 * Stores visits in a FileStore in a temporary folder and checks how each unit record is built from
 * its visits. The tests cover a tablet visit and an imported document of the same job, a newer
 * document taking over, UnitRepair.plan splitting off another UPS's document, apply and undo
 * through a journal file, and mergeUnits joining two units. Saving a visit updates its unit
 * record, which loadUnit reads back with its site and asOf date.
 */
package com.rentania.upspm.core.visit

import com.rentania.upspm.core.legacy.ReportImporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Unit records kept by FileStore under UnitRecords' rule, repaired by UnitRepair and merged. */
class UnitRepairTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the store is made only after the rule has created the temporary folder.
     */
    private val store by lazy { FileStore(tmp.root) }
    private val site = Site("Acme", "1 Main St", accessNotes = "Gate code 4411")

    private fun visit(id: String, unitId: String, at: String, serial: String, nick: String = "UPS A", job: String = "",
                      battery: BatterySystem = BatterySystem(), path: String = "") =
        Visit(id, unitId, jobNumber = job, startedAt = at, site = site, dropboxSourcePath = path,
            unit = UpsUnit(unitId, nickname = nick, serialNumber = serial, battery = battery))

    @Test
    fun aDocumentOfAJobWithATabletVisitOnlyFillsBlanksWhileANewerOneTakesOverButTheTabletFields() {
        // t1 is the tablet visit. The imported document of the same job, a day later, differs in
        // serial and battery make.
        store.saveVisit(visit("t1", "u-1", "2025-01-10T09:00", "SN111111", job = "12345",
            battery = BatterySystem(make = "Yuasa", chemistry = "VRLA")))
        store.saveVisit(visit("imp-12345-a", "u-1", "2025-01-11T00:00", "SN999999", job = "12345",
            battery = BatterySystem(make = "Other", location = "Room 2")))
        val filled = store.loadUnit("u-1")!!
        // The tablet's serial, battery make and date stand; only the blank battery location is
        // filled from the document.
        assertEquals(listOf("SN111111", "Yuasa", "Room 2", "2025-01-10T09:00"),
            listOf(filled.unit.serialNumber, filled.unit.battery.make, filled.unit.battery.location, filled.asOf))

        // imp-b is newer and has no job, so it takes over serial and date. The tablet's battery
        // make and chemistry and the site's access notes stay.
        store.saveVisit(visit("imp-b", "u-1", "2025-02-01T00:00", "SN999999", battery = BatterySystem(make = "Other", chemistry = "Li-ion"))
            .let { it.copy(site = it.site.copy(accessNotes = "Ask at desk")) })
        val taken = store.loadUnit("u-1")!!
        assertEquals(listOf("SN999999", "Yuasa", "VRLA", "Gate code 4411", "2025-02-01T00:00"),
            listOf(taken.unit.serialNumber, taken.unit.battery.make, taken.unit.battery.chemistry, taken.site.accessNotes, taken.asOf))
    }

    @Test
    fun planSplitsOffTheDocumentOfAnotherUpsAndApplyThenUndoRewriteTheStore() {
        val doc = visit("imp-x", "u-1", "2025-06-01T00:00", "SN222222", nick = "UPS B", path = "/Work Orders/Acme - 12345-A1.docx")
        listOf(visit("v1", "u-1", "2024-03-01T09:00", "SN111111"), visit("v2", "u-1", "2025-03-01T09:00", "SN111111"), doc)
            .forEach(store::saveVisit)
        // The phase count is set on the tablet only, so no visit carries it.
        val wrong = store.loadUnit("u-1")!!.let { it.copy(unit = it.unit.copy(phases = 3)) }
        // The newest visit, imp-x, has made SN222222 the record's serial, and the hand-set phase
        // count is saved on the record.
        store.saveUnit(wrong.unit, wrong.site)
        assertEquals("SN222222", wrong.unit.serialNumber)

        // stateText names u-1, which comes back as a state reference.
        val plan = UnitRepair.plan(store.listUnits(), store.listVisits(), stateText = "open: u-1")
        // The new unit id is derived from customer, nickname and serial, as an import derives it.
        val newId = ReportImporter.unitId("Acme", "UPS B", "SN222222")
        assertEquals(listOf(UnitRepair.Move("imp-x", "u-1", newId, workOrder = true, startedAt = doc.startedAt, completed = false,
            label = "Acme / UPS B SN SN222222")), plan.moves)
        // Job and contract are read from the work order's file name, "12345-A1".
        assertEquals(listOf(UnitRepair.JobFill("imp-x", "12345", "A1")), plan.jobs)
        assertEquals(listOf("v1", "v2") to listOf("imp-x"), plan.splits.single().groups.let { (a, b) -> a.visits.map { it.id } to b.visits.map { it.id } })
        // u-1 goes back to its own serial, and a new record holds SN222222.
        assertEquals(listOf("u-1" to "SN111111", newId to "SN222222"), plan.records.map { it.unitId to it.after.unit.serialNumber })
        // The hand-set phase count survives in u-1's rebuilt record.
        assertEquals(3, plan.records.first().after.unit.phases)
        assertEquals(listOf("u-1"), plan.stateRefs)

        val journal = File(tmp.root, "repair.json")
        // apply writes what it changes to the journal, so undo can restore it.
        UnitRepair.apply(store, plan, journal, "2025-07-01T00:00")
        assertEquals(listOf(newId, "12345", "A1"), store.loadVisit("imp-x").let { listOf(it.unitId, it.jobNumber, it.contractNumber) })
        assertEquals("SN111111" to "SN222222", store.loadUnit("u-1")!!.unit.serialNumber to store.loadUnit(newId)!!.unit.serialNumber)

        // Undo from the same journal puts back the visit's unit and blank job number and the
        // hand-set u-1 record, and removes the new unit.
        assertEquals(1, UnitRepair.undo(store, journal))
        assertEquals(listOf("u-1", ""), store.loadVisit("imp-x").let { listOf(it.unitId, it.jobNumber) })
        assertEquals(wrong, store.loadUnit("u-1"))
        assertNull(store.loadUnit(newId))
    }

    @Test
    fun mergeUnitsMovesTheVisitsDropsTheOtherRecordAndTakesTheNewestVisit() {
        store.saveVisit(visit("v1", "u-a", "2024-03-01T09:00", "SN111111"))
        store.saveVisit(visit("v2", "u-b", "2025-03-01T09:00", "SN111111", nick = "UPS A (new name)"))
        assertEquals(1, store.mergeUnits("u-b", "u-a"))
        // visitsFor lists newest first; v2 now sits under u-a.
        assertEquals(listOf("v2", "v1"), store.visitsFor("u-a").map { it.id })
        assertEquals("u-a", store.loadVisit("v2").unit.id)
        assertNull(store.loadUnit("u-b"))
        // The merged record takes the newest visit's nickname and date.
        assertEquals("UPS A (new name)" to "2025-03-01T09:00", store.loadUnit("u-a")!!.let { it.unit.nickname to it.asOf })
    }
}
