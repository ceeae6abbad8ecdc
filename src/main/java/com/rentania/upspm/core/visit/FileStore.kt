package com.rentania.upspm.core.visit

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset

// --- Persistence ------------------------------------------------------------

class FileStore(val root: File) {
    val visitsDir = File(root, "visits").apply { mkdirs() }
    val unitsDir = File(root, "units").apply { mkdirs() }

    /** visitsFor() would otherwise decode every visit.json; this index keys off
     *  lastModified so a visit is decoded again only when its file changed.
     *  Value is (file lastModified at cache time, unitId). */
    private val unitIndex = HashMap<String, Pair<Long, String>>()

    /** The visit directory for an id, created if missing. */
    fun visitDir(id: String): File = File(visitsDir, requireId(id)).apply { mkdirs() }

    /** The directory only if the visit exists — never a stray mkdirs() from a
     *  mistyped id. */
    fun visitDirIfExists(id: String): File? =
        File(visitsDir, requireId(id)).takeIf { it.isDirectory }

    /** The unit register file for a unit id. */
    fun unitFile(id: String): File = File(unitsDir, "${requireId(id)}.json")

    /** All visits, newest first by startedAt. Unreadable visit files are skipped. */
    fun listVisits(): List<Visit> =
        (visitsDir.listFiles { f -> f.isDirectory } ?: emptyArray())
            .mapNotNull { d -> runCatching { VisitJson.decode(File(d, "visit.json").readText()) }.getOrNull() }
            .sortedByDescending { it.startedAt }

    /** One visit. Throws when the id is invalid or the visit file is missing; a
     *  corrupt visit.json throws too. */
    fun loadVisit(id: String): Visit {
        val f = File(File(visitsDir, requireId(id)), "visit.json")
        // Checked first so a missing visit reports its id and directory instead of failing in
        // readText.
        require(f.exists()) { "No visit '$id' under ${visitsDir.path}" }
        return VisitJson.decode(f.readText())
    }

    /** Writes a visit file atomically and keeps the unit index current when it
     *  is already populated (a cold index is filled on the next scan). */
    fun writeVisitFile(v: Visit) {
        val f = File(visitDir(v.id), "visit.json")
        writeAtomic(f, VisitJson.encode(v))
        // The stamp is read after the write, so the next visitsFor finds it unchanged and does not
        // decode this file again.
        synchronized(unitIndex) { if (unitIndex.isNotEmpty()) unitIndex[v.id] = f.lastModified() to v.unitId }
    }

    /** Save a visit, then update the unit snapshot derived from it
     *  (UnitRecords.next decides whether and how). */
    fun saveVisit(v: Visit) {
        // The visit file is written before the unit lock is taken, so it stays saved even if the
        // unit update throws.
        writeVisitFile(v)
        // Same unit lock as saveImportedUnit: the read-modify-write of the unit
        // file must not interleave with another save of the same unit.
        synchronized(unitLock(v.unit.id)) {
            UnitRecords.next(loadUnit(v.unit.id), v) { tabletVisitOfJob(v.unit.id, v.jobNumber) }
                ?.let { saveUnit(it.unit, it.site, it.asOf) }
        }
    }

    /** Update the unit snapshot for an imported visit, without writing the
     *  visit file itself. */
    fun saveImportedUnit(v: Visit) {
        synchronized(unitLock(v.unit.id)) {
            val run = UnitRecords.next(loadUnit(v.unit.id), v) { tabletVisitOfJob(v.unit.id, v.jobNumber) }
            if (run != null) saveUnit(run.unit, run.site, run.asOf)
        }
    }

    /** Whether a non-imported visit with this jobNumber exists under the given
     *  unit. Imported visits live in "imp-" directories and are skipped; bad JSON
     *  is skipped as well. */
    private fun tabletVisitOfJob(unitId: String, jobNumber: String): Boolean {
        if (jobNumber.isBlank()) return false
        // "imp-" directories hold imported office docs and never count as tablet visits.
        return (visitsDir.listFiles { f -> f.isDirectory && !f.name.startsWith("imp-") }
            ?: emptyArray()).any { d ->
            runCatching { VisitJson.decode(File(d, "visit.json").readText()) }.getOrNull()
                ?.let { it.unitId == unitId && it.jobNumber == jobNumber } == true
        }
    }

