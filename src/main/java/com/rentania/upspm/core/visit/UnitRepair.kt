package com.rentania.upspm.core.visit

import com.rentania.upspm.core.legacy.ReportImporter
import kotlinx.serialization.Serializable
import java.io.File

/**
 * Repairing units whose visits were joined onto the wrong record.
 *
 * [plan] splits each unit's visits into groups that identify as distinct
 * units, merges groups that look like one unit renamed, fills job numbers
 * from document file names ([jobFromName]) and re-folds unit records.
 * [apply] carries a plan out under a journal that [undo] reverts.
 */
object UnitRepair {
    data class RecordFix(
        val unitId: String,
        val after: UnitSnapshot,
        val why: String,
    )

    data class JobFill(
        val visitId: String,
        val job: String,
        val contract: String,
    )

    data class Move(
        val visitId: String,
        val from: String,
        val to: String,
        /** Source path lies under a `Work Orders` folder. */
        val workOrder: Boolean,
        val startedAt: String,
        val completed: Boolean,
        /** Customer, nickname and serial, already formatted for display. */
        val label: String,
    )

    /** One unit and the groups its visits fall into. */
    data class Split(
        val unitId: String,
        val groups: List<Group>,
    )

    /** Visits that stay together; [keeps] marks the group keeping the original unit id. */
    data class Group(
        val unitId: String,
        val keeps: Boolean,
        val visits: List<Visit>,
    )

    /**
     * The repair to make, in full. Records are already folded; [stateRefs]
     * are moved-from unit ids that appear in the state text.
     */
    data class Plan(
        val splits: List<Split>,
        val moves: List<Move>,
        val jobs: List<JobFill>,
        val records: List<RecordFix>,
        val stateRefs: List<String>,
    ) {
        /**
         * Splits need no check of their own: every split has a non-keeper group with visits, which
         * adds moves.
         */
        val empty: Boolean
            get() = moves.isEmpty() && jobs.isEmpty() && records.isEmpty()
    }

    @Serializable
    data class JournalUnit(
        val id: String,
        /** null → the unit file didn't exist before repair and must be deleted on undo. */
        val before: String? = null,
    )

    @Serializable
    data class Journal(
        val createdAt: String,
        val visits: List<JournalVisit>,
        val units: List<JournalUnit>,
    )

    /**
     * Lazy prefix, then "-", then a 4–6 digit job, "-", and an alphanumeric contract that must end
     * the name.
     */
    private val ONE_SEPARATOR = Regex("""^(.+?)\s*-\s*(\d{4,6})-([A-Za-z0-9]+)$""")

    /**
     * Job and Generex contract from a work-order file name.
     * `Site - 12345-A1234.docx` → ("12345", "A1234"). Null when the name
     * doesn't carry one.
     */
    fun jobFromName(path: String): Pair<String, String>? {
        /**
         * Only '/' separates directories. The .docx suffix is removed in any letter case.
         */
        val base = path.substringAfterLast('/').replace(Regex("(?i)\\.docx$"), "")
        val m = ONE_SEPARATOR.find(base) ?: return null
        return m.groupValues[2] to m.groupValues[3]
    }

    /** Canonical visit order: start time, then id. */
    private fun order(v: Visit): String = "${v.startedAt}|${v.id}"

    // --- offline analysis ------------------------------------------------

    /**
     * Loads every readable visit with its bulky fields (readings, notes,
     * capture, remarks) emptied.
     */
    fun loadLight(store: FileStore): List<Visit> =
        (store.visitsDir.listFiles { f -> f.isDirectory } ?: emptyArray()).mapNotNull { d ->
            runCatching { VisitJson.decode(File(d, "visit.json").readText()) }.getOrNull()
        }.map { v ->
            v.copy(
                parameters = emptyMap(),
                stringTests = emptyList(),
                generexCapture = GenerexCapture(),
                serviceNotes = ServiceNotes(),
                memo = "",
                parameterTablesXml = emptyList(),
            )
        }

    /**
     * The unit record [visits] imply, folded in visit order onto [unitId].
     */
    fun fold(unitId: String, visits: List<Visit>): UnitSnapshot? {
        var rec: UnitSnapshot? = null
        fun hasWorkbookSibling(j: String) = visits.any { !UnitRecords.isDocument(it) && it.jobNumber == j }
        // Ordering compares "startedAt|id" as text, so equal start times fall back to the id.
        for (v in visits.sortedBy { order(it) }) {
            // Each visit is re-pointed to unitId, so a split group folds onto its new id.
            val w = v.copy(unitId = unitId, unit = v.unit.copy(id = unitId))
            // When next yields null, the previous record is kept. The sibling check sees every
            // visit passed in, not only those folded so far.
            rec = UnitRecords.next(rec, w) { hasWorkbookSibling(v.jobNumber) } ?: rec
        }
        return rec
    }

