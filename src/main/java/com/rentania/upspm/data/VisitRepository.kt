package com.rentania.upspm.data

import android.content.Context
import com.rentania.upspm.core.visit.ReportPrint
import com.rentania.upspm.core.visit.Signature
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitFiles
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.util.PerfLog
import java.io.File
import java.time.LocalDateTime
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * أرشيف الزيارات على الجهاز.
 *
 * كل زيارة مجلّد: <filesDir>/visits/<id>/
 *   ├── visit.json          (بيانات الزيارة)
 *   ├── sync.json           (حالة المزامنة مع المكتب)
 *   ├── server.json         (أساس الدمج: النسخة اللي وصلت للمكتب)
 *   ├── photosync.json      (حالة رفع الصور)
 *   ├── photos/             (الصور الميدانية)
 *   ├── ibex/
 *   ├── generated.json      (الإفادة الجارية: اسمها + متى + بصمتها)
 *   ├── report.stamp        (بصمة محتوى الإفادة)
 *   └── *.docx              (الإفادات)
 *
 * المجلّد هو مصدر الحقيقة. القائمة تُقرأ من فهرس واحد (visits-index.json)
 * ولا يُعاد من المجلّدات إلا قراءة ما تغيّر على القرص.
 * القفل والكاش مشتركان بين كل نسخ الريبو على نفس المجلّد.
 * الملفات كلها تكتب ذرّياً (مؤقت + move).
 */
class VisitRepository(context: Context) {

    private val root = context.filesDir
    private val visitsDir = File(root, "visits").apply { mkdirs() }
    private val unitsDir = File(root, "units").apply { mkdirs() }
    // encodeDefaults=true: الحقول الجديدة تنكتب قيمها الافتراضية صريحةً في
    // أول حفظ بعد التحديث.
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val shared = sharedFor(root)
    private val lock = shared.lock
    private val unitCache = shared.unitCache
    private val indexFile = File(root, INDEX_FILE)
    private val removedFile = File(root, "removed-visits.txt")

    fun visitDir(visitId: String): File = File(visitsDir, visitId).apply { mkdirs() }

    fun photosDir(visitId: String): File = File(visitDir(visitId), "photos").apply { mkdirs() }

    fun ibexDir(visitId: String): File = File(visitDir(visitId), "ibex").apply { mkdirs() }

    private fun visitFile(id: String) = File(File(visitsDir, id), "visit.json")

    private fun fileIn(id: String, name: String) = File(File(visitsDir, id), name)

    fun listSummaries(onProgress: ((List<VisitSummary>) -> Unit)? = null): List<VisitSummary> {
        // المسار السريع: القائمة الممسوكة لو ما تغيّرت أسماء المجلّدات.
        heldList(visitNames())?.let { return it }
        // Only one thread rebuilds the list. Threads that waited here check again and reuse the
        // list the first one built.
        return synchronized(shared.readLock) {
            val names = visitNames()
            heldList(names) ?: run {
                val t = System.nanoTime()
                try {
                    refresh(names, onProgress)
                } finally {
                    PerfLog.record("Visit list, start-up (index and changed files)", (System.nanoTime() - t) / 1e6)
                }
            }
        }
    }

    /**
     * If the folder can't be listed, list() returns null, which becomes an empty set rather than
     * an error.
     */
    private fun visitNames() = visitsDir.list()?.toHashSet() ?: hashSetOf()

    private fun heldList(names: Set<String>): List<VisitSummary>? = synchronized(lock) {
        if (shared.ready && shared.listedNames == names) sortedLocked() else null
    }

    /**
     * The sorted list is cached until a path sets sorted to null. Order is newest startedAt first,
     * and ties go by id so the order stays stable.
     */
    private fun sortedLocked(): List<VisitSummary> = shared.sorted ?: shared.entries.values
        .map { it.v }
        .sortedWith(compareByDescending<VisitSummary> { it.startedAt }.thenBy { it.id })
        .also { shared.sorted = it }