    /** An earlier visit of the same unit that this visit duplicates: same day,
     *  same parameters and string tests, and no conflicting office number (or a
     *  matching serial). [history] defaults to visitsFor. */
    fun duplicateOf(v: Visit, history: ((String) -> List<Visit>)? = null): Visit? {
        // A visit without a full date matches nothing: startedAt.take(10) would
        // otherwise equal that of any other dateless visit.
        if (v.startedAt.length < 10) return null
        // A visit with no content has nothing to compare by.
        if (v.parameters.isEmpty() && v.stringTests.isEmpty()) return null

        val o1 = UnitIdentity.officeOf(v)
        val s = UnitIdentity.idSerial(v.unit.serialNumber)
        val lookup = history ?: { id: String -> visitsFor(id) }
        return lookup(v.unitId).firstOrNull { ok ->
            if (ok.id == v.id) return@firstOrNull false // the visit itself
            // Only the first ten characters are compared, so two visits on the same day with
            // different times still match.
            if (ok.startedAt.take(10) != v.startedAt.take(10)) return@firstOrNull false
            if (ok.parameters != v.parameters) return@firstOrNull false
            if (!StringTest.same(ok.stringTests, v.stringTests)) return@firstOrNull false
            // Office numbers only count when both sides have one.
            val o2 = UnitIdentity.officeOf(ok)
            // The candidate is a duplicate when either office number is empty, they are equal, or
            // a shared non-empty serial bridges differing ones.
            o1.isEmpty() || o2.isEmpty() || o2 == o1 ||
                // Differing office numbers: a shared non-empty serial still
                // identifies the same unit.
                (s.isNotEmpty() && s == UnitIdentity.idSerial(ok.unit.serialNumber))
        }
    }

    /** Per-unit lock for the whole unit file, so writes of the same unit are
     *  serialized while different units stay independent. */
    private fun unitLock(id: String) = unitLocks.computeIfAbsent(unitFile(id).absolutePath) { Any() }

    /** Persist a unit snapshot whole. A blank [asOf] keeps the stamp already on
     *  file (or "" when there is none). */
    fun saveUnit(unit: UpsUnit, site: Site, asOf: String = "") = synchronized(unitLock(unit.id)) {
        val f = unitFile(unit.id)
        // This calls loadUnit under the lock saveVisit may already hold. JVM monitors are
        // reentrant, so this does not deadlock.
        val stamped = asOf.ifBlank { loadUnit(unit.id)?.asOf ?: "" }
        writeAtomic(f, VisitJson.format.encodeToString(
            UnitSnapshot.serializer(),
            UnitSnapshot(unit, site, stamped),
        ))
    }

    /** Unit file, or null (id not of this store's format, or no file). */
    fun loadUnit(id: String): UnitSnapshot? {
        // An invalid id gives null here, where loadVisit and visitDir throw.
        if (!validId(id)) return null
        val f = unitFile(id)
        // A corrupt unit file throws here, unlike listUnits, which skips it.
        return if (f.exists()) VisitJson.format.decodeFromString(UnitSnapshot.serializer(), f.readText()) else null
    }