    fun plan(units: List<UnitSnapshot>, visits0: List<Visit>, stateText: String = ""): Plan {
        val byId = units.associateBy { it.unit.id }
        val files = visits0.filter { UnitRecords.isDocument(it) }

        // Documents without a job number take job and Generex contract from
        // their file name.
        val jobs = files.filter { it.jobNumber.isBlank() }.mapNotNull { v ->
            val path = v.dropboxSourcePath.ifBlank { v.workOrderPath }
            jobFromName(path)?.let { (job, contract) -> JobFill(v.id, job, contract) }
        }
        // Only documents that had a blank job get a fill.
        val jobOf = jobs.associateBy { it.visitId }
        // Visits with the filled job and contract.
        val visits = visits0.map { v ->
            jobOf[v.id]?.let { j ->
                v.copy(jobNumber = j.job, contractNumber = v.contractNumber.ifBlank { j.contract })
            } ?: v
        }

        // Grouping sees the filled jobs, so mergeRenames can refuse groups that share a filled
        // job.
        val byUnit = visits.groupBy { it.unitId }

        // --- record splits -------------------------------------------------------

        val records = ArrayList<RecordFix>()
        val splits = ArrayList<Split>()
        val moves = ArrayList<Move>()
        // Seeded with every unit id that has visits. Each new id is added too, so no two groups
        // are given the same id.
        val touchedUnits = HashSet<String>(byUnit.keys + byId.keys)

        // Units are taken in id order so new ids come out the same on every run.
        for ((uid, vs) in byUnit.entries.sortedBy { it.key }) {
            // Group visits by identity match, in date order, the most
            // frequent offices first.
            val groups = ArrayList<MutableList<Visit>>()
            val office = vs.groupingBy { UnitIdentity.officeOf(it) }.eachCount()
            // Sort by day first, then by how often the visit's office occurs on this unit, most
            // frequent first, then by start time and id. On a given day, the most common office
            // seeds the groups.
            for (v in vs.sortedWith(compareBy<Visit>({ it.startedAt.take(10) }, { -(office[UnitIdentity.officeOf(it)] ?: 0) }, { order(it) }))) {
                // Groups are wrapped as "g0", "g1", … so the matched id can be parsed back into an
                // index into groups.
                val hits = groups.mapIndexed { i, g -> UnitIdentity.Known("g$i", null, g) }
                val hit = UnitIdentity.match(v, hits)
                if (hit == null) groups.add(mutableListOf(v)) else groups[hit.unit.id.removePrefix("g").toInt()].add(v)
            }

            // Groups that look like one unit renamed become one group again.
            mergeRenames(groups)

            // Every unit here has at least one visit, so this means exactly one group. Units with
            // no current record are skipped.
            if (groups.size < 2) {
                // No split; re-fold and restore fields the fold leaves unset.
                val current = byId[uid] ?: continue
                val refolded = fold(uid, vs) ?: continue
                val restored = restoreTabletFields(current, refolded)
                if (restored != current) records.add(RecordFix(uid, restored, "tablet-only fields restored"))
                continue
            }

            // Most non-document visits keeps the id; then the larger group,
            // then the latest visit.
            val keeper = groups.maxWith(compareBy<MutableList<Visit>>({ it.count { v -> !UnitRecords.isDocument(v) } }, { it.size }, { it.maxOf { v -> v.startedAt } }))
            val out = ArrayList<Group>()
            for (g in groups) {
                val id = if (g === keeper) uid else {
                    // Key the new unit off its newest visit.
                    val newest = g.maxBy { order(it) }
                    val base = ReportImporter.unitId(newest.site.customerName, newest.unit.nickname, newest.unit.serialNumber)
                    UnitIdentity.newUnitId(newest.copy(unit = newest.unit.copy(id = base))) { it in touchedUnits }
                        .also { touchedUnits.add(it) }
                }
                out.add(Group(id, g === keeper, g))

                // New ids have no record in byId, so any non-null fold is added for them.
                fold(id, g)
                    ?.let { f -> if (g === keeper) byId[id]?.let { restoreTabletFields(f, it) } ?: f else f }
                    ?.takeIf { it != byId[id] }
                    ?.let { rec ->
                        records.add(
                            RecordFix(
                                id,
                                rec,
                                if (g === keeper) "record of the unit kept" else "new unit from a split of $uid",
                            ),
                        )
                    }
                if (g !== keeper) {
                    for (v in g) {
                        moves.add(
                            Move(
                                v.id, uid, id,
                                workOrder = v.dropboxSourcePath.contains("/Work Orders/", ignoreCase = true),
                                startedAt = v.startedAt,
                                completed = v.completed,
                                label = "${v.site.customerName} / ${v.unit.nickname} SN ${v.unit.serialNumber}",
                            ),
                        )
                    }
                }
            }

            splits.add(Split(uid, out))
        }

        // This is a plain substring search of stateText for each distinct moved-from id. An empty
        // stateText yields none.
        return Plan(splits, moves, jobs, records, moves.map { it.from }.toSet().filter { stateText.contains(it) })
    }