    /**
     * Returns null when the file is missing, is not a regular file, has mtime 0, or its attributes
     * can't be read. Callers treat null as "no readable visit".
     */
    private fun stampOf(f: File): Stamp? = runCatching {
        val a = java.nio.file.Files.readAttributes(
            f.toPath(), java.nio.file.attribute.BasicFileAttributes::class.java,
        )
        Stamp(a.lastModifiedTime().toMillis(), a.size())
            .takeIf { a.isRegularFile && it.m > 0 }
    }.getOrNull()

    private fun refresh(names: Set<String>, onProgress: ((List<VisitSummary>) -> Unit)?): List<VisitSummary> {
        // The disk index is read only on the first build for this shared state. Later builds trust
        // the entries already in memory.
        val cold = synchronized(lock) { !shared.ready }
        val disk = if (cold) {
            val t = System.nanoTime()
            try {
                readIndex()
            } finally {
                PerfLog.record("Visit list, index read", (System.nanoTime() - t) / 1e6)
            }
        } else {
            emptyMap()
        }
        // When warm, ids already in memory are not stat'ed again. Only new folder names get a
        // stamp.
        val known = synchronized(lock) { if (cold) emptySet() else shared.entries.keys.toHashSet() }
        val stamps = HashMap<String, Stamp?>()
        for (id in names) if (id !in known) stamps[id] = stampOf(visitFile(id))

        val todo = ArrayList<String>()
        var dirty = false
        synchronized(lock) {
            // Drops entries whose folder no longer exists.
            if (shared.entries.keys.retainAll(names)) dirty = true
            for ((id, st) in stamps) {
                val e = shared.entries[id] ?: disk[id]
                when {
                    // A folder without a readable visit.json leaves the list.
                    st == null -> if (shared.entries.remove(id) != null) dirty = true
                    // An entry from memory or from the index is reused only if both mtime and size
                    // match exactly. Anything else is read again.
                    e != null && e.m == st.m && e.s == st.size -> shared.entries[id] = e
                    else -> { shared.entries.remove(id); todo.add(id) }
                }
            }
            // The index held more or fewer entries than survived, so it must be rewritten.
            if (cold && disk.size != shared.entries.size) dirty = true
            shared.sorted = null
        }

        if (todo.isNotEmpty()) {
            dirty = true
            // Shows what is already known before the slow reads start.
            onProgress?.invoke(synchronized(lock) { sortedLocked() })
            val t = System.nanoTime()
            try {
                readAll(todo, onProgress)
            } finally {
                PerfLog.record("Visit list, read from the files", (System.nanoTime() - t) / 1e6)
            }
        }

        val out = synchronized(lock) {
            shared.ready = true
            shared.listedNames = names
            if (dirty) shared.indexDirty = true
            sortedLocked()
        }
        // A delay of 0 writes the index right after a rebuild. If a write is already queued, its
        // delay applies instead.
        if (dirty) writeIndexSoon(0)
        return out
    }

    private fun readAll(ids: List<String>, onProgress: ((List<VisitSummary>) -> Unit)?) {
        // Uses processors minus one, clamped to 1..4. For example, 8 cores gives 4 threads and 2
        // cores gives 1.
        val n = Runtime.getRuntime().availableProcessors().minus(1).coerceIn(1, 4)
        val pool = Executors.newFixedThreadPool(n) { r -> Thread(r, "visit-index").apply { isDaemon = true } }
        var lastShown = System.nanoTime()
        try {
            // Works in chunks of 24 so the lock is held briefly per chunk and progress can be
            // published between chunks.
            for (chunk in ids.chunked(24)) {
                val futures = pool.invokeAll(chunk.map { id -> Callable { id to readSummary(id) } })
                val got = futures.map { it.get() }
                synchronized(lock) {
                    for ((id, r0) in got) {
                        r0 ?: continue
                        val (st, s) = r0
                        // A result is kept only if the file is unchanged since it was read and no
                        // save added the id meanwhile. An entry written by a concurrent save wins.
                        if (stampOf(visitFile(id)) == st && id !in shared.entries) {
                            shared.entries[id] = Entry(id, st.m, st.size, s)
                        }
                    }
                    shared.sorted = null
                }
                // Progress is published at most about every 0.7 s.
                if (onProgress != null && System.nanoTime() - lastShown > 700_000_000L) {
                    lastShown = System.nanoTime()
                    onProgress(synchronized(lock) { sortedLocked() })
                }
            }
        } finally {
            pool.shutdown()
        }
    }

