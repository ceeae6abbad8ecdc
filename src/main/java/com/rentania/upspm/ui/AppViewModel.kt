package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.thermal.FlirPhoto
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Engineers
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.CustomerIndex
import com.rentania.upspm.data.SyncStatus
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.data.VisitSummary
import com.rentania.upspm.util.PerfLog
import java.io.File
import java.net.URLDecoder
import java.time.Clock
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Prefixes and messages for reports that are not saved on this tablet.
const val FILED = "filed:"
const val ELSEWHERE = "elsewhere:"
const val NOT_SAVED_YET = "Not saved on this tablet yet: it downloads next time there is signal."
/**
 * Message for the FILED prefix. The next one goes with ELSEWHERE.
 */
const val FILED_NEEDS_SIGNAL = "The report sent to App Temp is not saved on this tablet. Open it again when there is signal."
const val ELSEWHERE_NEEDS_SIGNAL = "The report generated on the other tablet is not saved on this one. Open it again when there is signal."

/**
 * The app's state and actions: the home lists, the open visit, settings and messages. The pieces
 * in this package (refreshLists, reopenHereCheck, DeleteVisitCall, ...) are the steps its methods
 * take.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    val settings = AppSettings(application)
    val repo = VisitRepository(application)
    val clock: Clock = Clock.systemDefaultZone()
    val customerIndex = CustomerIndex(File(application.filesDir, "customer-index.json"))

    /** Where pictures shared from other apps wait until they are attached or dropped. */
    val sharedDir = File(application.cacheDir, "shared")

    // ---- Home lists ----------------------------------------------------------------------------

    internal val _home = MutableStateFlow(HomeData.EMPTY)
    val home: StateFlow<HomeData> = _home
    internal val _visits = MutableStateFlow<List<VisitSummary>>(emptyList())
    val visits: StateFlow<List<VisitSummary>> = _visits
    internal val _units = MutableStateFlow<List<UnitRecord>>(emptyList())
    val units: StateFlow<List<UnitRecord>> = _units
    /** True once the lists have shown real content. */
    internal val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded
    /** Token of the newest list refresh; an older run stops writing when it changes. */
    internal val listsRun = AtomicLong()
    /** Set when something changed the lists outside a refresh; the next sync refreshes them. */
    internal var listsDirty = false
    internal val _demo = MutableStateFlow(settings.demoMode)
    val demo: StateFlow<Boolean> = _demo

    /** The home list's scroll position, kept across visits. */
    val homeList = LazyListState()
    /** The folder open on the home screen, or null for the folder list. */
    val homeFolder = MutableStateFlow<String?>(null)

    // ---- Screens and messages -----------------------------------------------------------------

    internal val _current = MutableStateFlow<Visit?>(null)
    /** The visit open in the editor, or null on the home screen. */
    val current: StateFlow<Visit?> = _current
    internal val _settingsOpen = MutableStateFlow(false)
    val settingsOpen: StateFlow<Boolean> = _settingsOpen
    private val _requestedTab = MutableStateFlow(-1)
    /** A visit-editor tab asked for from elsewhere, -1 when none. */
    val requestedTab: StateFlow<Int> = _requestedTab
    internal val _message = MutableStateFlow<String?>(null)
    /** A one-line message for the snackbar; cleared once shown. */
    val message: StateFlow<String?> = _message

    private val _sharedWaiting = MutableStateFlow<List<File>>(emptyList())
    /** Pictures shared into the app that wait for a visit. */
    val sharedWaiting: StateFlow<List<File>> = _sharedWaiting

    private var saveJob: Job? = null

    init {
        viewModelScope.launch { refreshLists() }
    }

    fun showMessage(text: String) { _message.value = text }

    fun messageShown() { _message.value = null }

    fun openSettings() { _settingsOpen.value = true }

    /** Back to the home screen: the open visit is saved first. */
    fun goHome() {
        _current.value?.let { saveNow(it) }
        _current.value = null
        _settingsOpen.value = false
        settings.lastOpenVisitId = ""
        PerfLog.screen = "Home"
        viewModelScope.launch { refreshLists() }
    }

    fun tabShown() { _requestedTab.value = -1 }

    // ---- The open visit -----------------------------------------------------------------------

    /** Opens a stored visit in the editor. */
    fun openVisit(id: String) {
        viewModelScope.launch {
            val v = withContext(Dispatchers.IO) { LoadVisitAttempt(this@AppViewModel, id).run() }
            if (v == null) {
                _message.value = "That visit could not be opened."
                return@launch
            }
            _settingsOpen.value = false
            _current.value = v
            settings.lastOpenVisitId = v.id
            visitOpened(v)
        }
    }

    /** Starts a new visit for a unit (carrying the previous visit's data) and opens it. */
    fun startVisit(unit: UnitRecord, workOrder: Visit? = null) {
        viewModelScope.launch {
            val v = withContext(Dispatchers.IO) {
                repo.newVisit(unit.unit, unit.site, workOrder).also { repo.saveVisit(it) }
            }
            _settingsOpen.value = false
            _current.value = v
            settings.lastOpenVisitId = v.id
            visitOpened(v)
            refreshLists()
        }
    }

    /** Edits the open visit; the change is saved shortly after. */
    fun update(f: (Visit) -> Visit) {
        val cur = _current.value ?: return
        val next = f(cur)
        if (next == cur) return
        _current.value = next
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(SAVE_DELAY_MS)
            withContext(Dispatchers.IO) { saveVisitAndSend(next) }
            refreshOfficeLine()
        }
    }

    /** Saves the open visit now. */
    fun saveAndSend() {
        _current.value?.let { saveNow(it) }
    }

    private fun saveNow(v: Visit) {
        saveJob?.cancel()
        viewModelScope.launch(Dispatchers.IO) { saveVisitAndSend(v); refreshOfficeLine() }
    }

    /** The visit as it stands: the open copy when it is open, else the stored one. */
    fun visitById(id: String): Visit? =
        _current.value?.takeIf { it.id == id } ?: runCatching { repo.loadVisit(id) }.getOrNull()

    fun isOpen(id: String): Boolean = _current.value?.id == id

    /**
     * Applies [f] to a visit wherever it is: the open copy (then saved) or the stored one. False
     * when the visit can't be loaded.
     */
    internal suspend fun applyToVisit(id: String, f: (Visit) -> Visit): Boolean {
        val open = _current.value?.takeIf { it.id == id }
        if (open != null) {
            val next = f(open)
            _current.value = next
            withContext(Dispatchers.IO) { saveVisitAndSend(next) }
            return true
        }
        val stored = withContext(Dispatchers.IO) { LoadVisitAttempt(this@AppViewModel, id).run() } ?: return false
        val next = f(stored)
        if (next != stored) withContext(Dispatchers.IO) { saveVisitAndSend(next) }
        return true
    }

    // ---- Delete and reopen ----------------------------------------------------------------------

    /**
     * Removes a visit from this tablet. A remembered removal keeps it hidden after later syncs;
     * otherwise its files are deleted.
     */
    fun deleteVisit(id: String, remember: Boolean = true) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { DeleteVisitCall(remember, this@AppViewModel, id)() }
            if (_current.value?.id == id) _current.value = null
            refreshLists()
        }
    }

    /** Reopens a finished visit for editing and opens it. */
    fun reopenVisit(id: String) {
        viewModelScope.launch {
            if (!withContext(Dispatchers.IO) { reopenHereCheck(id) }) {
                _message.value = "That visit is not on this tablet."
                return@launch
            }
            if (!reopenChangedVisit(id)) {
                _message.value = "That visit could not be reopened."
                return@launch
            }
            refreshLists()
            openVisit(id)
        }
    }

    // ---- Links and shared pictures ------------------------------------------------------------

    /**
     * A scanned or tapped link: `upspm://unit/{id}` opens that unit's visit in progress, or
     * starts one; `upspm://setup?server=…&token=…` fills in the office server.
     */
    fun handleScannedCode(code: String) {
        val text = code.trim()
        when {
            text.startsWith("upspm://setup") -> {
                val query = text.substringAfter('?', "").split('&')
                    .mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 } }
                    .associate { (k, v) -> k to URLDecoder.decode(v, "UTF-8") }
                val server = query["server"].orEmpty().trim()
                if (server.isEmpty()) {
                    _message.value = "That setup code has no server address."
                    return
                }
                settings.serverUrl = server
                query["token"]?.let { settings.serverToken = it.trim() }
                _message.value = "Office server set to $server"
            }
            text.startsWith("upspm://unit/") -> {
                val unitId = text.removePrefix("upspm://unit/").substringBefore('?').trim('/')
                viewModelScope.launch { openUnit(unitId) }
            }
            else -> _message.value = "That code is not a UPS PM code."
        }
    }

    private suspend fun openUnit(unitId: String) {
        val open = _visits.value.filter { it.unitId == unitId && !it.completed }.maxByOrNull { it.startedAt }
        if (open != null) return openVisit(open.id)
        val unit = withContext(Dispatchers.IO) { repo.loadUnit(unitId) }
        if (unit == null) {
            _message.value = "Unit $unitId is not on this tablet yet."
            return
        }
        startVisit(unit)
    }

    /** Pictures shared from another app: copied in, then they wait for a visit. */
    fun receiveShared(uris: List<Uri>) {
        viewModelScope.launch {
            val files = withContext(Dispatchers.IO) {
                copySharedFiles(this@AppViewModel, uris, getApplication<Application>().contentResolver)
            }
            if (files.isEmpty()) _message.value = "The shared pictures could not be read."
            else _sharedWaiting.value = _sharedWaiting.value + files
        }
    }

    /** Files the waiting shared pictures as photos of a visit. */
    fun attachSharedTo(visitId: String) {
        val files = _sharedWaiting.value
        _sharedWaiting.value = emptyList()
        viewModelScope.launch {
            val photos = withContext(Dispatchers.IO) { addPhotoFiles(visitId, files) }
            val added = applyToVisit(visitId) { v -> v.copy(photos = v.photos + photos) }
            withContext(Dispatchers.IO) { DeleteSharedFiles(files).run() }
            _message.value = if (added) {
                if (photos.size == 1) "1 picture added to the visit" else "${photos.size} pictures added to the visit"
            } else "The pictures could not be added to that visit."
        }
    }

    /** Drops the waiting shared pictures. */
    fun dropShared() {
        val files = _sharedWaiting.value
        _sharedWaiting.value = emptyList()
        viewModelScope.launch(Dispatchers.IO) { dropSharedFiles(files) }
    }

    /** A photo being copied into a visit's photo folder. */
    data class PendingPhoto(val id: String, val file: File)

    /**
     * Copies picture files into a visit's photo folder: FLIR radiometric pictures come in as
     * infrared with their readings, the rest unsorted.
     */
    internal suspend fun addPhotoFiles(visitId: String, files: List<File>): List<Photo> {
        val dir = repo.photosDir(visitId)
        return files.mapNotNull { src ->
            val id = "p" + UUID.randomUUID().toString().replace("-", "").take(10)
            val pending = PendingPhoto(id, File(dir, "$id.jpg"))
            if (!PhotoStreamCopyWork(pending) { src.inputStream() }()) {
                pending.file.delete()
                return@mapNotNull null
            }
            val photo = Photo(id = id, kind = PhotoKind.UNSORTED, file = pending.file.name,
                takenAt = Stamps.utcNow(clock))
            PhotoInfoWork(pending)()?.let { FlirPhoto.tag(photo, it) } ?: photo
        }
    }

    // ---- Crash and devices --------------------------------------------------------------------

    /** A crash kept from the last run; the office gets it once a server is set. */
    fun reportCrash(text: String) {
        PerfLog.record("Crash reported", 0.0)
        _message.value = null
        crashWaiting = text
    }

    /** The crash text that waits to be sent to the office. */
    internal var crashWaiting: String? = null

    /** A USB device was plugged in. */
    fun refreshUsb() {
    }

    // ---- Visit editor: tabs, checklist, engineers (issue 5) ------------------------------------

    private val _checklistEarlier = MutableStateFlow<Pair<String, Checklist.Earlier>?>(null)
    /** What earlier visits recorded for the checklist, with the id of the open visit it was read for. */
    val checklistEarlier: StateFlow<Pair<String, Checklist.Earlier>?> = _checklistEarlier

    internal val _officeLine = MutableStateFlow<OfficeLine?>(null)
    /** Whether the office server has the open visit; null when no visit is open. */
    val officeLine: StateFlow<OfficeLine?> = _officeLine
    internal val _officeNow = MutableStateFlow(clock.millis())
    /** The time the office line's "ago" is read at, in epoch milliseconds. */
    val officeNow: StateFlow<Long> = _officeNow

    private val _nextStep = MutableStateFlow<Pair<String, Int?>?>(null)
    /** The open visit's next step: what to do and the tab it is done on. */
    val nextStep: StateFlow<Pair<String, Int?>?> = _nextStep

    init {
        viewModelScope.launch { officeLineTicker() }
        // Each new copy of the open visit, paired with the one before it.
        viewModelScope.launch {
            _current.runningFold<Visit?, Pair<Visit?, Visit?>>(null to null) { (now, _), next -> next to now }
                .collect(RefreshStepCollector(this@AppViewModel))
        }
    }

    /** A visit came into the editor: its earlier checklist answers load and its office line is read. */
    private fun visitOpened(v: Visit) {
        viewModelScope.launch { _checklistEarlier.value = v.id to withContext(Dispatchers.IO) { earlierChecklist(v) } }
        refreshOfficeLine()
    }

    /**
     * The checklist switch "no items requiring attention": on gives every item that has one its
     * normal answer (judged against the earlier answers held for the visit), off puts back what the
     * switch replaced.
     */
    var markAllNormal: Boolean
        get() = _current.value?.checklistAllNormal == true
        set(on) = update { v ->
            if (on) {
                val held = _checklistEarlier.value?.takeIf { it.first == v.id }?.second ?: Checklist.Earlier()
                v.copy(checklist = Checklist.markAllNormal(v.checklist, v.unit, held).entries, checklistAllNormal = true)
            } else v.copy(checklist = Checklist.unmarkAll(v.checklist, v.unit).first, checklistAllNormal = false)
        }

    /** The visit [v] was carried over from, or null. */
    suspend fun carriedFrom(v: Visit): Visit? = v.carriedOverFromVisitId.takeIf { it.isNotBlank() }
        ?.let { withContext(Dispatchers.IO) { visitById(it) } }

    /** Puts the engineers who have hours on the report, this tablet's technician first when they worked. */
    fun engineersFromHours() = update { it.copy(engineers = Engineers.fromHours(it, settings.technicianName)) }

    /** The editor's tabs by name, in order; the third is the PDUs tab for a PDU. */
    private val tabKeys = listOf("Visit", "Photos", "Batteries", "Readings", "Checklist", "Notes", "Report")

    /** Asks the editor for the tab named [key] ("Readings", ...): its index, or null when there is none. */
    fun tabFor(key: String): Int? =
        tabKeys.indexOfFirst { it.equals(key.trim(), ignoreCase = true) }.takeIf { it >= 0 }
            ?.also { _requestedTab.value = it }

    /**
     * Keeps the open visit [id] in step with its folder while it stays open: a visit file written
     * by something else (a sync) is loaded in, unless an edit of it waits to be saved.
     */
    suspend fun watchFolder(id: String) {
        var seen = withContext(Dispatchers.IO) { repo.visitMtime(id) }
        while (isOpen(id)) {
            delay(2_000)
            val m = withContext(Dispatchers.IO) { repo.visitMtime(id) }
            if (m == seen) continue
            seen = m
            val open = _current.value ?: break
            if (saveJob?.isActive == true) continue
            val fresh = withContext(Dispatchers.IO) { runCatching { loadFreshVisit(open) }.getOrNull() } ?: continue
            if (_current.value === open) _current.value = fresh
        }
    }

    /**
     * What [v] still lacks, in tab order, and the tab it is done on; null once nothing is left.
     * Timed in the performance log, as it runs on every edit.
     */
    fun nextStepTimed(v: Visit): Pair<String, Int>? = PerfLog.time("Next step") {
        val read = v.parameters.values.any { it.isNotBlank() } || Pdu.sectionsOf(v).any { it.hasReadings }
        val answered = v.checklist.filter { it.comment.isNotBlank() }.map { it.itemId }.toSet()
        when {
            v.photos.isEmpty() -> "Take the photos" to 1
            !v.isPdu && v.stringTests.isEmpty() -> "Test the batteries" to 2
            !read -> "Enter the readings" to 3
            Checklist.itemsFor(v.unit).any { it.id !in answered } -> "Fill in the checklist" to 4
            !v.completed -> "Make the report" to 6
            else -> null
        }
    }

    /** Works out the open visit's next step again. */
    suspend fun refreshNextStep() {
        _nextStep.value = _current.value?.let { refreshNextStep(it) }
    }

    /** The office line for [v], from what this tablet records of its sync with the office. */
    fun officeLineFor(v: Visit): OfficeLine = when (repo.syncStatus(v, settings.serverReady)) {
        SyncStatus.SYNCED, SyncStatus.DELIVERED -> OfficeLine(OfficeCopy.LATEST, repo.officeHasSince(v.id).orEmpty())
        SyncStatus.WAITING -> OfficeLine(OfficeCopy.WAITING_FOR_SIGNAL)
        SyncStatus.ON_PHONE -> OfficeLine(OfficeCopy.NOT_SENT)
    }

    /** Reads the open visit's office line again. */
    fun refreshOfficeLine() {
        val v = _current.value ?: run { _officeLine.value = null; return }
        viewModelScope.launch {
            _officeLine.value = withContext(Dispatchers.IO) { refreshOfficeLine(v) }
            _officeNow.value = clock.millis()
        }
    }

    // ---- Batteries: strings, reorder, carried strings, outlook (issue 6) -----------------------

    // ---- Readings and PDUs (issue 7) -----------------------------------------------------------

    // ---- Photos (issue 8) ----------------------------------------------------------------------

    // ---- Notes, dictation, sound meter (issue 9) -----------------------------------------------

    // ---- Word report (issue 10) ----------------------------------------------------------------

    // ---- HTML report (issue 11) ----------------------------------------------------------------

    // ---- Office server sync (issue 12) ---------------------------------------------------------

    // ---- Office server jobs: photos, previous reports, preview, delivered, move, hours (issue 13)

    // ---- AI (issue 14) -------------------------------------------------------------------------

    // ---- Generex card (issue 15) ---------------------------------------------------------------

    // ---- IBEX tester over USB (issue 16) -------------------------------------------------------

    // ---- Settings, demo, update check, performance log (issue 17) ------------------------------

    companion object {
        /** How long edits to the open visit wait before they are written. */
        const val SAVE_DELAY_MS = 600L
    }
}