    /** All units. Bad files are skipped rather than failing the whole listing. */
    fun listUnits(): List<UnitSnapshot> =
        (unitsDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { f -> runCatching {
                VisitJson.format.decodeFromString(UnitSnapshot.serializer(), f.readText())
            }.getOrNull() }
            .sortedBy { it.site.customerName }

    /** A unit's visits, newest first. The unit index is refreshed first: only
     *  visit files whose lastModified changed are decoded again, and entries of
     *  removed visits are dropped. */
    fun visitsFor(unitId: String): List<Visit> {
        val candidates = synchronized(unitIndex) {
            val dirs = visitsDir.listFiles { f -> f.isDirectory } ?: emptyArray()
            val present = HashSet<String>()
            for (d in dirs) {
                val f = File(d, "visit.json")
                if (!f.exists()) continue
                present += d.name
                val stamp = f.lastModified()
                // A file whose decode fails keeps its earlier entry and stale stamp, so it is
                // decoded again on every call until it reads cleanly.
                if (unitIndex[d.name]?.first != stamp) {
                    val uid = runCatching { VisitJson.decode(f.readText()).unitId }.getOrNull()
                        ?: continue
                    unitIndex[d.name] = stamp to uid
                }
            }
            // Drops entries for directories that were removed or no longer hold a visit.json.
            unitIndex.keys.retainAll(present)
            // The keys are copied to a list so they can be used after the lock is released.
            unitIndex.filterValues { it.second == unitId }.keys.toList()
        }
        // Decode outside the index lock. A visit that vanished or cannot be read
        // since the index was built is skipped.
        return candidates
            .mapNotNull { id -> runCatching { loadVisit(id) }.getOrNull() }
            .sortedByDescending { it.startedAt }
    }

    /** Which unit does this visit belong to? Returns the visit on that unit and
     *  a reason when it was moved (null when it stays where it is).
     *
     *  In priority order:
     *   1) the visit is already filed on disk under a unit → keep that unit.
     *   2) an existing unit matched by UnitIdentity.match → file it there.
     *   3) otherwise a new unit id from UnitIdentity.newUnitId. */
    fun resolveUnit(v: Visit, history: ((String) -> List<Visit>)? = null): Pair<Visit, String?> {
        // (1) already filed — keep the unit recorded in the visit file.
        val linked = v.id.takeIf { validId(it) }
            ?.let { File(File(visitsDir, it), "visit.json").takeIf(File::isFile) }
            ?.let { runCatching { VisitJson.decode(it.readText()).unitId }.getOrNull() }
        if (!linked.isNullOrBlank()) {
            // Returned unchanged only when both the top-level unitId and unit.id equal the filed
            // unit. Otherwise both are rewritten.
            if (linked == v.unit.id && linked == v.unitId) return v to null
            val kept = v.copy(unitId = linked, unit = v.unit.copy(id = linked))
            return kept to "kept on unit $linked, where visit ${v.id} is filed"
        }

        val units = listUnits()
        val identify = history ?: { unitId: String -> visitsFor(unitId) }

        // (2) find an existing unit whose history the visit matches.
        val known = UnitIdentity.candidates(v, units).map { u ->
            UnitIdentity.Known(u.unit.id, u, identify(u.unit.id).filter { it.id != v.id })
        }
        val match = UnitIdentity.match(v, known, ::officeDocsOfJob)
        // Existing ids, so newUnitId avoids reusing one.
        val ids = units.mapTo(HashSet()) { it.unit.id }

        // (3) no match — a new unit id that does not collide with existing units.
        val resolvedId = match?.unit?.id ?: UnitIdentity.newUnitId(v) { ids.contains(it) }

        // The visit's own unit part must agree with the resolved id.
        if (resolvedId == v.unit.id) return v to null

        val unit = v.unit.copy(id = resolvedId)
        val onUnit = v.copy(unitId = resolvedId, unit = unit)

        val reason = when {
            match != null -> "filed under existing unit $resolvedId " +
                "(${match.unit.record?.site?.customerName} / ${match.unit.record?.unit?.nickname}): ${match.why}"
            else -> {
                // The unit the visit previously pointed at, for the message.
                val near = units.firstOrNull { it.unit.id == v.unit.id }
                // Empty when the id the visit pointed at has no unit file.
                val nearName = near?.let { "${it.site.customerName} / ${it.unit.nickname}" }.orEmpty()
                "new unit $resolvedId: ${v.unit.id} is another UPS ($nearName)"
            }
        }
        return onUnit to reason
    }

    /** Imported office docs of a job number: visits in "imp-<job>-..." directories.
     *  Only all-digit job numbers are looked up. Files are read directly and
     *  unreadable ones are skipped, as in listVisits. */
    fun officeDocsOfJob(job: String): List<Visit> {
        val j = job.trim()
        // The trailing dash in the prefix keeps job "12" from matching "imp-123-...".
        if (j.isEmpty() || !j.all(Char::isDigit)) return emptyList()
        return (visitsDir.listFiles { f -> f.isDirectory && f.name.startsWith("imp-$j-") }
            ?: emptyArray()).mapNotNull { d ->
                runCatching { VisitJson.decode(File(d, "visit.json").readText()) }.getOrNull()
            }
    }

    /** Merge one unit into another: move all of the "from" visits to "to", delete
     *  the "from" unit file, and refresh the "to" unit's asOf stamp. Returns the
     *  number of moved visits.
     *
     *  Order: visits first, then the unit file. A crash in between leaves the
     *  "from" unit file with no visits; repeating the merge finishes it. */
    fun mergeUnits(fromId: String, toId: String): Int {
        require(fromId != toId) { "same unit" }
        require(validId(fromId)) { "not a valid id" }
        require(validId(toId)) { "not a valid id" }
        // Read before any visit moves, so the asOf compared below is the pre-merge stamp. A
        // missing target throws before anything changes.
        val target = loadUnit(toId) ?: error("No unit $toId")
        var moved = 0
        // The list of visits is taken once. Visits written to "from" after this point are not
        // moved.
        for (v in visitsFor(fromId)) {
            // Keep the top-level unitId and unit.id consistent.
            writeVisitFile(v.copy(unitId = toId, unit = v.unit.copy(id = toId)))
            moved++
        }
        unitFile(fromId).delete() // tolerates a missing file
        // The newest visit updates the "to" unit only when it is not older than
        // the unit's recorded stamp.
        visitsFor(toId).maxByOrNull { it.startedAt }
            ?.takeIf { it.startedAt >= target.asOf }
            ?.let { saveUnit(it.unit, it.site, it.startedAt) }
        // Visits only. The deleted "from" unit file is not counted.
        return moved
    }

    /** Reference visit per VisitFactory.previousFor. When [beforeVisitId] names a
     *  visit of the unit, the reference is the one before it; otherwise
     *  VisitFactory.pickPrevious chooses among the other visits. */
    fun previousVisit(unitId: String, beforeVisitId: String?): Visit? {
        val list = visitsFor(unitId)
        val base = beforeVisitId?.let { id -> list.find { it.id == id } }
        // When beforeVisitId names no visit of this unit, the filter removes nothing and every
        // visit is a candidate.
        return if (base != null) VisitFactory.previousFor(base, list)
            else VisitFactory.pickPrevious(list.filter { it.id != beforeVisitId })
    }

    /** The newest visit of the unit by startedAt, excluding [beforeVisitId]. */
    fun latestVisit(unitId: String, beforeVisitId: String?): Visit? =
        visitsFor(unitId).filter { it.id != beforeVisitId }.maxByOrNull { it.startedAt }

    /** Move the visit directory into trash/visits under a timestamped name.
     *  false — valid id but no directory. */
    fun trashVisit(id: String): Boolean {
        val dir = File(visitsDir, requireId(id))
        if (!dir.isDirectory) return false
        val trash = File(root, "trash/visits").apply { mkdirs() }
        // Colons are replaced so the name avoids a character some file systems forbid.
        // LocalDateTime.toString omits seconds when they are zero, so stamps can differ in length.
        val stamp = LocalDateTime.now(ZoneOffset.UTC).withNano(0).toString()
            .replace(":", "-") + "Z"
        var target = File(trash, "$id-$stamp")
        var n = 1
        // The first clash gets suffix "-2", since n is incremented before use.
        while (target.exists()) target = File(trash, "$id-$stamp-${++n}")
        // Files.move, not renameTo: a failure throws instead of returning false.
        java.nio.file.Files.move(dir.toPath(), target.toPath())
        return true
    }

    /** A fresh visit for this unit, with previous/header resolved by VisitFactory. */
    fun newVisit(unit: UpsUnit, site: Site): Visit =
        LocalDateTime.now().let { now ->
            val id = unit.id
            VisitFactory.startFor(id, visitsFor(unit.id), now = now).let { start ->
                VisitFactory.newVisit(unit, site, start.previous, start.header, now, start.history)
            }
        }

    /** Unit lookup by id or by name: exact id first, then a substring over the
     *  customer name, nickname and serial (one match only). */
    fun findUnit(query: String): UnitSnapshot? {
        // A query that is not a valid id returns null here and falls through to the name search.
        loadUnit(query)?.let { return it }
        val q = query.lowercase()
        // singleOrNull gives null for no match and for several. An empty query matches every unit,
        // so it finds one only when the store holds exactly one unit.
        return listUnits()
            .filter { "${it.site.customerName} ${it.unit.nickname} ${it.unit.serialNumber}"
                .lowercase().contains(q) }
            .singleOrNull()
    }

    companion object {
        /** One lock object per unit file, shared by all store instances. */
        private val unitLocks = java.util.concurrent.ConcurrentHashMap<String, Any>()

        /** Makes temporary file names unique across concurrent writers. */
        private val tmpCounter = java.util.concurrent.atomic.AtomicLong()

        /** Writes to a temporary file and moves it over the target, atomically
         *  where possible; falls back to a plain replace and, failing that, a
         *  direct write. */
        fun writeAtomic(target: File, text: String) {
            // The temporary file sits in the target's own directory so the move is a rename within
            // one file system. The counter keeps two writes of the same target apart, and the
            // ".tmp" ending keeps listUnits from reading it as a unit.
            val tmp = File(target.parentFile,
                ".${target.name}.${tmpCounter.incrementAndGet()}.tmp")
            tmp.writeText(text)
            val src = tmp.toPath()
            val dst = target.toPath()
            var moved = false
            // At most 20 attempts with 10 ms pauses, about 200 ms, before falling back to a
            // non-atomic replace.
            for (attempt in 0 until 20) {
                // AtomicMoveNotSupportedException and AccessDeniedException both extend
                // FileSystemException, so they must stay above the general catch or they would be
                // retried as ordinary errors.
                try {
                    java.nio.file.Files.move(src, dst,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                    moved = true
                    break
                } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
                    // Atomic move is impossible here; retrying is useless.
                    break
                } catch (_: java.nio.file.AccessDeniedException) {
                    Thread.sleep(10) // target briefly locked; retry
                } catch (_: java.nio.file.FileSystemException) {
                    // Other transient file-system errors; retry.
                    Thread.sleep(10)
                }
            }
            if (!moved) {
                try {
                    java.nio.file.Files.move(src, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                } catch (_: java.io.IOException) {
                    // Last resort: drop the temporary file and write the target in place.
                    tmp.delete()
                    // Here the target is overwritten in place, so a crash during this write can
                    // leave it partial.
                    target.writeText(text)
                }
            }
        }

        /**
         * The character class has no '.', '/' or '\\', so an id can never form "..", a separator
         * or a path. Length is 1 to 128.
         */
        private val ID = Regex("^[A-Za-z0-9_-]{1,128}$")

        fun validId(id: String) = ID.matches(id) // no path characters

        /** An id that ends up in a path — checked here rather than by the caller. */
        fun requireId(id: String): String {
            require(validId(id)) { "not a valid id" }
            return id
        }

        /** A plain file name: non-empty, at most 255 characters, not "." or "..",
         *  and without path separators or control characters. */
        fun validFileName(name: String): Boolean {
            if (name.isEmpty() || name.length > 255 || name == "." || name == "..") return false
            if (name.any { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7F }) return false
            return true
        }

        /** A valid file name resolved under [parent]; its canonical parent must be
         *  the canonical [parent], so symlinks cannot lead outside. */
        fun childOf(parent: File, name: String): File {
            require(validFileName(name)) { "not a valid file name" }
            val f = File(parent, name)
            // canonicalFile resolves symlinks, so a child that is a link to somewhere else fails
            // this check.
            if (f.canonicalFile.parentFile != parent.canonicalFile)
                throw IllegalArgumentException("not a valid file name")
            return f
        }

        /** A photo reference: "photos/<name>" or a bare file name. */
        fun validPhotoFile(path: String): Boolean = when {
            // Only one level is allowed: "photos/a/b" leaves "a/b", which the separator check
            // rejects.
            path.startsWith("photos/") -> validFileName(path.removePrefix("photos/"))
            else -> validFileName(path)
        }

        /** A photo file in the visit dir by its stored reference, or null when the
         *  reference is not a valid photo path. */
        fun photoFile(dir: File, path: String): File? = runCatching {
            if (path.startsWith("photos/"))
                childOf(File(dir, "photos"), path.removePrefix("photos/"))
            else childOf(dir, path)
        }.getOrNull()
    }
}