    private fun readSummary(id: String): Pair<Stamp, VisitSummary>? {
        val f = visitFile(id)
        // The stamp must be the same before and after reading, so a file that is being replaced is
        // not taken half-read. After 3 unstable tries the visit is left out of this listing.
        repeat(3) {
            val st = stampOf(f) ?: return null
            val v = runCatching { VisitJson.decode(f.readText()) }.getOrNull()
            if (stampOf(f) == st) {
                // A stable file that fails to decode is skipped without retrying.
                if (v == null) return null
                // Also fills the full cache, so a later loadVisit skips decoding.
                keepFull(id, st, v)
                return st to VisitSummary.of(v)
            }
        }
        return null
    }

    /** كل الزيارات محمّلة بالكامل؛ اللي يفشل فكّها تُتخطّى. */
    fun listVisits(): List<Visit> = listSummaries().mapNotNull { runCatching { loadVisit(it.id) }.getOrNull() }

    /** زيارات وحدة معيّنة مُحمّلة بالكامل. */
    fun visitsOfUnit(unitId: String): List<Visit> =
        loadAll(listSummaries().filter { it.unitId == unitId })

    /** يحمّل الزيارات المختارة بالكامل من القرص؛ اللي يفشل فكّها تُتخطّى. */
    fun loadAll(summaries: List<VisitSummary>): List<Visit> =
        summaries.mapNotNull { runCatching { loadVisit(it.id) }.getOrNull() }

    /**
     * مرشّحات بداية زيارة: زيارات نفس الوحدة، ومع أمر شغل كمان الوثائق
     * (isDoc) من مكاتب أسماؤها مطابقة لمكاتب هذي الوحدة أو مكتب أمر الشغل.
     */
    fun startCandidates(unitId: String, workOrder: Visit?): List<Visit> {
        val all = listSummaries()
        if (workOrder == null) return loadAll(all.filter { it.unitId == unitId })
        // أسماء المكاتب تُقارن بعد trim + lowercase
        val officeNames = all
            .filter { it.unitId == unitId }
            .mapNotNull { it.officeName } +
            listOfNotNull(VisitJson.officeName(workOrder))
        // Office names are compared after trim and lowercase on both sides.
        val forms = officeNames.map { it.trim().lowercase() }.toHashSet()
        val picked = all.filter { s ->
            s.unitId == unitId ||
                (s.isDoc && s.officeName?.trim()?.lowercase() in forms)
        }
        return loadAll(picked)
    }

    /**
     * زيارات وحدات أخرى فيها بصمة قوارير مطابقة لأي من الفحوص المعطاة.
     * يعتمد الملخّصات بس؛ التحميل الكامل للمختار فقط.
     */
    fun othersWithReadings(unitId: String, tests: List<StringTest>): List<Visit> {
        val prints = tests
            .filter { it.jars.size >= 2 } // قارورتين على الأقل
            .map { VisitSummary.jarsPrint(it) }.toHashSet()
        if (prints.isEmpty()) return emptyList()
        val picked = listSummaries().filter { s ->
            s.unitId != unitId && s.jarPrints.any { it in prints }
        }
        return loadAll(picked)
    }

    /** يحدّث الفهرس في الذاكرة من الملف اللي انكتب توّه، ويجدول كتابة الفهرس. */
    private fun keepListed(id: String, visit: Visit?, f: File) {
        // The stamp comes from the file just written, so the next refresh matches it and does not
        // reread. The caller must hold lock.
        val st = visit?.let { stampOf(f) }
        if (visit != null && st != null) shared.entries[id] = Entry(id, st.m, st.size, VisitSummary.of(visit))
        else shared.entries.remove(id)
        shared.sorted = null
        // listedNames is adjusted only after a list has been built. This keeps the fast path valid
        // without rescanning folders.
        shared.listedNames?.let {
            shared.listedNames = if (visit == null) it - id else it + id
        }
        shared.indexDirty = true
        // The 5 s delay folds several saves into one index write.
        writeIndexSoon(5000)
    }

