package com.rentania.upspm.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.generex.BacsFlag
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.generex.BacsReader
import com.rentania.upspm.core.generex.BacsRebuild
import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.core.generex.PxRect
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.util.ArgbBitmaps
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * The Generex screenshots of the battery table: kept on the tablet, read by the AI reader and
 * looked over before the values are put onto the visit.
 *
 * The whole stage is one pending record on the visit - the kept pictures, the reading and the
 * look-over - and the values reach the visit only on [accept].
 */
class GenerexShots(
    private val app: Application,
    private val scope: CoroutineScope,
    internal val repo: VisitRepository,
    private val current: () -> Visit?,
    private val previous: () -> Visit?,
    private val update: ((Visit) -> Visit) -> Unit,
    private val client: suspend () -> OpenRouter?,
    private val online: () -> Boolean,
    internal val say: (String) -> Unit,
) {
    private val _state = MutableStateFlow<GenerexShotsState>(GenerexShotsState.Idle)
    val state: StateFlow<GenerexShotsState> = _state
    private val _open = MutableStateFlow(false)
    val open: StateFlow<Boolean> = _open
    /** The source pictures for the review sheet, built on demand. */
    internal val _pictures = MutableStateFlow<GenerexPictures?>(null)
    val pictures: StateFlow<GenerexPictures?> = _pictures

    private val _review = MutableStateFlow<GenerexScreens.Review?>(null)
    /** The look-over of the current reading, for anything outside the sheet. */
    val review: StateFlow<GenerexScreens.Review?> = _review

    /** The pending record; every write re-derives [_review]. */
    private var pending: GenerexPending? = null
        set(value) {
            field = value
            _review.value = value?.review
        }
    internal var accepted: GenerexPending? = null
    /** The decoded source pictures, cached against the pending's file list. */
    private var decoded: Pair<List<String>, List<BacsReader.Shot>>? = null
    /** Per-row enlargements for the sheet, built on demand once. */
    private val rows = HashMap<String, Bitmap?>()
    /**
     * Generation of the current read. stopRead bumps it, and a read writes state only while it
     * still holds the number it took, so a stopped or replaced read never overwrites what came
     * after it. It is volatile because the IO thread and the ticker read it.
     */
    @Volatile private var gen = 0
    private var job: Job? = null
    private val lock = Any()
    /** Test seam: a fixed reader in place of the AI client. */
    internal var readerForTests: GenerexScreens.ReadOne? = null

    internal fun file(visitId: String) = File(repo.visitDir(visitId), FILE)
    internal fun acceptedFile(visitId: String) = File(repo.visitDir(visitId), ACCEPTED)
    internal fun rereadFile(visitId: String) = File(repo.visitDir(visitId), REREAD)

    internal fun save(p: GenerexPending?) {
        // save(null) deletes the file of the current record. With neither a new nor a current
        // record, there is nothing to write or delete.
        val visitId = p?.visitId ?: pending?.visitId ?: return
        if (p == null) file(visitId).delete()
        else file(visitId).writeText(json.encodeToString(GenerexPending.serializer(), p))
        pending = p
    }

    companion object {
        const val FILE = "generex-review.json"
        const val ACCEPTED = "generex-accepted.json"
        /** Marks the accepted capture whose screenshots were already read again once. */
        const val REREAD = "generex-reread.txt"
        internal val json = Json {
            // Records with fields this code does not know still load, and defaults are written out
            // so they survive reading back.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    /** Reload the visit's pending record, so reopening the visit keeps its reading and its
     *  look-over, and read what is still unread when online. An accepted capture is restored
     *  from its saved record. */
    fun load(visitId: String) {
        clear()
        _stopped.value = false
        scope.launch {
            val (loaded, acc) = withContext(Dispatchers.IO) {
                runCatching { json.decodeFromString(GenerexPending.serializer(), file(visitId).readText()) }.getOrNull() to
                    runCatching { json.decodeFromString(GenerexPending.serializer(), acceptedFile(visitId).readText()) }.getOrNull()
            }
            // The user may have left the visit while the files loaded, so the result is dropped.
            if (current()?.id != visitId) return@launch
            accepted = acc?.takeIf { it.visitId == visitId }
            accepted?.let { a ->
                update { cur ->
                    if (cur.id != visitId) cur
                    else BacsRebuild.fromAccepted(cur, a.review?.takeIf { a.unread == 0 }, a.shots)
                        ?.let { cur.copy(generexCapture = it) } ?: cur
                }
            }
            val p = loaded?.takeIf { it.visitId == visitId } ?: return@launch
            pending = p
            _state.value = stateOf(p)
            // A stage left unread is picked up again on reopening when online.
            if (p.unread > 0 && online()) read()
        }
    }

    /** Leave the visit: stop the read and tear the stage down. */
    fun clear() { stopRead(); pending = null; accepted = null; decoded = null; rows.clear(); _pictures.value = null; _open.value = false; _state.value = GenerexShotsState.Idle }

    /** The device saw the network come back - read what was kept while offline. */
    fun onNetwork() {
        // Only a stage queued for network or setup is read here. Failed waits for retry.
        if (_state.value is GenerexShotsState.Waiting) scope.launch { read() }
    }

    private fun stateOf(p: GenerexPending?) = when {
        p == null -> GenerexShotsState.Idle
        // Ready needs a review and no unread pictures. Otherwise it is Waiting, which also reports
        // whether a review already exists.
        p.review != null && p.unread <= 0 -> GenerexShotsState.Ready(p.review)
        else -> GenerexShotsState.Waiting(p.unread, waitingReason(p.unread), p.review != null)
    }

    private fun waitingReason(n: Int): String = "${count(n)} kept. " + if (!online()) "No signal: they are read when the tablet is online." else "They are read as soon as AI is set up (Settings)."

    internal fun count(n: Int) = if (n == 1) "1 screenshot" else "$n screenshots"

    /** Copy the kept pictures - ticked site photos and/or freshly picked ones - into the capture
     *  dir. Returns the capture-relative names and how many picks were skipped only because the
     *  same picture is already in this stage. */
    internal fun copyIn(v: Visit, uris: List<Uri>, photoIds: List<String>, existing: List<String>): Pair<List<String>, Int> {
        val dir = repo.visitDir(v.id)
        File(dir, "generex").mkdirs()
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        // Content already in the stage is not kept a second time.
        val kept = existing.mapNotNull { File(dir, it).takeIf(File::isFile)?.sha() }.toMutableSet()
        var skipped = 0
        val sources = v.photos.filter { photoIds.contains(it.id) }.map { p ->
            p.file.substringAfterLast('.', "jpg") to { FileStore.photoFile(dir, p.file)?.takeIf(File::isFile)?.inputStream() }
        } + uris.map { u ->
            val ext = if (app.contentResolver.getType(u) == "image/png") "png" else "jpg"
            ext to { app.contentResolver.openInputStream(u) as InputStream? }
        }
        val out = sources.mapIndexedNotNull { i, (ext, open) ->
            val name = generateSequence(i + 1) { it + 1 }
                .map { "generex/shot-$stamp-$it.${if (ext.equals("png", true)) "png" else "jpg"}" }
                .first { !File(dir, it).exists() }
            val target = File(dir, name)
            // Counts as copied only when a stream was opened. A null stream or any IO error gives
            // false.
            val ok = runCatching { open()?.use { input -> target.outputStream().use { input.copyTo(it) } } != null }.getOrDefault(false)
            when {
                // Empty or undecodable copies are removed, so only real pictures enter the stage.
                !ok || target.length() == 0L || ArgbBitmaps.shot(target) == null -> { target.delete(); null }
                !kept.add(target.sha()) -> { skipped++; target.delete(); null } // re-pick of that picture
                else -> name
            }
        }
        return out to skipped
    }

    private fun File.sha(): String = MessageDigest.getInstance("SHA-256").digest(readBytes()).joinToString("") { "%02x".format(it) }

    /** Take the just-picked pictures as a new stage and read them. */
    fun start(uris: List<Uri>, photoIds: List<String>) {
        val v = current() ?: return
        if (_state.value is GenerexShotsState.Reading) { say("Still reading the last screenshots."); return }
        _stopped.value = false
        scope.launch {
            val (added, twice) = withContext(Dispatchers.IO) { copyIn(v, uris, photoIds, emptyList()) }
            val asked = uris.size + photoIds.size
            if (added.isEmpty()) {
                say(when {
                    twice == asked -> if (asked == 1) "That screenshot is already in." else "Those screenshots are already in."
                    else -> "None of the ${count(asked)} could be opened as a picture."
                })
                return@launch
            }
            // Picks that were neither kept nor duplicates. For example, 5 asked, 3 added and 1
            // twice gives 1 unopened. Photo ids that match no photo land here too.
            val unopened = asked - added.size - twice
            if (unopened > 0) say("$unopened of the pictures could not be opened; reading the other ${added.size}.")
            else if (twice > 0) say("$twice already in; reading the other ${added.size}.")
            withContext(Dispatchers.IO) {
                synchronized(lock) {
                    // A new stage replaces the old one, whose pictures are removed unless the
                    // capture uses them.
                    dropPending()
                    save(GenerexPending(v.id, added, photoIds, null, LocalDateTime.now().withNano(0).toString(), false, photoIds))
                }
            }
            // The shot list changed, so cached decodes, row crops and pictures are stale.
            decoded = null; rows.clear(); _pictures.value = null
            _state.value = stateOf(pending)
            read()
        }
    }

    /** Add more pictures to the stage of this visit (or to its accepted screenshots) and read them. */
    fun add(uris: List<Uri>, photoIds: List<String>) {
        val v = current() ?: return
        if (_state.value is GenerexShotsState.Reading) { say("Still reading the last screenshots."); return }
        _stopped.value = false
        scope.launch {
            // Adds to the open stage of this visit, otherwise to its accepted screenshots reopened
            // as a stage.
            val base = pending?.takeIf { it.visitId == v.id }
                ?: withContext(Dispatchers.IO) { reopen(v) }
            if (base == null) {
                say("Read the screenshots first; more can be added to them after.")
                return@launch
            }
            val (paths, twice) = withContext(Dispatchers.IO) { copyIn(v, uris, photoIds, base.shots) }
            val asked = uris.size + photoIds.size
            if (paths.isEmpty()) {
                say(if (twice == asked) {
                    if (asked == 1) "That screenshot is already in." else "Those screenshots are already in."
                } else "None of the ${count(asked)} could be opened as a picture.")
                return@launch
            }
            val bad = asked - paths.size - twice
            if (bad > 0) say("$bad of the pictures could not be opened; adding the other ${paths.size}.")
            else if (twice > 0) say("$twice already in; adding ${count(paths.size)}.")
            withContext(Dispatchers.IO) {
                synchronized(lock) {
                    // New pictures go after the existing ones, so the reads already done keep
                    // their indexes and read continues from there.
                    save(base.copy(shots = base.shots + paths, fromPhotos = base.fromPhotos + photoIds,
                        unreadPhotos = base.unreadPhotos + photoIds))
                }
            }
            _state.value = stateOf(pending)
            read()
        }
    }

    /** The accepted screenshots of the visit as a reopened stage, or null when there are none. */
    internal fun reopen(v: Visit): GenerexPending? {
        val cap = v.generexCapture
        if (cap.acceptedAt.isBlank() || cap.shots.isEmpty()) return null
        // The in-memory accepted record counts only when its shots still match the capture.
        // Otherwise the saved file is tried.
        val acc = accepted?.takeIf { it.visitId == v.id && it.shots == cap.shots }
            ?: runCatching { json.decodeFromString(GenerexPending.serializer(), acceptedFile(v.id).readText()) }.getOrNull()
                ?.takeIf { it.visitId == v.id && it.shots == cap.shots }
        val now = LocalDateTime.now().withNano(0).toString()
        // The accepted review is reused only when it read every picture. Otherwise the stage
        // starts with no review and everything is read again.
        return if (acc?.review != null && acc.unread == 0) {
            GenerexPending(acc.visitId, acc.shots, acc.fromPhotos, acc.review, now, true, acc.unreadPhotos)
        } else {
            GenerexPending(v.id, cap.shots, acc?.fromPhotos ?: emptyList(), null, now, true)
        }
    }

    /** True when the visit's table needs rebuilding from its screenshots and no stage is open for it. */
    fun canRebuild(v: Visit) = BacsRebuild.needed(v) && pending?.visitId != v.id

    /** Read the saved screenshots of the accepted capture again. */
    fun rebuild() {
        val v = current() ?: return
        if (_state.value is GenerexShotsState.Reading) { say("Still reading the last screenshots."); return }
        if (!canRebuild(v)) return
        _stopped.value = false
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                val p = reopen(v) ?: return@withContext false
                val dir = repo.visitDir(v.id)
                if (p.shots.any { !File(dir, it).isFile }) return@withContext false
                // The marker is written before the read starts, so rebuildOnGenerate starts the
                // rebuild at most once per accepted capture, even if this read fails or is
                // stopped.
                rereadFile(v.id).writeText(v.generexCapture.acceptedAt)
                save(GenerexPending(p.visitId, p.shots, p.fromPhotos, null, LocalDateTime.now().withNano(0).toString(), true))
                true
            }
            if (!ok) {
                say("The saved Generex screenshots are not on this tablet; the report prints the saved picture.")
                return@launch
            }
            _state.value = stateOf(pending)
            read()
        }
    }

    /** Starts the rebuild when generating the report, unless these screenshots were already read
     *  again once - then the saved picture stays. */
    fun rebuildOnGenerate(v: Visit): Boolean {
        // Needs a rebuild, a network, no read running, and no marker for this capture's
        // acceptedAt.
        if (canRebuild(v) && online() && _state.value !is GenerexShotsState.Reading &&
            runCatching { rereadFile(v.id).readText().trim() }.getOrNull() != v.generexCapture.acceptedAt
        ) {
            say("Reading the saved Generex screenshots once to print the clean BACS table. Look the values over and accept them, then generate the report.")
            rebuild(); return true
        }
        return false
    }

    /** The site photos used as Generex screenshots, by the current reading or the accepted table. */
    fun usedPhotos(v: Visit): Set<String> {
        val current = pending?.takeIf { it.visitId == v.id }?.fromPhotos ?: emptyList()
        val done = accepted?.takeIf { it.visitId == v.id && it.shots == v.generexCapture.shots }?.fromPhotos ?: emptyList()
        return (current + done).toSet()
    }

    // Stop button: the stopped flag shows/hides the buttons between states.
    private val _stopped = MutableStateFlow(false)
    val stopped: StateFlow<Boolean> = _stopped

    /** Read the stage's unread pictures. A failure keeps the pictures (Failed). */
    suspend fun read() {
        val at = pending ?: return
        if (_state.value is GenerexShotsState.Reading || at.unread <= 0) return
        val base = at.review
        val done = base?.reads?.size ?: 0
        val open = base != null // adding to an open review
        val injected = readerForTests
        // An injected reader skips the network and client checks.
        val readOne = injected ?: run {
            if (!online()) {
                _state.value = GenerexShotsState.Waiting(at.unread, waitingReason(at.unread), open)
                say("Queued. ${count(at.unread)} will be read when the tablet is online.")
                return
            }
            val router = client()
            if (router == null) {
                _state.value = GenerexShotsState.Waiting(at.unread, waitingReason(at.unread), open)
                say("AI is not set up on this phone (Settings); the screenshots are kept.")
                return
            }
            GenerexScreens.reader(router)
        }
        // Reads only for the visit the stage belongs to.
        val v = current()?.takeIf { it.id == at.visitId } ?: return
        // Taking a new generation retires any older read's ticker, progress updates and merge.
        val my = ++gen
        val me = coroutineContext[Job]
        job = me
        val started = SystemClock.elapsedRealtime()
        _state.value = GenerexShotsState.Reading(0, at.unread, false, open)
        fun seconds() = ((SystemClock.elapsedRealtime() - started) / 1000).toInt()
        fun tick() = _state.update { if (gen != my || it !is GenerexShotsState.Reading) it else it.copy(seconds = seconds()) }
        // One ticker for the whole read; it stops as soon as the generation moves on.
        val ticker = scope.launch {
            if (gen != my) return@launch
            delay(1000)
            while (true) {
                tick()
                if (gen != my) break
                delay(1000)
            }
        }
        // A stopped read fails its next picture instead of going on.
        val guarded = GenerexScreens.ReadOne { shot, effort ->
            if (gen != my) throw CancellationException("stopped")
            readOne.read(shot, effort)
        }
        try {
            // runInterruptible lets a cancel of this job interrupt a blocking model call on the IO
            // thread instead of waiting for it to finish.
            val review = runInterruptible(Dispatchers.IO) {
                val pics = shots(at)
                fun port(i: Int, n: Int, retry: Boolean) {
                    _state.update { if (gen == my) GenerexShotsState.Reading(i, n, retry, open, seconds()) else it }
                }
                if (base == null) {
                    // A total of 0 is passed as no expected count.
                    val qty = v.unit.battery.totalQuantity
                    GenerexScreens.readWith(pics, qty.takeIf { it > 0 }, ::port, guarded)
                } else {
                    // Only the pictures after the ones already read go to the model. For example,
                    // with 3 reads and 5 shots, shots 4 and 5 are read and appended.
                    GenerexScreens.addWith(base, pics.drop(done), ::port, guarded)
                }
            }
            // Merge under the lock: a load/clear can replace or drop the pending meanwhile.
            val merged = withContext(Dispatchers.IO) { synchronized(lock) {
                if (gen != my) return@synchronized null
                val now = pending?.takeIf { it.visitId == at.visitId } ?: return@synchronized null
                // Edits or dismissals can land while the read runs. If the saved review changed
                // but still has the same reads, the new reads are combined onto the edited one so
                // those edits survive. Otherwise the fresh review replaces it.
                val build = now.review?.takeIf { base != null && it != base && it.reads == base.reads }
                    ?.let { GenerexScreens.combine(it, review.reads.drop(done))
                        .copy(reread = review.reread || it.reread) }
                    ?: review
                // Every picture is read now, so none is counted as an unread photo any more.
                save(now.copy(review = build, unreadPhotos = emptyList()))
                build
            } } ?: return
            if (gen != my) return
            rows.clear(); _pictures.value = null
            _state.value = GenerexShotsState.Ready(merged)
            _open.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (gen != my) return
            _state.value = GenerexShotsState.Failed(at.unread, "The screenshots could not be read: ${BacsReader.why(e)}", open)
        } finally {
            ticker.cancel()
            // Clear the reference so a later read's cancel cannot reach a job that already exited.
            if (job === me) job = null
        }
    }

    private fun stopRead() {
        // Bump the generation before cancelling, so any update already in flight from the old read
        // sees a stale number and does nothing.
        gen++
        job?.cancel()
        job = null
    }

    /** Stop the reading or the Waiting queue; a finished first reading is kept, the pictures it
     *  did not read are removed. */
    fun cancel() {
        if (_state.value !is GenerexShotsState.Reading && _state.value !is GenerexShotsState.Waiting) return
        stopRead()
        val v = current()
        val part = synchronized(lock) {
            val p = pending ?: return@synchronized null
            // A partial reading is kept only for a first, not a reopened, stage. Anything else
            // drops the whole stage.
            val partial = p.review?.takeIf { !p.reopened && p.shots.size >= it.reads.size }
                ?: run { dropPending(); return@synchronized null }
            val dir = repo.visitDir(p.visitId)
            // Files the visit's accepted capture points to are never deleted, even when the stage
            // listed them.
            val used = (v?.takeIf { x -> x.id == p.visitId }?.generexCapture?.files ?: emptyList()).toSet()
            (p.shots.drop(partial.reads.size) - used).forEach { File(dir, it).delete() }
            // The stage shrinks to the pictures that were read. Photos still waiting to be read no
            // longer count as used.
            save(p.copy(shots = p.shots.take(partial.reads.size),
                fromPhotos = p.fromPhotos - p.unreadPhotos.toSet(), unreadPhotos = emptyList()))
            partial
        }
        part?.let { _state.value = GenerexShotsState.Ready(it) } ?: run { decoded = null; rows.clear(); _pictures.value = null; _state.value = GenerexShotsState.Idle; _open.value = false }
        _stopped.value = true
    }

    /** Read the kept pictures again after a failure. */
    fun retry() {
        _stopped.value = false
        scope.launch { read() }
    }

    /** The kept pictures, decoded - memoised while the stage's list is unchanged. */
    internal fun shots(p: GenerexPending): List<BacsReader.Shot> {
        // Reuse the decodes only while the shot list is equal.
        decoded?.takeIf { it.first == p.shots }?.let { return it.second }
        val dir = repo.visitDir(p.visitId)
        // A missing or unreadable file fails the read; the message names the file.
        val sources = p.shots.map { f -> ArgbBitmaps.shot(File(dir, f)) ?: error("${f.substringAfterLast('/')} is no longer a picture") }
        decoded = p.shots to sources
        return sources
    }

    /** True when the stage is a re-read of accepted screenshots. */
    fun reopened(): Boolean = pending?.reopened == true
    fun unread(): Int = pending?.unread ?: 0

    fun openReview() { if (pending?.review != null) _open.value = true }
    fun closeReview() { _open.value = false }

    /** Build the sheet's pictures on IO, only for the record they were asked for. */
    fun loadPictures() {
        val at = pending ?: return
        val review = at.review ?: return
        if (_pictures.value != null) return
        scope.launch {
            val pictures = withContext(Dispatchers.IO) { GenerexPictures.build(repo.visitDir(at.visitId), at.shots, review) }
            // The record was swapped meanwhile. The pictures are published only if the reads
            // match, so a sheet never shows pictures of another reading.
            if (pending !== at) {
                // The record was replaced meanwhile: the pictures follow it only if its reads are the same.
                if (pending?.review?.reads == review.reads) _pictures.value = pictures
            } else _pictures.value = pictures
        }
    }

    /** The crop of one kept row for the sheet, or null when the row has no located box. */
    fun rowImage(string: String, no: Int): Bitmap? {
        val key = BacsReader.label(string) + "#" + no
        // Null is cached too, so a row with no box is not searched again.
        if (rows.containsKey(key)) return rows[key]
        val at = pending ?: return null
        val review = at.review ?: return null
        val sources = runCatching { shots(at) }.getOrNull() ?: return null
        // The first read, in picture order, with a complete located row for this string gives the
        // crop.
        val crop = review.reads.asSequence().mapIndexedNotNull { shot, r ->
            val s = r.firstOrNull()?.strings?.firstOrNull { BacsReader.label(it.label) == BacsReader.label(string) } ?: return@mapIndexedNotNull null
            val row = s.rows.firstOrNull { it.no == no && it.complete && it.y0 != null && it.y1 != null } ?: return@mapIndexedNotNull null
            val img = sources.getOrNull(shot)?.image ?: return@mapIndexedNotNull null
            // Crop within the string's box, or the whole picture when it has none.
            val box = (s.box?.toPx(img.width, img.height) ?: img.bounds)
            // Pads by 15% of the row height, at least 2 px. For example, y0 = 0.40, y1 = 0.44 and
            // a height of 1000 give a 40 px row, a pad of 6 and a crop from y 394 to y 446.
            val pad = (0.15 * ((row.y1!!-row.y0!!) * img.height)).toInt().coerceAtLeast(2)
            PxRect(box.left, (row.y0!! * img.height).toInt() - pad, box.right, (row.y1!! * img.height).toInt() + pad).clampTo(img.width, img.height).takeUnless(PxRect::isEmpty)?.let { img to it }
        }.firstOrNull()?.let { (img, rect) -> ArgbBitmaps.toBitmap(BacsImage.crop(img, rect)) }
        rows[key] = crop
        return crop
    }

    private fun setReview(r: GenerexScreens.Review) {
        val p = pending ?: return
        val next = p.copy(review = r)
        save(next)
        // Only Ready and Waiting are re-derived, so an edit does not hide Reading or Failed.
        if (_state.value is GenerexShotsState.Ready || _state.value is GenerexShotsState.Waiting) _state.value = stateOf(next)
    }

    fun edit(string: String, no: Int?, field: String, value: String) {
        val r = pending?.review ?: return
        setReview(GenerexScreens.edit(r, string, no, field, value))
    }
    fun dismiss(flags: List<BacsFlag>) {
        var r = pending?.review ?: return
        flags.forEach { r = GenerexScreens.dismiss(r, it) }
        setReview(r)
    }

    /** Put the reviewed Generex values into this visit's capture and table. */
    fun accept() {
        val v = current() ?: return
        val at = pending?.takeIf { it.visitId == v.id } ?: return
        val review = at.review ?: return
        if (_state.value is GenerexShotsState.Reading) { say("Still reading the added screenshots."); return }
        scope.launch {
            // The capture holds the read screenshots only.
            val readShots = at.shots.take(review.reads.size)
            val now = LocalDateTime.now().withNano(0).toString()
            val capture = withContext(Dispatchers.IO) {
                BacsRebuild.fromAccepted(v, review, readShots) ?: v.generexCapture
            }
            val prev = previous()
            update { cur ->
                if (cur.id != v.id) cur
                else GenerexScreens.accept(cur.copy(stringTests = emptyList()), review, capture, prev, now, at.fromPhotos)
            }
            withContext(Dispatchers.IO) {
                synchronized(lock) {
                    // Stores the record as it is at this moment, including any edits made after
                    // the accept started.
                    // Pictures still unread are left out, so the record matches the capture.
                    pending?.let { p -> p.copy(shots = readShots,
                        fromPhotos = p.fromPhotos - p.unreadPhotos.toSet(), unreadPhotos = emptyList()) }?.let {
                        acceptedFile(it.visitId).writeText(json.encodeToString(GenerexPending.serializer(), it))
                        accepted = it
                    }
                    save(null)
                }
            }
            decoded = null; rows.clear(); _pictures.value = null; _state.value = GenerexShotsState.Idle; _open.value = false
            val strings = review.page.strings.size
            say("Generex values in: ${review.page.batteryCount} batteries in " +
                "${if (strings == 1) "1 string" else "$strings strings"}." +
                if (review.ok) "" else " The open flags are noted with the pictures.")
        }
    }

    /** Drop the review together with the stored pictures. Stays on the screen. */
    fun discard() {
        stopRead(); _stopped.value = false
        // The files go on IO in the background while the screen resets at once.
        scope.launch { withContext(Dispatchers.IO) { synchronized(lock) { dropPending() } } }
        decoded = null; rows.clear(); _pictures.value = null; _state.value = GenerexShotsState.Idle; _open.value = false
    }

    /** Remove the pending record and its pictures that the visit's capture does not use. */
    internal fun dropPending() {
        val p = pending ?: return
        val dir = repo.visitDir(p.visitId)
        val used = (current()?.takeIf { it.id == p.visitId }?.generexCapture?.files ?: emptyList()).toSet()
        p.shots.forEach { f -> if (f !in used) File(dir, f).delete() }
        save(null)
    }

    /** Test seam: a reviewed stage with no model call. */
    internal fun showForTests(visitId: String, shots: List<String>, review: GenerexScreens.Review, fromPhotos: List<String> = emptyList()) {
        clear()
        save(GenerexPending(visitId, shots, fromPhotos, review, "2026-09-24T10:00:00"))
        _state.value = GenerexShotsState.Ready(review)
        _open.value = true
    }
}