    /**
     * Merges pairs of groups that look like one unit renamed: neither side
     * has an id serial, they share a normalized serial and an address, and
     * either share a nickname or have digits in every serial. Groups that
     * share a job number or a visit day are never merged.
     */
    fun mergeRenames(groups: MutableList<MutableList<Visit>>) {
        // Empty values are dropped, so blank serials, nicknames or addresses never count as
        // shared.
        fun set(g: List<Visit>, f: (Visit) -> String): Set<String> = g.map(f).filter { it.isNotEmpty() }.toSet()

        fun renamed(a: List<Visit>, b: List<Visit>): Boolean {
            if (set(a) { UnitIdentity.idSerial(it.unit.serialNumber) }.isNotEmpty() ||
                set(b) { UnitIdentity.idSerial(it.unit.serialNumber) }.isNotEmpty()
            ) return false
            val raw = { v: Visit -> UnitIdentity.normSerial(v.unit.serialNumber) }
            val nick = { v: Visit -> UnitIdentity.normName(v.unit.nickname) }
            val addr = { v: Visit -> UnitIdentity.normName(v.site.address) }
            val serial = set(a, raw) intersect set(b, raw)
            val digits = { g: List<Visit> -> g.all { v -> v.unit.serialNumber.any { it.isDigit() } } }
            val named = serial.isNotEmpty() && digits(a) && digits(b) ||
                (set(a, nick) intersect set(b, nick)).isNotEmpty()
            if (serial.isEmpty() || !named || (set(a, addr) intersect set(b, addr)).isEmpty()) return false
            return a.none { x ->
                b.any { y ->
                    x.jobNumber.isNotBlank() && x.jobNumber == y.jobNumber ||
                        x.startedAt.length >= 10 && x.startedAt.take(10) == y.startedAt.take(10)
                }
            }
        }

        // Each merge restarts the scan from the first group, because a merged group can match
        // groups it did not match before. The loop ends because every round removes one group.
        while (true) {
            val pair = groups.indices.firstNotNullOfOrNull { i ->
                (i + 1 until groups.size).firstOrNull { j -> renamed(groups[i], groups[j]) }?.let { i to it }
            } ?: break
            // The receiver groups[pair.first] is read before removeAt runs, and pair.second is
            // always greater than pair.first, so the removal never shifts the group being merged
            // into.
            groups[pair.first].addAll(groups.removeAt(pair.second))
        }
    }

    /**
     * The current record, with phases, batteries per chart and the
     * battery's reference impedance, amp-hours and chemistry taken from
     * the fold where the current record leaves them unset.
     */
    private fun restoreTabletFields(current: UnitSnapshot, folded: UnitSnapshot): UnitSnapshot =
        current.copy(
            unit = current.unit.copy(
                phases = if (current.unit.phases != 0) current.unit.phases else folded.unit.phases,
                batteriesPerChart = if (current.unit.batteriesPerChart != 0) current.unit.batteriesPerChart else folded.unit.batteriesPerChart,
                battery = current.unit.battery.copy(
                    referenceImpedanceMilliOhm = current.unit.battery.referenceImpedanceMilliOhm.ifEmpty {
                        folded.unit.battery.referenceImpedanceMilliOhm
                    },
                    ampHours = current.unit.battery.ampHours ?: folded.unit.battery.ampHours,
                    chemistry = current.unit.battery.chemistry.ifBlank { folded.unit.battery.chemistry },
                ),
            ),
        )