    fun loadVisit(id: String): Visit {
        val f = visitFile(id)
        val st = stampOf(f)
        // A cached visit is used only while the file's stamp is unchanged.
        if (st != null) synchronized(lock) { shared.full[id]?.takeIf { it.st == st }?.let { return it.v } }
        val v = VisitJson.decode(f.readText())
        // The result is cached only if the file did not change while being read. A missing file
        // makes readText throw.
        if (st != null && stampOf(f) == st) keepFull(id, st, v)
        return v
    }

    private fun keepFull(id: String, st: Stamp, v: Visit) = synchronized(lock) { shared.full.put(id, Held(st, v)) }

    private fun writeAtomic(target: File, text: String) {
        // The temp file sits in the same folder so the move stays on one filesystem and can be
        // atomic. Readers see either the old file or the new one.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(text)
        java.nio.file.Files.move(
            tmp.toPath(), target.toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
        )
    }

    fun saveVisit(visit: Visit) {
        val t = System.nanoTime()
        try {
            saveVisitTimed(visit)
        } finally {
            PerfLog.record("Save visit", (System.nanoTime() - t) / 1e6)
        }
    }

    private fun saveVisitTimed(visit: Visit) {
        synchronized(lock) {
            val f = File(visitDir(visit.id), "visit.json")
            val st = stampOf(f)
            if (st != null) {
                // ما في تغيير عن اللي على القرص: ما نكتب.
                val held = shared.full[visit.id]?.takeIf { it.st == st }?.v
                    ?: runCatching { VisitJson.decode(f.readText()) }.getOrNull()?.also { keepFull(visit.id, st, it) }
                // Skipping an unchanged write keeps visit.json's mtime. That keeps officeHasSince
                // true and keeps the caches valid.
                if (held == visit) return
            }
            // قبل الكتابة: لو ما للزيارة أساس، نحفظ النسخة اللي وصلت للمكتب كأساس.
            keepLegacyBase(f)
            writeAtomic(f, VisitJson.encode(visit))
            stampOf(f)?.let { keepFull(visit.id, it, visit) }
            keepListed(visit.id, visit, f)
        }
        // سجل الوحدة يتحدّث لو هذي الزيارة مو أقدم من آخر زيارة مسجّلة له.
        val existing = loadUnit(visit.unit.id) ?: listUnits().find { it.unit.id == visit.unit.id }
        // An equal start time also updates the record.
        if (existing == null || existing.lastVisitAt <= visit.startedAt) {
            saveUnit(UnitRecord(visit.unit, visit.site, visit.id, visit.startedAt))
        }
    }

    /** يقرأ فهرس القرص؛ نسخة مختلفة أو ملف تالف = فهرس فاضي. */
    private fun readIndex(): Map<String, Entry> = runCatching {
        val file = indexJson.decodeFromString(IndexFile.serializer(), indexFile.readText())
        // A version change or any read or decode failure yields an empty map. Every visit is then
        // reread and the index rewritten.
        if (file.version != INDEX_VERSION) emptyMap() else file.entries.associateBy { it.id }
    }.getOrDefault(emptyMap())

    /** يجدول كتابة الفهرس بعد مهلة؛ كتابة وحدة بس في الطابور. */
    private fun writeIndexSoon(delayMs: Long) {
        synchronized(lock) {
            // Only one write is ever queued. Calls made while one is queued do nothing, so the
            // first call's delay stands. For example, a queued 5000 ms write also covers a later 0
            // ms request.
            if (shared.writeQueued) return
            shared.writeQueued = true
        }
        writer.schedule(Runnable { writeIndexNow() }, delayMs, TimeUnit.MILLISECONDS)
    }

    fun writeIndexNow() {
        synchronized(shared.writeLock) {
            val list = synchronized(lock) {
                // Cleared before the checks, so new writes can be scheduled once this one starts.
                shared.writeQueued = false
                // A retired state never writes. Before ready, entries may be partial, so nothing
                // is written either.
                if (!shared.indexDirty || !shared.ready || shared.retired) return
                shared.indexDirty = false
                // A snapshot is taken under the lock, and encoding and the file write happen
                // outside it.
                shared.entries.values.toList()
            }
            runCatching {
                val t = System.nanoTime()
                try {
                    writeAtomic(indexFile, indexJson.encodeToString(IndexFile.serializer(), IndexFile(INDEX_VERSION, list)))
                } finally {
                    PerfLog.record("Visit list, index written", (System.nanoTime() - t) / 1e6)
                }
            }.onFailure {
                // A failed write marks the index dirty again but schedules nothing. The next
                // writeIndexSoon retries.
                synchronized(lock) { shared.indexDirty = true }
            }
        }
    }

    /**
     * فهرس القرص يجمع كل الملخّصات في ملف واحد عشان أول قراءة ما تفتح كل
     * المجلّدات. هو كاش، مو مصدر حقيقة: يُبنى من المجلّدات لو تلف.
     */
    @Serializable
    private data class Entry(val id: String, val m: Long, val s: Long, val v: VisitSummary)

    @Serializable
    private data class IndexFile(val version: Int, val entries: List<Entry>)

    /** توقيع ملف: وقت التعديل + الحجم. */
    private data class Stamp(val m: Long, val size: Long)

    private class Held(val st: Stamp, val v: Visit)

    /** كاش الزيارات المفكوكة بالكامل (LRU)، مقيّد بمجموع أحجام ملفاتها. */
    private class FullCache(private val budget: Long) {
        /**
         * Access order: iteration starts at the least recently used entry, and get counts as a
         * use.
         */
        private val map = LinkedHashMap<String, Held>(64, 0.75f, true)
        private var bytes = 0L

        operator fun get(id: String): Held? = map[id]

        fun put(id: String, h: Held) {
            // When an id is replaced, its old size is subtracted first.
            map.put(id, h)?.let { bytes -= it.st.size }
            bytes += h.st.size
            val it = map.entries.iterator()
            // Evicts from the oldest until within budget. The entry just put is never evicted and
            // one entry always stays, so a file bigger than the budget is still held.
            while (bytes > budget && map.size > 1 && it.hasNext()) {
                val e = it.next()
                if (e.key != id) {
                    bytes -= e.value.st.size
                    it.remove()
                }
            }
        }

        fun remove(id: String) { map.remove(id)?.let { bytes -= it.st.size } }

        val size get() = map.size
    }

    /** الحالة المشتركة بين نسخ الريبو على نفس المجلّد: قفل + كاش واحد. */
    private class Shared {
        val lock = Any()
        val readLock = Any() // يسلسل بناء القائمة
        val entries = HashMap<String, Entry>()
        var sorted: List<VisitSummary>? = null
        /**
         * The budget is an eighth of the max heap, clamped to 4–32 MiB. For example, a 128 MiB
         * heap gives 16 MiB, 512 MiB gives 32 MiB, and 16 MiB gives 4 MiB.
         */
        val full = FullCache(Runtime.getRuntime().maxMemory().div(8).coerceIn(4L shl 20, 32L shl 20))
        var listedNames: Set<String>? = null
        var ready = false
        var indexDirty = false
        var writeQueued = false
        var retired = false
        val unitCache = HashMap<String, Pair<Long, UnitRecord>>()
        // كاش sync.json: المفتاح توقيعه (mtime,size)، والكاتب بنفسه يحدّث الكاش
        val syncCache = HashMap<String, Pair<Pair<Long, Long>, SyncState>>()
        // يسلسل كتابة الفهرس
        val writeLock = Any()
    }

    private fun keepLegacyBase(visitFile: File) {
        // زيارة بلا server.json: لو آخر رفع للمكتب كان بعد آخر تعديل محلي،
        // فالـ visit.json الحالي هو اللي وصل للمكتب، فنحفظه كأساس.
        val d = visitFile.parentFile ?: return
        val server = File(d, "server.json")
        val syncFile = File(d, "sync.json")
        // An existing server.json is never replaced here.
        if (server.exists() || !visitFile.isFile || !syncFile.isFile) return
        val info = runCatching { json.decodeFromString(SyncState.serializer(), syncFile.readText()) }.getOrNull() ?: return
        if (info.uploadedAt.isBlank()) return
        // An mtime after the recorded upload mtime means there were local edits, so this file is
        // not what the office has.
        if (visitFile.lastModified() > info.uploadedMtime) return
        // A failure here is ignored and the save goes on.
        runCatching { writeAtomic(server, visitFile.readText()) }
    }