    // --- dedup -------------------------------------------------------------------

    /**
     * Visits imported more than once: groups of visits with the same unit,
     * day and readings.
     */
    fun duplicates(store: FileStore): List<List<Visit>> {
        val vs = (store.visitsDir.listFiles { f -> f.isDirectory } ?: emptyArray())
            .mapNotNull { runCatching { VisitJson.decode(File(it, "visit.json").readText()) }.getOrNull() }
            .filter { it.startedAt.length >= 10 && (it.parameters.isNotEmpty() || it.stringTests.isNotEmpty()) }
        // Readings are compared by value. Visits without a ten-character date or without any
        // readings were filtered out and never pair.
        return vs.groupBy { Triple(it.unitId, it.startedAt.take(10), it.parameters to it.stringTests) }
            .values.filter { it.size > 1 }
            .map { g -> g.sortedBy { it.id } }
            .sortedBy { it.first().startedAt }
    }

    // --- apply ------------------------------------------------------------------

    @Serializable
    data class JournalVisit(
        val id: String,
        val oldUnitId: String,
        val newUnitId: String,
        val oldJob: String,
        val oldContract: String,
        val newJob: String,
        val newContract: String,
    )

    /**
     * Applies [plan] under a journal: records each changed visit's old and
     * new unit, job and contract and each record's previous unit file,
     * writes the journal, then rewrites the visits and saves the records.
     */
    fun apply(store: FileStore, plan: Plan, journal: File, now: String) {
        val moveOf = plan.moves.associateBy { it.visitId }
        val jobOf = plan.jobs.associateBy { it.visitId }

        /**
         * A visit that is both moved and job-filled gets a single entry. Ids are sorted so the
         * journal order is stable.
         */
        val jv = (moveOf.keys + jobOf.keys).sorted().map { id ->
            val v = store.loadVisit(id)
            val j = jobOf[id]
            JournalVisit(
                id, v.unitId, moveOf[id]?.to ?: v.unitId,
                oldJob = v.jobNumber, oldContract = v.contractNumber,
                newJob = j?.job ?: v.jobNumber,
                newContract = if (j != null && v.contractNumber.isBlank()) j.contract else v.contractNumber,
            )
        }
        // Previous contents of every unit file the records rewrite, taken
        // before anything is written.
        val ju = plan.records.map { r ->
            val prev = File(store.unitsDir, "${r.unitId}.json").takeIf { it.exists() }?.readText()
            JournalUnit(r.unitId, prev)
        }

        /**
         * The journal is written before any visit or unit file changes, so a failure partway
         * through still leaves something undo can revert.
         */
        FileStore.writeAtomic(journal, VisitJson.format.encodeToString(Journal.serializer(), Journal(now, jv, ju)))

        for (e in jv) {
            val v = store.loadVisit(e.id)
            store.writeVisitFile(
                v.copy(
                    unitId = e.newUnitId,
                    jobNumber = e.newJob,
                    contractNumber = e.newContract,
                    unit = v.unit.copy(id = e.newUnitId),
                ),
            )
        }
        /**
         * Records are saved after every visit is rewritten.
         */
        for (r in plan.records) store.saveUnit(r.after.unit, r.after.site, r.after.asOf)
    }

    /**
     * Reverts what the journal recorded: visits go back to their old unit,
     * and to their old job and contract where those are unchanged since;
     * unit files get their previous contents or are deleted where there
     * were none. Returns the number of journaled visits.
     */
    fun undo(store: FileStore, journal: File): Int {
        val j = VisitJson.format.decodeFromString(Journal.serializer(), journal.readText())
        for (e in j.visits) {
            // Visits that no longer load are skipped, but they still count in the returned number.
            val v = runCatching { store.loadVisit(e.id) }.getOrNull() ?: continue
            store.writeVisitFile(
                v.copy(
                    unitId = e.oldUnitId,
                    jobNumber = if (v.jobNumber == e.newJob) e.oldJob else v.jobNumber,
                    contractNumber = if (v.contractNumber == e.newContract) e.oldContract else v.contractNumber,
                    unit = v.unit.copy(id = e.oldUnitId),
                ),
            )
        }
        for (u in j.units) {
            val f = File(store.unitsDir, "${u.id}.json")
            // A null before means the file is deleted.
            u.before?.let { FileStore.writeAtomic(f, it) } ?: f.delete()
        }
        return j.visits.size
    }
}