    fun deleteVisit(id: String) = synchronized(lock) {
        shared.full.remove(id)
        shared.syncCache.remove(id)
        File(visitsDir, id).deleteRecursively()
        // A null visit removes both the entry and the name from the held list.
        keepListed(id, null, visitFile(id))
    }

    /** حذف مقصود: يشيل الزيارة ويسجّل معرّفها في قائمة المحذوفات. */
    fun removeVisit(id: String) {
        deleteVisit(id)
        synchronized(lock) {
            // Avoids duplicate ids. appendText creates the file if it is missing.
            if (!wasRemoved(id)) removedFile.appendText("$id\n")
        }
    }

    fun removedVisits(): Set<String> = synchronized(lock) {
        runCatching { removedFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet() }
            .getOrDefault(emptySet())
    }

    fun wasRemoved(id: String): Boolean = id in removedVisits()

    fun unremoveVisit(id: String) {
        synchronized(lock) {
            val kept = removedVisits() - id
            // With the last id gone, the file is written empty rather than deleted.
            if (removedFile.isFile) removedFile.writeText(kept.joinToString("") { "$it\n" })
        }
    }

    /** متى كُتب ملف بيانات الزيارة (للمقارنة مع آخر رفع). */
    fun visitMtime(id: String): Long = visitFile(id).lastModified()

    // ── حالة المزامنة المحلية ──

    fun loadSync(id: String): SyncState {
        val f = fileIn(id, "sync.json")
        // A missing file gives mtime 0. It is never cached, so the default SyncState is rebuilt on
        // each call.
        val st = f.lastModified() to f.length()
        synchronized(lock) { shared.syncCache[id]?.takeIf { it.first == st && st.first > 0 }?.let { return it.second } }
        val s = runCatching { json.decodeFromString(SyncState.serializer(), f.readText()) }
            .getOrDefault(SyncState())
        if (st.first > 0) synchronized(lock) { shared.syncCache[id] = st to s }
        return s
    }

    fun saveSync(id: String, s: SyncState) = synchronized(lock) {
        val f = File(visitDir(id), "sync.json")
        writeAtomic(f, json.encodeToString(SyncState.serializer(), s))
        // The cache is keyed by the stamp after the write, so the next loadSync hits it without
        // reading.
        shared.syncCache[id] = (f.lastModified() to f.length()) to s
    }

    // ── أساس الدمج (server.json) ──

    fun loadBase(id: String): Visit? = runCatching {
        VisitJson.decode(fileIn(id, "server.json").readText())
    }.getOrNull()

    fun saveBase(id: String, v: Visit) = synchronized(lock) {
        writeAtomic(File(visitDir(id), "server.json"), VisitJson.encode(v))
    }

    // ── حالة رفع الصور ──

    fun loadPhotoSync(id: String): PhotoSyncState = runCatching {
        json.decodeFromString(
            PhotoSyncState.serializer(), fileIn(id, "photosync.json").readText(),
        )
    }.getOrDefault(PhotoSyncState())

    fun savePhotoSync(id: String, s: PhotoSyncState) = synchronized(lock) {
        writeAtomic(
            File(visitDir(id), "photosync.json"),
            json.encodeToString(PhotoSyncState.serializer(), s),
        )
    }

    /** وقت آخر رفع للمكتب، لو ما تعدّل ملف الزيارة من بعده؛ وإلا null. */
    fun officeHasSince(id: String): String? {
        val s = loadSync(id)
        // Any later write to visit.json makes this null.
        return s.uploadedAt.takeIf { it.isNotBlank() && visitMtime(id) <= s.uploadedMtime }
    }

    fun syncStatus(v: Visit, serverConfigured: Boolean): SyncStatus =
        syncStatus(v.id, v.completed, v.issuedAt, v.finishedAt, serverConfigured)

    /** نفس القرار من ملخّص — ما يفتح ملف الزيارة. */
    fun syncStatus(v: VisitSummary, serverConfigured: Boolean): SyncStatus =
        syncStatus(v.id, v.completed, v.issuedAt, v.finishedAt, serverConfigured)

    private fun syncStatus(
        id: String,
        completed: Boolean,
        issuedAt: String,
        finishedAt: String,
        serverConfigured: Boolean,
    ): SyncStatus {
        val s = loadSync(id)
        val providen = officeHasSince(id) != null // المكتب عنده آخر نسخة
        // زيارة بلا أي أثر شغل ولا إصدار ولا تسليم
        val fresh = !s.filesChecked && s.lastError.isBlank() &&
            !completed && issuedAt.isBlank() &&
            s.issuedAt.isBlank() && s.deliveredPath.isBlank()
        // Order matters. Not configured wins first. DELIVERED needs a path, an up-to-date office
        // copy, and filesOk. SYNCED also accepts a fresh visit without filesOk. Everything not
        // placed earlier is WAITING.
        return when {
            !serverConfigured -> SyncStatus.ON_PHONE
            // مسار التسليم مسجّل والمكتب عنده آخر نسخة والملفات سليمة
            s.deliveredPath.isNotBlank() && providen && s.filesOk -> SyncStatus.DELIVERED
            providen && (s.filesOk || fresh) -> SyncStatus.SYNCED
            s.uploadedAt.isBlank() && s.lastError.isBlank() && !completed && finishedAt.isBlank() -> SyncStatus.ON_PHONE
            else -> SyncStatus.WAITING
        }
    }

    /** يحفظ بصمة محتوى الإفادة الجارية. */
    fun saveReportStamp(v: Visit) = synchronized(lock) {
        writeAtomic(File(visitDir(v.id), "report.stamp"), reportFingerprint(v))
    }

    /** يسجّل ملف الإفادة المولّدة: اسمه + وقته + بصمته. */
    fun saveGenerated(v: Visit, file: File) = synchronized(lock) {
        val f = File(visitDir(v.id), "generated.json")
        writeAtomic(
            f,
            json.encodeToString(
                GeneratedReport.serializer(),
                GeneratedReport(file.name, file.lastModified(), ReportPrint.fingerprint(v)),
            ),
        )
    }

    /**
     * الملف الجاري للإفادة + مرجعه، بهاي الترتيبة:
     * 1. الاسم المسجّل في generated.json (اسم ملف بس، بلا مسار).
     * 2. الاسم الافتراضي للإفادة (.docx).
     * 3. أحدث ملف .docx في المجلد غير source.docx.
     * null = ما في إفادة.
     */
    fun generatedReport(v: Visit): Pair<File, GeneratedReport?>? {
        val dir = File(visitsDir, v.id)
        if (!dir.isDirectory) return null
        fun ok(f: File) = f.isFile && f.length() > 0
        val g = runCatching {
            json.decodeFromString(
                GeneratedReport.serializer(), File(dir, "generated.json").readText(),
            )
        }.getOrNull()
        // Names containing a path separator are rejected, so generated.json can't point outside
        // the visit folder.
        g?.file?.takeIf { it.isNotBlank() && '/' !in it && '\\' !in it }?.let {
            val f = File(dir, it)
            if (ok(f)) return f to g
        }
        File(dir, VisitJson.reportBaseName(v) + ".docx").takeIf(::ok)?.let { return it to null }
        // The extension check ignores case, source.docx is excluded, and the newest file by mtime
        // wins.
        val any = dir.listFiles { f -> ok(f) && f.name.endsWith(".docx", true) && f.name != "source.docx" }
            ?.maxByOrNull { it.lastModified() }
        return any?.to(null)
    }

    /** الإفادة الموجودة مبنية على محتوى أقدم (تغيّر المحتوى منذ ذاك). */
    fun reportOlderThan(v: Visit): Boolean {
        val seen = runCatching {
            fileIn(v.id, "report.stamp").takeIf { it.isFile }?.readText()
        }.getOrNull() ?: return false
        return seen != reportFingerprint(v)
    }

    fun deleteUnit(id: String) {
        synchronized(lock) {
            // unitCache is keyed by file name, "<id>.json", not by id.
            unitCache.remove("$id.json")
            File(unitsDir, "$id.json").delete()
        }
    }

    fun loadUnit(id: String): UnitRecord? {
        synchronized(lock) {
            val f = File(unitsDir, "$id.json")
            val m = f.lastModified()
            // mtime 0 means there is no file, so the result is null.
            if (m > 0) {
                // A cached record is valid only while mtime is unchanged; size is not compared.
                unitCache[f.name]?.let { (cached, record) -> if (cached == m) return record }
                val record = runCatching { json.decodeFromString(UnitRecord.serializer(), f.readText()) }.getOrNull()
                if (record != null) unitCache[f.name] = m to record
                return record
            }
        }
        return null
    }

    fun listUnits(): List<UnitRecord> = synchronized(lock) {
        (unitsDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray<File>())
            .mapNotNull { f ->
                val m = f.lastModified()
                unitCache[f.name]?.takeIf { it.first == m && m > 0 }?.second
                    ?: runCatching { json.decodeFromString(UnitRecord.serializer(), f.readText()) }.getOrNull()
                        ?.also { unitCache[f.name] = m to it }
            }
            .sortedBy { it.unit.id }
    }

    fun saveUnit(record: UnitRecord) {
        synchronized(lock) {
            val f = File(unitsDir, record.unit.id + ".json")
            writeAtomic(f, json.encodeToString(UnitRecord.serializer(), record))
            unitCache[f.name] = f.lastModified() to record
        }
    }

    fun previousVisit(unitId: String, before: String): Visit? {
        val all = visitsOfUnit(unitId)
        val current = all.find { it.id == before }
        // If `before` is one of this unit's visits, the factory picks relative to it. Otherwise it
        // picks from all the others.
        return if (current != null) {
            VisitFactory.previousFor(current, all)
        } else {
            VisitFactory.pickPrevious(all.filter { it.id != before })
        }
    }

    fun newVisit(unit: UpsUnit, site: Site, workOrder: Visit? = null): Visit {
        val now = LocalDateTime.now()
        // Candidates are loaded fully, including same-office documents when there is a work order.
        val start = VisitFactory.startFor(unit.id, startCandidates(unit.id, workOrder), workOrder, now)
        return VisitFactory.newVisit(unit, site, start.previous, start.header, now, start.history)
    }

    companion object {
        const val INDEX_FILE = "visits-index.json"
        private const val INDEX_VERSION = 4

        // الحالة واحدة لكل مجلّد لا لكل نسخة ريبو: النسخ تتشارك الكاش والقفل
        private val folders = HashMap<String, Shared>()

        // كاش محض: المفاتيح المجهولة تُتجاهل
        private val indexJson = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

        // كاتب واحد للفهرس على خيط daemon
        private val writer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "visit-index-writer").apply { isDaemon = true }
        }

        private fun sharedFor(root: File): Shared = synchronized(folders) {
            // Keyed by absolute path. Every repository on the same filesDir shares the lock and
            // the caches.
            folders.getOrPut(root.absolutePath) { Shared() }
        }

        /**
         * ينسى حالة المجلّد: الحالة القديمة تتعلّم retired فما تكتب الفهرس،
         * والفتح اللاحق ياخذ حالة نظيفة يعيد قراءة القرص.
         */
        internal fun forgetHeld(root: File) {
            synchronized(folders) {
                // Repositories still holding the old state keep working but never write the index.
                // New repositories start cold and reread the disk.
                folders.remove(root.absolutePath)?.let { shared ->
                    synchronized(shared.lock) { shared.retired = true }
                }
            }
        }

        /** معرّف وحدة جديد: u + أول 10 أحرف من UUID بلا شرطات. */
        fun newUnitId(): String =
            "u" + UUID.randomUUID().toString().replace("-", "").take(10)

        /**
         * بصمة محتوى الإفادة: sha256 لترميز الزيارة بعد تصفير الحقول اللي
         * ما تدخل في الإفادة.
         */
        fun reportFingerprint(v: Visit): String =
            VisitFiles.sha256(
                VisitJson.encode(
                    v.copy(
                        revisionNote = "",
                        completed = false,
                        issuedAt = "",
                        finishedAt = "",
                        dropboxUploadedAt = "",
                        revision = 0,
                        reportFolder = "",
                        dropboxReportPath = "",
                        photos = emptyList(),
                        officeSent = null,
                        signature = Signature(),
                    ),
                ).toByteArray(),
            )
    }
}
