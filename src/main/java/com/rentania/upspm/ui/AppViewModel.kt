package com.rentania.upspm.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.lazy.LazyListState
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.BuildConfig
import com.rentania.upspm.core.ai.RepairPolisher
import com.rentania.upspm.core.ai.ReportReview
import com.rentania.upspm.core.ai.VisitAssistant
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.RuntimeAuto
import com.rentania.upspm.core.generex.BacsCell
import com.rentania.upspm.core.generex.BacsMergedRow
import com.rentania.upspm.core.generex.BacsMergedString
import com.rentania.upspm.core.generex.BacsPage
import com.rentania.upspm.core.generex.BacsToStrings
import com.rentania.upspm.core.generex.CardCheck
import com.rentania.upspm.core.generex.Cs141Snapshot
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.core.ibex.BankFit
import com.rentania.upspm.core.ibex.IbexDataset
import com.rentania.upspm.core.ibex.TesterChecks
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.GenerexSection
import com.rentania.upspm.core.report.HoursChecklist
import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.PhotoPage
import com.rentania.upspm.core.report.ReportCheck
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.report.TrackedChanges
import com.rentania.upspm.core.thermal.FlirPhoto
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.AiPhotoEnhance
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.ComparisonThresholds
import com.rentania.upspm.core.visit.Engineers
import com.rentania.upspm.core.visit.JarOrder
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.PduReads
import com.rentania.upspm.core.visit.PduVisit
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoEnhance
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.core.visit.ReadingReview
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.ReportPrint
import com.rentania.upspm.core.visit.StrayPhotos
import com.rentania.upspm.core.visit.StringEdits
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitFiles
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.core.visit.VisitMerge
import com.rentania.upspm.data.AiQueue
import com.rentania.upspm.data.AndroidCardNetwork
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.CardNetwork
import com.rentania.upspm.data.CustomerIndex
import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.data.PhotoSyncer
import com.rentania.upspm.data.PreviousReports
import com.rentania.upspm.data.RepairTidy
import com.rentania.upspm.data.ReportReviewer
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.SyncStatus
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.data.VisitSummary
import com.rentania.upspm.ui.tabs.cellOpen
import com.rentania.upspm.usb.IbexUsbReader
import com.rentania.upspm.usb.TesterMatcher
import com.rentania.upspm.usb.TesterTracker
import com.rentania.upspm.util.Images
import com.rentania.upspm.util.PerfLog
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import javax.net.SocketFactory
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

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

    internal var saveJob: Job? = null

    init {
        viewModelScope.launch { refreshLists() }
    }

    fun showMessage(text: String) { _message.value = text }

    fun messageShown() { _message.value = null }

    fun openSettings() { _settingsOpen.value = true; refreshAi() }

    /** Back to the home screen: the open visit is saved first. */
    fun goHome() {
        val saved = _current.value?.let { saveNow(it) }
        _current.value = null
        _settingsOpen.value = false
        settings.lastOpenVisitId = ""
        PerfLog.screen = "Home"
        viewModelScope.launch { refreshLists() }
        // The labels are worked out once the visit is saved, so an edit shows as waiting.
        viewModelScope.launch { saved?.join(); refreshSyncStates() }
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
            generexShots.load(v.id)
        }
    }

    /**
     * Starts a new visit for a unit (carrying the previous visit's data) and opens it; a visit
     * already started on the unit opens instead. A visit from a work order takes the order's unit
     * and site, and this tablet's technician leads a new visit.
     */
    fun startVisit(unit: UnitRecord, workOrder: Visit? = null) {
        viewModelScope.launch {
            val v = withContext(Dispatchers.IO) {
                val (u, wo) = startingFromOffice(unit, workOrder)
                VisitFactory.existingFor(u.unit.id, repo.visitsOfUnit(u.unit.id), wo)?.let { return@withContext it }
                val fresh = if (wo == null) repo.newVisit(u.unit, u.site, null)
                else newDemoVisit(VisitFactory.unitFromWorkOrder(u.unit, wo.unit), VisitFactory.siteFromWorkOrder(u.site, wo.site),
                    wo, _demo.value && DemoWorld.isDemo(u.unit.id))
                val tech = settings.technicianName.trim()
                val led = if (tech.isBlank()) fresh
                else fresh.copy(engineers = listOf(tech) + fresh.engineers.filterNot { it.trim().equals(tech, true) })
                led.also { repo.saveVisit(it) }
            }
            _settingsOpen.value = false
            _current.value = v
            settings.lastOpenVisitId = v.id
            visitOpened(v)
            generexShots.load(v.id)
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

    private fun saveNow(v: Visit): Job {
        saveJob?.cancel()
        return viewModelScope.launch(Dispatchers.IO) { saveVisitAndSend(v); refreshOfficeLine() }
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
            saveJob?.cancel()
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
            if (!withContext(Dispatchers.IO) { reopenHereCheck(id) } &&
                serverClient()?.let { withContext(Dispatchers.IO) { reopenFetchedCall(it, id) }.isSuccess } != true) {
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
                val token = query["token"]?.trim()
                // Another server never gets the stored token: a code without one leaves it blank.
                if (token != null || server != settings.serverUrl.trim()) settings.serverToken = token.orEmpty()
                settings.serverUrl = server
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
        if (withContext(Dispatchers.IO) { repo.loadUnit(unitId) } == null) fetchScannedUnit(unitId)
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
            val added = applyToVisit(visitId) { v -> withNewPhotos(v, photos) }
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
            val id = "p" + UUID.randomUUID().toString().replace("-", "").take(8)
            val pending = PendingPhoto(id, File(dir, "$id.jpg"))
            if (!PhotoStreamCopyWork(pending) { src.inputStream() }()) {
                pending.file.delete()
                return@mapNotNull null
            }
            val photo = Photo(id = id, kind = PhotoKind.UNSORTED, file = "photos/" + pending.file.name,
                takenAt = Stamps.utcNow(clock), device = settings.deviceId)
            PhotoInfoWork(pending)()?.let { FlirPhoto.tag(photo, it) } ?: photo
        }
    }

    // ---- Batteries: strings, reorder, carried strings, outlook ---------------------------------

    /** An edit that Undo takes back: [message] says what was done, [undo] reverses it on the visit as it then stands. */
    class EditUndo(val message: String, internal val undo: (Visit) -> Visit)

    private val _stringUndo = MutableStateFlow<EditUndo?>(null)
    /** The last string edit (remove, rename, combine), offered for Undo in the editor's snackbar. */
    val stringUndo: StateFlow<EditUndo?> = _stringUndo
    private val _reorderUndo = MutableStateFlow<EditUndo?>(null)
    /** The last reorder of a string's jars, offered for Undo on the Batteries tab. */
    val reorderUndo: StateFlow<EditUndo?> = _reorderUndo

    /** True while the Batteries tab is on screen. */
    var batteriesTabOpen = false
        private set

    fun setBatteriesTabOpen(open: Boolean) { batteriesTabOpen = open }

    /** Adds the next jar, unread, to string [label]; a label not on the visit starts a new string at jar 1. */
    fun addJar(label: String) = update { v ->
        val t = v.stringTests.find { it.label == label }
        if (t == null) {
            // The visit stands in for the previous one, so a new string takes the reference its
            // other strings have, else the unit's battery reference.
            val ref = VisitFactory.referenceFor(v.unit, v, label, v.stringTests.size)
            v.copy(stringTests = v.stringTests + StringTest(label, 0, referenceImpedanceMilliOhm = ref,
                jars = listOf(JarResult(1, 0.0, 0.0))))
        } else {
            val next = (t.jars.maxOfOrNull { it.jar } ?: 0) + 1
            v.copy(stringTests = v.stringTests.map {
                if (it.label == label) it.copy(jars = it.jars + JarResult(next, 0.0, 0.0)) else it
            })
        }
    }

    /** Sets the reference impedance string [label]'s jars are judged against. */
    fun setStringReference(label: String, milliOhm: Double) = update { v ->
        v.copy(stringTests = v.stringTests.map {
            if (it.label == label) it.copy(referenceImpedanceMilliOhm = milliOhm) else it
        })
    }

    /** Removes string [label]; Undo puts it back where it stood. */
    fun removeString(label: String) {
        val at = Stamps.utcNow(clock)
        editStrings("String $label removed", { StringEdits.remove(it, label, at) }) { v ->
            StringEdits.restore(v, v.removedStrings.indexOfLast { it.test.label == label && it.removedAt == at })
        }
    }

    /** Renames string [from] to [to], keeping its link to the earlier visit's string; Undo names it back. */
    fun renameString(from: String, to: String) {
        viewModelScope.launch {
            val v = _current.value ?: return@launch
            val previous = carriedFrom(v)
            val carried = listOfNotNull(previous)
            val was = v.stringTests.find { it.label == from }?.previousLabel.orEmpty().ifBlank { from }
            editStrings("String $from renamed $to",
                { StringEdits.rename(it, from, to, StringEdits.defaultLink(it, from, to, previous), carried) },
            ) { StringEdits.rename(it, to, from, was, carried) }
        }
    }

    /** Joins strings [first] and [second] into one string [label]; Undo splits them again. */
    fun combineStrings(first: String, second: String, label: String) {
        viewModelScope.launch {
            val v = _current.value ?: return@launch
            val carried = listOfNotNull(carriedFrom(v))
            val group = UUID.randomUUID().toString().take(8)
            editStrings("Strings $first and $second combined as $label",
                { StringEdits.combine(it, first, second, label, Stamps.utcNow(clock), group, carried) },
            ) { StringEdits.splitBack(it, group) }
        }
    }

    /** Applies a string edit to the open visit and offers [undo] for it; an edit that changes nothing is not offered. */
    private fun editStrings(message: String, edit: (Visit) -> Visit, undo: (Visit) -> Visit) {
        val v = _current.value ?: return
        val next = edit(v)
        if (next == v) return
        update { next }
        _stringUndo.value = EditUndo(message, undo)
    }

    fun undoStringEdit() {
        val u = _stringUndo.value ?: return
        _stringUndo.value = null
        update(u.undo)
    }

    fun dismissStringUndo() { _stringUndo.value = null }

    /** Numbers string [label]'s jars 1 up in [order] (their old numbers); Undo gives back the old numbers. */
    fun reorderJars(label: String, order: List<Int>) {
        viewModelScope.launch {
            val carried = listOfNotNull(_current.value?.let { carriedFrom(it) })
            val v = _current.value ?: return@launch
            val next = JarOrder.reorder(v, label, order, carried)
            if (next == v) return@launch
            update { next }
            val back = JarOrder.numbering(order).entries.associate { (old, new) -> new to old }
            _reorderUndo.value = EditUndo("Jars of String $label renumbered") { JarOrder.renumber(it, label, back, carried) }
        }
    }

    fun undoReorder() {
        val u = _reorderUndo.value ?: return
        _reorderUndo.value = null
        update(u.undo)
    }

    fun dismissReorderUndo() { _reorderUndo.value = null }

    /** Puts back the strings carried from the visit this one was carried over from that are no longer on it. */
    fun restoreCarriedStrings() {
        viewModelScope.launch {
            val v = _current.value ?: return@launch
            val carried = withContext(Dispatchers.IO) {
                v.carriedOverFromVisitId.takeIf { it.isNotBlank() }?.let(RestoreCarriedVisitRefA(this@AppViewModel))
                    ?.let { VisitFactory.carry(it, RestoreCarriedVisitRefB(this@AppViewModel)) }
            }
            val now = _current.value?.takeIf { it.id == v.id } ?: return@launch
            val back = carried.orEmpty().filter { c -> now.stringTests.none { it.label == c.label } }
            if (back.isEmpty()) {
                _message.value = if (carried == null) "The visit this one was carried from is not on this tablet."
                else "Every carried string is on this visit."
                return@launch
            }
            update { it.copy(stringTests = it.stringTests + back) }
        }
    }

    /** The battery outlook of [v], forecast from the unit's visits up to it. */
    suspend fun batteryOutlook(v: Visit): BatteryForecast.Forecast = withContext(Dispatchers.IO) {
        BatteryForecast.forVisit(v, repo.visitsOfUnit(v.unitId), LocalDate.now(clock), settings.profile)
    }

    /**
     * [v] with its runtime filled from its readings and the unit's earlier visits where RuntimeAuto
     * may fill it, and the words for where the figure comes from.
     */
    suspend fun batteryRuntime(v: Visit): Pair<Visit, String> = withContext(Dispatchers.IO) {
        val history = repo.visitsOfUnit(v.unitId).filter { VisitFactory.isBefore(it, v) }
        // The figure carried from the last visit may be replaced until today's load is in.
        val carried = carriedFrom(v)?.estimatedRuntime
        val timed = RuntimeAuto.refresh(v, settings.profile, carried, history)
        timed to RuntimeAuto.sourceLine(timed, carried, settings.profile, history)
    }

    // ---- Crash and devices --------------------------------------------------------------------

    /** A crash kept from the last run; the office gets it once a server is set. */
    fun reportCrash(text: String) {
        PerfLog.record("Crash reported", 0.0)
        _message.value = null
        crashWaiting = text
        serverClient()?.let { postCrash(it, text) }
    }

    /** The crash text that waits to be sent to the office. */
    internal var crashWaiting: String? = null

    // ---- Visit editor: tabs, checklist, engineers ----------------------------------------------

    private val _checklistEarlier = MutableStateFlow<Pair<String, Checklist.Earlier>?>(null)
    /** What earlier visits recorded for the checklist, with the id of the open visit it was read for. */
    val checklistEarlier: StateFlow<Pair<String, Checklist.Earlier>?> = _checklistEarlier

    private val _nextStep = MutableStateFlow<Pair<String, Int?>?>(null)
    /** The open visit's next step: what to do and the tab it is done on. */
    val nextStep: StateFlow<Pair<String, Int?>?> = _nextStep

    init {
        // Each new copy of the open visit, paired with the one before it.
        viewModelScope.launch {
            _current.runningFold<Visit?, Pair<Visit?, Visit?>>(null to null) { (now, _), next -> next to now }
                .collect(RefreshStepCollector(this@AppViewModel))
        }
    }

    /** A visit came into the editor: its earlier checklist answers load and its office line is read. */
    private fun visitOpened(v: Visit) {
        // The App Temp list and the office's last report are the last visit's until looked up again.
        _delivered.value = null
        _generatedAt.value = ""
        viewModelScope.launch { _checklistEarlier.value = v.id to withContext(Dispatchers.IO) { earlierChecklist(v) } }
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

    // ---- Batteries: strings, reorder, carried strings, outlook ---------------------------------

    // ---- Readings and PDUs ---------------------------------------------------------------------

    /**
     * Confirms the open visit's carried table cells as they read: each cell that holds no value of
     * today's keeps the value it shows, marked confirmed now.
     */
    fun confirmTableCells() {
        update { v ->
            val open = LegacyTables.editableCells(LegacyTables.carriedTables(v), v.unit.parameterLayout)
                .filter { cellOpen(v, it.key) }
            val at = Stamps.utcNow(clock)
            v.copy(
                parameters = v.parameters + open.associate { it.key to (v.parameters[it.key] ?: it.value) },
                parameterSources = v.parameterSources + open.associate { it.key to "confirmed@$at" },
            )
        }
    }

    // ---- Photos --------------------------------------------------------------------------------

    /** Pictures picked from the gallery or the FLIR folder, filed as photos like shared ones; AI then reads the display photos. */
    fun importPhotos(visitId: String, uris: List<Uri>) {
        viewModelScope.launch {
            val photos = withContext(Dispatchers.IO) {
                val files = copySharedFiles(this@AppViewModel, uris, getApplication<Application>().contentResolver)
                addPhotoFiles(visitId, files).also { DeleteSharedFiles(files).run() }
            }
            if (photos.isNotEmpty()) { applyToVisit(visitId) { v -> withNewPhotos(v, photos) }; scheduleAiPrep() }
            if (photos.size < uris.size) _message.value = "${uris.size - photos.size} of the pictures could not be read."
        }
    }

    /** [v] with [photos] added; on a PDU visit each new infrared photo takes its default PDU. */
    private fun withNewPhotos(v: Visit, photos: List<Photo>): Visit = photos.fold(v) { x, p ->
        x.copy(photos = x.photos + p.copy(pduId = PduVisit.defaultPdu(x, p.kind, p.takenAt)))
    }

    /** A picture the camera wrote into the visit's photo folder becomes a photo of the visit; AI then reads the display photos. */
    fun addCameraPhoto(visitId: String, file: File) {
        viewModelScope.launch { adoptPhotoFiles(visitId, listOf(file.name)); scheduleAiPrep() }
    }

    /** Photo files left in the visit's photo folder without a photo (taken while the app was
     *  closed) become photos again. */
    fun recoverStrayPhotos(visitId: String) {
        viewModelScope.launch {
            val stray = withContext(Dispatchers.IO) {
                visitById(visitId)?.let { StrayPhotos.find(it, StrayPhotoNames(repo.photosDir(visitId)).run()) }
            }
            if (stray.isNullOrEmpty()) return@launch
            adoptPhotoFiles(visitId, stray)
            _message.value = StrayPhotos.message(stray.size)
        }
    }

    /** Adds the files of the visit's photo folder named [names] that no photo of it has yet. */
    private suspend fun adoptPhotoFiles(visitId: String, names: List<String>) = applyToVisit(visitId) { v ->
        v.copy(photos = v.photos + StrayPhotos.find(v, names).map { name ->
            Photo(id = name.removeSuffix(".jpg"), kind = PhotoKind.UNSORTED, file = "photos/$name",
                takenAt = Stamps.utcNow(clock), device = settings.deviceId)
        })
    }

    /** Removes a photo (remembered as deleted, so a sync does not bring it back) and its files. */
    fun deletePhoto(visitId: String, photoId: String) {
        viewModelScope.launch {
            val p = visitById(visitId)?.photos?.find { it.id == photoId } ?: return@launch
            applyToVisit(visitId) { PhotoSync.remove(it, photoId) }
            withContext(Dispatchers.IO) {
                listOfNotNull(p.file, p.enhancedFile, p.aiFile).forEach { deletePhotoFile(repo.visitDir(visitId), it) }
            }
        }
    }

    /** Writes a photo's classic enhanced copy beside it; the photo then shows and prints it. */
    fun enhance(visitId: String, photoId: String) {
        viewModelScope.launch {
            val p = visitById(visitId)?.photos?.find { it.id == photoId } ?: return@launch
            val name = PhotoEnhance.enhancedPath(p)
            val made = withContext(Dispatchers.Default) { enhancePhoto(repo.visitDir(visitId), p, name) }
            if (made != true) _message.value = "The photo could not be enhanced."
            else applyToVisit(visitId) { v ->
                v.copy(photos = v.photos.map { if (it.id == photoId) it.copy(enhancedFile = name) else it })
            }
        }
    }

    // ---- Notes, dictation, sound meter ---------------------------------------------------------

    /** The drafted text of each notes field ([NotesOwner.FIELDS]); the outlook is [fc]'s while the visit prints it. */
    internal fun notesDraft(v: Visit, draft: Narrative.Draft, fc: BatteryForecast.Forecast): Map<String, String> = mapOf(
        "inspection" to draft.inspection,
        "measurements" to draft.measurements,
        "batteries" to draft.batteries,
        "checklist" to draft.checklist,
        "outlook" to if (v.outlookInReport) fc.text else draft.outlook,
        "events" to draft.events,
        "recommendations" to draft.recommendations,
        "actionRequired" to draft.actionRequired,
    )

    /**
     * The notes fields of [v] the technician typed: neither the app's text, the [drafts], [prev]'s,
     * nor what a new visit starts with ("No Action Required", ...).
     */
    internal fun typedNotes(v: Visit, prev: Visit?, drafts: Map<String, String>): Set<String> =
        NotesOwner.typed(v, listOfNotNull(prev, Visit(v.id, v.unitId, unit = v.unit)), drafts)

    /**
     * Drafts the service notes of visit [id] from its data and writes the draft into every notes
     * field the technician did not type; [done] runs once they are written.
     */
    fun writeNotes(id: String, done: () -> Unit) {
        viewModelScope.launch {
            val v = withContext(Dispatchers.IO) { visitById(id) } ?: return@launch
            val prev = withContext(Dispatchers.IO) { repo.previousVisit(v.unitId, v.id) }
            runCatching { redraftNotes(v, prev) }
                .onSuccess { (drafts, typed) ->
                    applyToVisit(id) { cur ->
                        drafts.filterKeys { it !in typed }.entries.fold(cur) { x, (k, t) -> NotesOwner.written(x, k, t) }
                    }
                }
                .onFailure { _message.value = "The notes could not be drafted: $it" }
            done()
        }
    }

    private val _repairUndo = MutableStateFlow<Pair<String, Map<String, String>>?>(null)
    /** The visit whose repair notes were last tidied, with each tidied section's wording before. */
    val repairUndo: StateFlow<Pair<String, Map<String, String>>?> = _repairUndo

    /** Tidies the wording of the open visit's repair notes with AI; a section edited meanwhile is kept. */
    fun tidyRepairNotes() {
        val sent = _current.value ?: return
        val client = settings.aiClient()
        if (client == null) {
            _message.value = "Turn AI on in Settings to tidy the notes."
            return
        }
        viewModelScope.launch {
            val company = if (settings.demoMode) Brand.demoCompanyName else settings.company.name
            val r = withContext(Dispatchers.IO) {
                runCatching { RepairPolisher.polish(client, sent, Narrative.draft(sent, null), settings.textModel, company) }
            }.getOrElse {
                _message.value = "The notes could not be tidied: ${it.message}"
                return@launch
            }
            val values = RepairNotes.SECTIONS.associate { (k, _) -> k to RepairNotes.text(r.notes, k) }
            var before: Map<String, String> = emptyMap()
            applyToVisit(sent.id) { cur -> RepairTidy.apply(cur, sent, values).also { before = it.second }.first }
            if (before.isNotEmpty()) _repairUndo.value = sent.id to before
            _message.value = RepairTidy.line(before.keys, r.problem.orEmpty())
        }
    }

    /** Puts back the wording the last tidy replaced. */
    fun undoRepairTidy() {
        val (id, before) = _repairUndo.value ?: return
        _repairUndo.value = null
        viewModelScope.launch {
            applyToVisit(id) { v ->
                v.copy(serviceNotes = before.entries.fold(v.serviceNotes) { n, (k, t) -> RepairNotes.with(n, k, t) })
            }
        }
    }

    // ---- Word report ---------------------------------------------------------------------------

    internal val _report = MutableStateFlow<ReportState>(ReportState.Idle)
    /** The open visit's Word report: none yet, being built, built, or failed. */
    val report: StateFlow<ReportState> = _report
    internal val _reportCheck = MutableStateFlow<ReportCheck?>(null)
    /** The grade of the open visit's last generated report; null when it has none. */
    val reportCheck: StateFlow<ReportCheck?> = _reportCheck

    /** The company's template as the office sent it, else the bundled one. */
    fun companyTemplate(): ByteArray =
        File(getApplication<Application>().filesDir, "template.docx").takeIf { it.isFile }?.readBytes()
            ?: ReportGenerator.templateBytes()

    /** Shows the report on this tablet for [v] as the Report tab opens, unless one is being built. */
    fun showReportOf(v: Visit) {
        if (_report.value is ReportState.Working) return
        if (_reportCheck.value?.visitId != v.id) _reportCheck.value = null
        viewModelScope.launch {
            val file = withContext(Dispatchers.IO) { repo.generatedReport(v)?.first }
            val html = file?.let { File(it.parentFile, VisitJson.reportBaseName(v) + ".html").takeIf { h -> h.isFile } }
            if (isOpen(v.id) && _report.value !is ReportState.Working) {
                _report.value = if (file == null) ReportState.Idle else ReportState.Done(file, fresh = false, html = html)
            }
        }
    }

    /**
     * Generates the open visit's Word report and grades it; when the report prints Ohmee, its HTML
     * too, in the look in force. A [revised] report is redlined against the one made before it, so
     * Word shows what changed as tracked changes. The report made is then reviewed with AI.
     */
    fun generateReport(revised: Boolean) {
        val v = _current.value ?: return
        if (_report.value is ReportState.Working) return
        _report.value = ReportState.Working()
        _reportCheck.value = null
        viewModelScope.launch {
            val state = runCatching {
                withContext(Dispatchers.IO) {
                    val before = if (revised) repo.generatedReport(v)?.first?.readBytes() else null
                    val docx = ReportFileWork(this@AppViewModel, v, v.id)()
                    if (before != null) docx.writeBytes(TrackedChanges.redline(before, docx.readBytes()))
                    val look = ohmeeLook()
                    val html = if (printsOhmee()) ReportHtmlWork(this@AppViewModel, v, look)() else null
                    ReportState.Done(docx, html = html, htmlVariant = look.takeIf { html != null })
                }
            }.getOrElse { ReportState.Failed(it.message ?: "The report could not be built.") }
            _report.value = if (isOpen(v.id)) state else ReportState.Idle
            if (state is ReportState.Done) withContext(Dispatchers.IO) { ReviewOutcomeWork(this@AppViewModel, v.id, state.file)() }
        }
    }

    /** Whether the visit [v] changed since the report whose [print] (its fingerprint) is given. */
    suspend fun reportChanged(v: Visit, print: String): Boolean =
        withContext(Dispatchers.Default) { ReportPrint.fingerprint(v) != print }

    /** A content URI other apps may read [file] through, from the app's FileProvider. */
    fun shareUri(file: File): Uri = getApplication<Application>().let {
        FileProvider.getUriForFile(it, it.packageName + ".files", file)
    }

    /** Copies the report [file] and the visit's IBEX files to Documents/UPS PM on this tablet. */
    fun saveReportToDevice(v: Visit, file: File) {
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) { saveReportDocuments(v, file) }
            _message.value = if (saved) "Saved to Documents/UPS PM on this tablet." else "The report could not be saved to Documents on this tablet."
        }
    }

    /** What changed from [prev] to [cur], by the comparison's usual thresholds. */
    suspend fun compareNow(prev: Visit, cur: Visit): List<Change> =
        withContext(Dispatchers.Default) { Comparison.compare(prev, cur, ComparisonThresholds()) }


    // ---- HTML report ---------------------------------------------------------------------------

    /** Whether the report prints as the Ohmee HTML: the company's choice, else the brand's. */
    fun printsOhmee(): Boolean = settings.company.printsOhmee(Brand.printsOhmeeByDefault)

    /** The look the HTML report prints in: the demo's own in a demo, else the one picked in settings. */
    fun ohmeeLook(): OhmeeReport.Variant =
        ReportShare.inForce(settings.ohmeeVariant, if (settings.demoMode) Brand.demoVariant else null)

    /** Writes the visit's Ohmee HTML report in [variant] beside its Word report. */
    suspend fun writeOhmeeHtml(visit: Visit, variant: OhmeeReport.Variant): File = withContext(Dispatchers.IO) {
        val dir = repo.visitDir(visit.id)
        val history = repo.visitsOfUnit(visit.unitId)
        val figures = GenerexSection.figures(dir, visit)
        val skip = GenerexSection.ohmeeSamePhotos(dir, visit, figures)
        val photos = PhotoPage.gather(visit, history, PhotoPage.Folder(dir.parentFile!!), Images.photoPage)
            .filter { it.photoId !in skip }
        File(dir, VisitJson.reportBaseName(visit) + ".html").apply {
            writeText(OhmeeReport.html(visit, variant, history, settings.company, photos, figures, settings.profile))
        }
    }

    /** Picks the look the HTML report prints in, and writes the open report's HTML in it. */
    fun setOhmeeVariant(variant: OhmeeReport.Variant) {
        settings.ohmeeVariant = variant.id
        val done = _report.value as? ReportState.Done ?: return
        val v = _current.value ?: return
        viewModelScope.launch {
            val html = SetOhmeeVariantHtml(this@AppViewModel, v, variant)()
            if (html == null) _message.value = "The report could not be written in that look."
            else if ((_report.value as? ReportState.Done)?.file == done.file) {
                _report.value = (_report.value as ReportState.Done).copy(html = html, htmlVariant = variant)
            }
        }
    }

    // ---- Office server sync --------------------------------------------------------------------

    /** The office server's client, or null while no server is set in Settings. */
    internal fun serverClient(): ServerClient? =
        if (settings.serverReady) ServerClient(settings.serverUrl, settings.serverToken) else null

    internal val _sync = MutableStateFlow("")
    /** How the last sync went, e.g. "Synced: 2 new visit(s), ...". */
    val sync: StateFlow<String> = _sync
    /** When the last pull from the office succeeded (epoch ms), 0 when never. */
    internal val _lastPull = MutableStateFlow(settings.lastPullMillis)
    /** Set while a sync pass runs, so a second one is not started beside it. */
    internal val syncRunning = AtomicBoolean(false)
    /** The user asked for a sync while one ran: that pass reports back as a manual one does. */
    @Volatile internal var syncAsked = false
    /** Automatic passes that failed in a row. */
    internal var autoFails = 0
    /** When the last extras pass (AI key, profiles, template, unit list) started. */
    internal var lastExtrasAt = 0L
    /** Uploads run one at a time, and the photo sync puts a new visit under the same lock. */
    internal val uploadRun = ReentrantLock()
    /** Guards [signalServed] and [signalStarted] of the upload after the network returns. */
    internal val signalLock = Any()
    /** The pending uploads ran since the network returned. */
    @Volatile internal var signalServed = false
    /** The fallback upload ([SignalBackTask]) took its turn. */
    @Volatile internal var signalStarted = false
    /** The visit being sent now, for the office line. */
    @Volatile private var sendingNow: String? = null

    /** How often an automatic sync also fetches the extras. */
    private val extrasEveryMs = 6 * 60 * 60_000L
    /** How long the fallback upload waits after the network returns. */
    private val signalBackMs = 20_000L

    /** What started an automatic sync. */
    enum class AutoSync { NETWORK }

    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Syncs when the network comes back. */
    private val networkBack = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch { autoSyncOnNetwork(this@AppViewModel) }
        }
    }

    internal val _officeLine = MutableStateFlow<OfficeLine?>(null)
    /** Whether the office has the open visit's latest copy; null when there is nothing to say. */
    val officeLine: StateFlow<OfficeLine?> = _officeLine
    internal val _officeNow = MutableStateFlow(clock.millis())
    /** The time the office line's "ago" reads against, stamped again while a line shows. */
    val officeNow: StateFlow<Long> = _officeNow

    private val _syncStates = MutableStateFlow<Map<String, SyncStatus>>(emptyMap())
    /** Each visit's standing with the office, by visit id. */
    val syncStates: StateFlow<Map<String, SyncStatus>> = _syncStates

    private val _unitVisits = MutableStateFlow<Map<String, List<ServerClient.VisitSummary>>>(emptyMap())
    /** The office's visits of the units the Customers tab shows, by unit id. */
    val unitVisits: StateFlow<Map<String, List<ServerClient.VisitSummary>>> = _unitVisits

    init {
        runCatching { connectivity.registerDefaultNetworkCallback(networkBack) }
        // Each visit's sync label from the start (the flows it writes are declared just above).
        refreshSyncStates()
        viewModelScope.launch { officeLineTicker() }
        // After an edit has been saved, the office line says whether the office still has it all.
        viewModelScope.launch { _current.collectLatest { delay(2 * SAVE_DELAY_MS); refreshOfficeLine() } }
    }

    override fun onCleared() {
        runCatching { connectivity.unregisterNetworkCallback(networkBack) }
    }

    /** The Sync button: pulls the office's changes, sends this tablet's, and says how it went. */
    fun syncFromServer() = startSync(manual = true)

    /**
     * An automatic sync. When the network returns, a fallback upload also waits in case the pass
     * does not get the pending visits out.
     */
    fun autoSync(trigger: AutoSync) {
        if (trigger == AutoSync.NETWORK && settings.serverReady && !settings.demoMode) {
            synchronized(signalLock) { signalServed = false; signalStarted = false }
            viewModelScope.launch { SignalBackTask(signalBackMs, this@AppViewModel)() }
        }
        startSync(manual = false)
    }

    private fun startSync(manual: Boolean) {
        val client = serverClient()
        if (client == null || settings.demoMode) {
            if (manual) _message.value = if (client == null) "Set the office server in Settings first."
            else "Demo mode: nothing is synced with the office server."
            return
        }
        if (!syncRunning.compareAndSet(false, true)) {
            if (manual) syncAsked = true
            return
        }
        crashWaiting?.let { postCrash(client, it) }
        val extras = manual || clock.millis() - lastExtrasAt >= extrasEveryMs
        viewModelScope.launch { syncWithServer(manual, extras, client) }
    }

    /** The pull half of a sync: returns [units updated, new visits, open work orders, old items cleared, lists changed]. */
    internal suspend fun pullChanges(
        client: ServerClient, pulled: ConcurrentHashMap.KeySetView<String, Boolean>, newWork: Ref.IntRef,
    ): List<Int> = syncResult(client, newWork, pulled)

    /**
     * The office server lends its AI through its own chat endpoint on the server token
     * ([AppSettings.aiClient]), so there is no separate key to store: true when the AI can be used.
     */
    internal suspend fun fetchAiKeyFromServer(): Boolean = settings.aiReady

    internal suspend fun fetchProfileJson(client: ServerClient): String? = SyncProfileJson(client)()

    internal suspend fun fetchCompanyJson(client: ServerClient): String? = SyncCompanyJson(client)()

    /** The company's report template. */
    internal suspend fun fetchSupplement(client: ServerClient, model: AppViewModel) = SyncTemplate(client, model)()

    /** The office's unit list, kept as the customer index. */
    internal suspend fun fetchExtra(client: ServerClient, model: AppViewModel) = SyncUnits(client, model)()

    /**
     * Records a visit just taken from the office as what the office has: the merge base, its
     * version, and the sync stamps that keep it from being sent back.
     */
    internal fun markPulled(v: Visit, version: Long, isSlim: Boolean, syncedAt: String) {
        repo.saveBase(v.id, v)
        repo.saveSync(v.id, repo.loadSync(v.id).copy(
            uploadedAt = syncedAt.ifBlank { Stamps.utcNow(clock) }, uploadedMtime = repo.visitMtime(v.id),
            filesOk = true, serverVersion = version, slim = isSlim,
        ))
    }

    /**
     * The office holds another revision of a visit this tablet has: the two are merged against
     * their last common copy. What this tablet changed and the office lacks stays to be sent.
     */
    internal fun takeServerCopy(incoming: Visit, version: Long, isSlim: Boolean, incomingSyncedAt: String): Boolean {
        var ours = false
        val taken = applyInStep(incoming.id) { local ->
            VisitMerge.threeWay(repo.loadBase(incoming.id), local, incoming, ZoneId.systemDefault()).visit
                .also { ours = it != incoming }
        }
        if (!taken) return false
        if (ours) {
            repo.saveBase(incoming.id, incoming)
            repo.saveSync(incoming.id, repo.loadSync(incoming.id).copy(serverVersion = version, slim = isSlim))
        } else markPulled(incoming, version, isSlim, incomingSyncedAt)
        return true
    }

    /** Takes the office's record of the visit's labour hours, where the office has one. */
    internal fun adoptHoursRecord(id: String, incoming: Visit) = adoptOffice(id) { v ->
        v.copy(
            hoursSentKey = incoming.hoursSentKey.ifBlank { v.hoursSentKey },
            hoursSentAt = incoming.hoursSentAt.ifBlank { v.hoursSentAt },
            hoursSentPath = incoming.hoursSentPath.ifBlank { v.hoursSentPath },
            hoursProblem = incoming.hoursProblem.ifBlank { v.hoursProblem },
        )
    }

    /** Takes the office's record of where the visit's work order and report are, where it has one. */
    internal fun adoptOfficeRecord(incoming: Visit) = adoptOffice(incoming.id) { v ->
        v.copy(
            dropboxSourcePath = incoming.dropboxSourcePath.ifBlank { v.dropboxSourcePath },
            workOrderPath = incoming.workOrderPath.ifBlank { v.workOrderPath },
            dropboxReportPath = incoming.dropboxReportPath.ifBlank { v.dropboxReportPath },
            dropboxUploadedAt = incoming.dropboxUploadedAt.ifBlank { v.dropboxUploadedAt },
            issuedAt = incoming.issuedAt.ifBlank { v.issuedAt },
            revision = maxOf(incoming.revision, v.revision),
            reportFolder = incoming.reportFolder.ifBlank { v.reportFolder },
            reportMoves = incoming.reportMoves.ifEmpty { v.reportMoves },
            officeSent = incoming.officeSent ?: v.officeSent,
        )
    }

    /** Applies an office record to a held visit; a visit the office had the latest of keeps that standing. */
    private fun adoptOffice(id: String, change: (Visit) -> Visit) {
        val latest = repo.officeHasSince(id) != null
        val before = repo.visitMtime(id)
        applyInStep(id, change)
        if (latest && repo.visitMtime(id) != before) {
            repo.saveSync(id, repo.loadSync(id).copy(uploadedMtime = repo.visitMtime(id)))
        }
    }

    /**
     * Applies [change] to a visit in step with the open copy: the open visit and its file change
     * together. False when the visit can't be loaded.
     */
    internal fun applyInStep(id: String, change: (Visit) -> Visit): Boolean {
        while (true) {
            val open = _current.value?.takeIf { it.id == id }
            if (open == null) {
                val stored = runCatching { repo.loadVisit(id) }.getOrNull() ?: return false
                repo.saveVisit(change(stored))
                return true
            }
            val next = change(open)
            if (!_current.compareAndSet(open, next)) continue
            repo.saveVisit(next)
            return true
        }
    }

    /** Drops this tablet's work orders that the office no longer lists as open; returns how many went. */
    internal fun tidyFolders(client: ServerClient, open: List<String>): Int {
        val gone = repo.listSummaries().filter {
            it.isDoc && it.workOrder && it.id !in open && !DemoWorld.isDemoVisit(it)
        }
        gone.forEach { repo.deleteVisit(it.id) }
        return gone.size
    }

    /** Brings a visit this tablet lacks back from the office, with its unit when that is missing too. */
    internal fun restoreFromServer(client: ServerClient, id: String): Visit {
        val v = client.visit(id)
        if (repo.loadUnit(v.unitId) == null) repo.saveUnit(client.unit(v.unitId))
        repo.unremoveVisit(id)
        repo.saveVisit(v)
        markPulled(v, 0, isSlim = false, syncedAt = "")
        requestPhotoSync(setOf(id), 0L)
        return v
    }

    /**
     * What a visit starts from, as the office has it now: the work order fetched again (it may
     * name another unit by now), and a unit this tablet knows only from the office's list fetched
     * and stored. Without a server, or without signal, they stay as given.
     */
    internal suspend fun startingFromOffice(unit: UnitRecord, workOrder: Visit?): Pair<UnitRecord, Visit?> {
        val client = serverClient()?.takeIf { !settings.demoMode } ?: return unit to workOrder
        val wo = workOrder?.let { CurrentWorkOrderFetch(it, client, this)() }
        val id = wo?.unitId ?: unit.unit.id
        return (repo.loadUnit(id) ?: runCatching { openListedUnit(client, id, this) }.getOrNull() ?: unit) to wo
    }

    /** A scanned unit this tablet lacks: fetched from the office with the visits it needs. */
    private suspend fun fetchScannedUnit(unitId: String) {
        val client = serverClient() ?: return
        runCatching { withContext(Dispatchers.IO) { ScannedUnitSyncWork(client, unitId, this@AppViewModel)() } }
        refreshLists()
    }

    /** The office's visits of these units, for the customer history. */
    suspend fun loadUnitVisits(unitIds: List<String>) {
        val client = serverClient() ?: return
        val found = withContext(Dispatchers.IO) { fetchUnitVisits(unitIds.distinct(), client) }
        _unitVisits.value = _unitVisits.value + found
    }

    /** Sends the open visit to the office now, and says how it went. */
    fun uploadVisit() {
        val v = _current.value ?: return
        val client = serverClient() ?: run { _message.value = "Set the office server in Settings first."; return }
        saveJob?.cancel()
        viewModelScope.launch {
            sendingNow = v.id
            refreshOfficeLine()
            val line = withContext(Dispatchers.IO) {
                saveVisitAndSend(_current.value?.takeIf { it.id == v.id } ?: v)
                uploadVisitByIdLine(this@AppViewModel, v.id, client)
            }
            sendingNow = null
            _message.value = line
            refreshOfficeLine()
            refreshSyncStates()
        }
    }

    /**
     * Sends the stored visit and the files the office lacks, and records what the office now has.
     * Throws when the office can't be reached or refuses it; the failure is recorded first.
     */
    internal fun uploadVisitNow(client: ServerClient, id: String): String {
        val now = Stamps.utcNow(clock)
        val prior = repo.loadSync(id)
        try {
            val mtime = repo.visitMtime(id)
            val v = repo.loadVisit(id)
            val put = client.putVisit(v)
            repo.saveBase(id, v)
            val dir = repo.visitDir(id)
            val plan = VisitFiles.plan(v, VisitFiles.present(dir, v), client.files(id), settings.deviceId)
            val failed = plan.send.count { f ->
                val bytes = File(dir, f.path).readBytes()
                runCatching { client.putFile(id, f.path, bytes) }.getOrNull() != VisitFiles.sha256(bytes)
            }
            repo.saveSync(id, repo.loadSync(id).copy(
                uploadedAt = now, uploadedMtime = mtime, filesOk = failed == 0, filesChecked = true,
                lastError = "", lastTriedAt = now, serverVersion = put.version,
            ))
            return if (failed == 0) "Sent: the office server has this visit."
            else "Sent, but $failed file(s) did not arrive at the office server."
        } catch (e: IOException) {
            repo.saveSync(id, prior.copy(lastError = e.message ?: e.javaClass.simpleName, lastTriedAt = now))
            throw e
        }
    }

    /** Sends every visit waiting for the office (finished, or changed since it went); returns how many went. */
    internal suspend fun uploadPending(): Int {
        val client = serverClient() ?: return 0
        if (settings.demoMode) return 0
        val sent = withContext(Dispatchers.IO) {
            repo.listSummaries().filter {
                !it.isDoc && !DemoWorld.isDemoVisit(it) && repo.syncStatus(it, true) == SyncStatus.WAITING
            }.onEach { s -> uploadRun.withLock { uploadVisitNow(client, s.id) } }.size
        }
        synchronized(signalLock) { signalServed = true }
        refreshOfficeLine()
        return sent
    }

    /** The office line for a visit: null when no office server is set. */
    internal fun officeLineFor(v: Visit): OfficeLine? {
        if (!settings.serverReady || settings.demoMode) return null
        repo.officeHasSince(v.id)?.let { return OfficeLine(OfficeCopy.LATEST, it) }
        return when {
            sendingNow == v.id -> OfficeLine(OfficeCopy.SENDING)
            repo.loadSync(v.id).lastError.isNotBlank() || !isOnline() -> OfficeLine(OfficeCopy.WAITING_FOR_SIGNAL)
            else -> OfficeLine(OfficeCopy.NOT_SENT)
        }
    }

    /** Works the office line out again for the open visit. */
    internal suspend fun refreshOfficeLine() {
        val v = _current.value
        _officeLine.value = if (v == null) null else withContext(Dispatchers.IO) { refreshOfficeLine(v) }
        _officeNow.value = clock.millis()
    }

    /** In demo mode a demo visit's standing is read from its own sync record, as if a server were set. */
    internal fun demoSent(s: VisitSummary): Boolean = settings.demoMode && DemoWorld.isDemoVisit(s)
    /** The same for an open visit: its Move and Send checklist take the demo steps. */
    internal fun demoSent(v: Visit): Boolean = settings.demoMode && DemoWorld.isDemoVisit(v)

    /** Works out each visit's standing with the office again. */
    fun refreshSyncStates() {
        viewModelScope.launch {
            _syncStates.value = withContext(Dispatchers.IO) { syncStatesComputation(settings.serverReady) }
        }
    }

    // ---- Office server jobs: photos, previous reports, preview, delivered, move, hours

    /** Keeps the visits' photos in step with the office, both ways. */
    val photoSyncer = PhotoSyncer(
        repo, ::serverClient, { id -> _current.value?.takeIf { it.id == id } }, ::applyInStep,
        recordLock = { uploadRun }, device = { settings.deviceId },
    )
    /** Visits whose photos the next pass syncs with downloads, asked for by a pull or a restore. */
    private val photoAsked = ConcurrentHashMap.newKeySet<String>()
    private var photoJob: Job? = null

    /** Asks for a photo pass in [delayMs]; the photos of [ids] also come down in it. */
    fun requestPhotoSync(ids: Set<String>, delayMs: Long) {
        photoAsked += ids
        photoJob?.cancel()
        photoJob = viewModelScope.launch { requestPhotoSyncDelay(delayMs) }
    }

    /**
     * One photo pass: each visit whose photo state the office hasn't confirmed, or that was asked
     * for, is synced. A finished visit never synced whose photos are all gone here counts as synced.
     */
    internal suspend fun runPhotoPasses() {
        if (!settings.serverReady || settings.demoMode) return
        withContext(Dispatchers.IO) {
            for (s in repo.listSummaries().filter { photoSyncer.eligible(it) || it.id in photoAsked }) {
                val asked = photoAsked.remove(s.id)
                val open = _current.value?.takeIf { it.id == s.id }
                val v = open ?: runCatching { repo.loadVisit(s.id) }.getOrNull() ?: continue
                if (!photoSyncer.eligible(v) || !asked && photoSyncer.settleHistory(v)) continue
                val due = if (open != null) PhotoWork(this@AppViewModel, open)() else photoSyncer.needsWork(v, asked)
                if (asked || due) photoSyncer.syncVisit(s.id, download = asked || !v.completed)
            }
        }
    }

    /** Previous visits' report PDFs, kept on the tablet for use without signal. */
    val previousReports = PreviousReports(File(application.filesDir, "previous-reports"))

    /** How a prefetch of previous reports went. */
    data class PrefetchResult(
        val wanted: Int, val fetched: Int, val alreadyCached: Int, val tooLarge: Int, val failed: Int, val evicted: Int,
    )

    /** Fetches the previous reports the open work will want, within the cache's room. */
    internal suspend fun prefetchPreviousReports(client: ServerClient): PrefetchResult =
        withContext(Dispatchers.IO) { prefetchReports(this@AppViewModel, client) }

    /** Whether the tablet has a network that reaches the internet. */
    fun isOnline(): Boolean = connectivity.activeNetwork
        ?.let { connectivity.getNetworkCapabilities(it) }
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** Whether the network in use is metered (mobile data). */
    fun meteredNow(): Boolean = connectivity.isActiveNetworkMetered

    private val _preview = MutableStateFlow<PreviewState>(PreviewState.Idle)
    /** The report preview's state. */
    val preview: StateFlow<PreviewState> = _preview
    private val _previewOpen = MutableStateFlow(false)
    val previewOpen: StateFlow<Boolean> = _previewOpen
    private val _previewFor = MutableStateFlow<String?>(null)
    /** Whose report the preview shows: a visit id, or [filedPreviewId] / [elsewherePreviewId] of one. */
    val previewFor: StateFlow<String?> = _previewFor
    private val _previous = MutableStateFlow<Visit?>(null)
    /** The earlier visit whose report the preview shows, when it shows one. */
    val previous: StateFlow<Visit?> = _previous
    private var previewJob: Job? = null

    fun filedPreviewId(id: String) = FILED + id

    fun elsewherePreviewId(id: String) = ELSEWHERE + id

    /** Opens the preview of the open visit's report. */
    fun openPreview() {
        _previewOpen.value = true
        previewReport()
    }

    /** The office server renders the open visit's report to PDF for the preview. */
    fun previewReport() {
        val v = _current.value ?: return
        showPreview(v.id) {
            val client = serverClient()
            val docx = repo.generatedReport(v)?.first
            when {
                client == null -> PreviewState.Unavailable("Set the office server in Settings to preview the report.")
                docx == null -> PreviewState.Unavailable("Generate the report first.")
                else -> try {
                    previewResult(this, client, v, docx)
                } catch (e: IOException) {
                    PreviewState.Unavailable("The office server could not make the preview: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    /** The report [docx] of [visit] as the office server renders it, saved as the visit's preview.pdf. */
    internal fun renderPreview(client: ServerClient, visit: Visit, docx: File): PreviewState.Ready {
        val pdf = File(repo.visitDir(visit.id), "preview.pdf")
        pdf.writeBytes(client.reportPdf(visit.id, docx.readBytes()))
        return PreviewState.Ready(pdf, pdfPages(pdf))
    }

    /** The number of pages of a PDF file. */
    internal fun pdfPages(file: File): Int = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { PdfRenderer(it).use { r -> r.pageCount } }

    /** The last report on file for the open visit's unit: kept on the tablet, else fetched from the office. */
    fun openPreviousReport() {
        val v = _current.value ?: return
        _previewOpen.value = true
        showPreview(null) { scope ->
            val prev = repo.previousVisit(v.unitId, v.id)
                ?: return@showPreview PreviewState.Unavailable("This unit has no earlier visit on this tablet.")
            _previous.value = prev
            _previewFor.value = prev.id
            val kept = previousReports.file(prev.id)
            val client = serverClient()
            when {
                kept != null -> PreviewState.Ready(kept, previousReportPages(this, kept) ?: 0)
                client == null || !isOnline() -> PreviewState.Unavailable(NOT_SAVED_YET)
                else -> try {
                    previousReportResult(this, prev, client, scope)
                } catch (e: IOException) {
                    PreviewState.Unavailable("The office server could not give the last report: ${e.message}")
                }
            }
        }
    }

    /** The open visit's report as it was sent to App Temp. */
    fun openFiledReport() {
        val v = _current.value ?: return
        _previewOpen.value = true
        showPreview(filedPreviewId(v.id)) { scope ->
            val name = _delivered.value?.live?.ifBlank { null } ?: repo.loadSync(v.id).deliveredPath.substringAfterLast('/')
            openFiledReport(scope, isOnline(), serverClient(), v, name)
        }
    }

    /** The open visit's report as it was last generated on another tablet. */
    fun openGeneratedElsewhere() {
        val v = _current.value ?: return
        _previewOpen.value = true
        showPreview(elsewherePreviewId(v.id)) { scope -> openGeneratedElsewhere(scope, v, isOnline(), serverClient()) }
    }

    /** Where the tablet keeps its copy of the report [name] filed for a visit. */
    internal fun filedCopy(visitId: String, name: String): File =
        File(repo.visitDir(visitId), "filed " + name.substringBeforeLast('.') + ".pdf")

    /** The kept copy of a filed report, when there is one that can be read. */
    internal fun savedFiledReport(visit: Visit, name: String): PreviewState.Ready? =
        filedCopy(visit.id, name).takeIf { it.isFile && it.length() > 0 }
            ?.let { f -> runCatching { PreviewState.Ready(f, pdfPages(f)) }.getOrNull() }

    private fun showPreview(forId: String?, load: suspend AppViewModel.(CoroutineScope) -> PreviewState) {
        previewJob?.cancel()
        _previewFor.value = forId
        _preview.value = PreviewState.Working
        previewJob = viewModelScope.launch {
            _preview.value = withContext(Dispatchers.IO) { load(this) }
        }
    }

    private val _shareNote = MutableStateFlow("")
    /** What the PDF share is doing, or why it shared what it did; blank when there is nothing to say. */
    val shareNote: StateFlow<String> = _shareNote

    /**
     * Hands [send] the open report as a PDF: the one on hand when it suits the look in force,
     * else one the office server renders; without signal, one printed in another look if there is.
     */
    fun sharePdf(send: (File) -> Unit) {
        val v = _current.value ?: return
        val done = _report.value as? ReportState.Done ?: return
        val client = serverClient()
        val onHand = (_preview.value as? PreviewState.Ready)?.takeIf { _previewFor.value == v.id }
        val look = ohmeeLook()
        when (val plan = ReportShare.plan(onHand?.variant, onHand != null, look, client != null && isOnline())) {
            ReportShare.UseCached -> send(onHand!!.file)
            is ReportShare.Stale -> {
                _shareNote.value = ReportShare.offlineSharedNote(plan.cached, look)
                send(onHand!!.file)
            }
            ReportShare.Render -> {
                _shareNote.value = "Preparing the PDF..."
                viewModelScope.launch {
                    runCatching { withContext(Dispatchers.IO) { SharePdfResult(this@AppViewModel, client, v, done)() } }.fold(
                        onSuccess = { _shareNote.value = ""; send(it.file) },
                        onFailure = { _shareNote.value = "The office server could not make the PDF: ${it.message}" },
                    )
                }
            }
            else -> _shareNote.value = "No signal: the office server makes the PDF. Share it again when there is signal."
        }
    }

    fun closePreview() {
        previewJob?.cancel()
        _previewOpen.value = false
        _previewFor.value = null
        _preview.value = PreviewState.Idle
    }

    private val _delivered = MutableStateFlow<ServerClient.Folder?>(null)
    /** The open visit's App Temp folder as the office last showed it; null until looked up. */
    val delivered: StateFlow<ServerClient.Folder?> = _delivered
    private val _generatedAt = MutableStateFlow("")
    /** When the office last made a report of the open visit, on any tablet; blank when none is known. */
    val generatedAt: StateFlow<String> = _generatedAt
    private val _filedGone = MutableStateFlow<Set<String>>(emptySet())
    /** Sent visits whose report is no longer where the office filed it. */
    val filedGone: StateFlow<Set<String>> = _filedGone

    /** Asks the office how the open visit's delivered copy stands. */
    fun refreshDelivered() {
        val v = _current.value ?: return
        val client = serverClient() ?: return
        viewModelScope.launch {
            val (at, folder) = withContext(Dispatchers.IO) {
                lookGenerated(client, v.id)?.at.orEmpty() to fetchDeliveredFolder(client, v).onSuccess { f ->
                    if (f.live.isNotBlank()) repo.saveSync(v.id, repo.loadSync(v.id).copy(deliveredPath = "${f.path}/${f.live}"))
                }
            }
            // A late answer about a visit no longer open doesn't land on the one open now.
            if (isOpen(v.id)) _generatedAt.value = at
            folder.fold(
                onSuccess = { if (isOpen(v.id)) _delivered.value = it },
                onFailure = { _message.value = "Could not reach the office server: ${it.message}" },
            )
        }
    }

    /** Files the report last made over the delivered copy in App Temp. */
    fun replaceDelivered() {
        val v = _current.value ?: return
        val client = serverClient() ?: return
        saveJob?.cancel()
        viewModelScope.launch {
            _message.value = withContext(Dispatchers.IO) {
                saveVisitAndSend(_current.value?.takeIf { it.id == v.id } ?: v)
                replaceDeliveredLine(client, v)
            }
            refreshDelivered()
        }
    }

    /** Deletes [name] from the open visit's App Temp folder; deleting its own report opens the visit again. */
    fun deleteDelivered(name: String) {
        val v = _current.value ?: return
        val client = serverClient() ?: return
        val live = name == _delivered.value?.live
        viewModelScope.launch {
            _message.value = withContext(Dispatchers.IO) { DeleteDeliveredCall(client, v, name, live, this@AppViewModel)() }
            refreshDelivered()
        }
    }

    /** The visit's report was withdrawn from App Temp: the visit is open for editing and no longer delivered. */
    internal fun reopenWithdrawn(id: String) {
        applyInStep(id) { it.copy(completed = false) }
        repo.saveSync(id, repo.loadSync(id).copy(deliveredPath = "", deliveredAt = ""))
    }

    /** Checks whether the reports of these sent visits are still where the office filed them. */
    suspend fun checkFiledReports(ids: List<String>) {
        val client = serverClient() ?: return
        val looked = withContext(Dispatchers.IO) { lookedUp(ids, client) }
        _filedGone.value = _filedGone.value - looked.map { it.first }.toSet() + looked.filter { it.second }.map { it.first }
    }

    /**
     * The Move sheet: [open]; [loading] while the office is asked for the job's Service Reports
     * [folder]; [current] where the report is now; [working] while it moves; [problem] why not.
     */
    data class MoveState(
        val open: Boolean = false,
        val loading: Boolean = false,
        val working: Boolean = false,
        val folder: String = "",
        val current: String = "",
        val problem: String = "",
    )
    internal val _move = MutableStateFlow(MoveState())
    val move: StateFlow<MoveState> = _move
    internal val _justSent = MutableStateFlow<String?>(null)
    /** The visit whose report was just sent to Service Reports. */
    val justSent: StateFlow<String?> = _justSent

    fun sentShown() { _justSent.value = null }

    /** Opens the Move sheet for the open visit's report and asks the office where it would go. */
    fun openMove() {
        val v = _current.value ?: return
        // In demo mode a demo visit's report goes to the folder it records; the office hears nothing.
        if (demoSent(v)) {
            val folder = v.officeSent?.folder.orEmpty()
            _move.value = MoveState(open = true, folder = folder, current = v.dropboxReportPath,
                problem = if (folder.isBlank()) "The report could not be moved: $NO_DEMO_FOLDER" else "")
            return
        }
        val client = serverClient()
        if (client == null) {
            _move.value = MoveState(open = true, problem = "Set the office server in Settings first.")
            return
        }
        _move.value = MoveState(open = true, loading = true)
        viewModelScope.launch {
            withContext(Dispatchers.IO) { openMoveTarget(client, v) }.fold(
                onSuccess = { t -> _move.value = _move.value.copy(loading = false, folder = t.folder, current = t.current) },
                onFailure = { e -> _move.value = _move.value.copy(loading = false, problem = moveProblem(e)) },
            )
        }
    }

    /** Moves the report to the folder the sheet shows. */
    fun confirmMove() {
        val v = _current.value ?: return
        val m = _move.value
        // In demo mode a demo visit's move is recorded in the visit alone.
        val client = if (demoSent(v)) null else serverClient() ?: return
        if (m.working || m.folder.isBlank()) return
        _move.value = m.copy(working = true, problem = "")
        viewModelScope.launch {
            if (client != null) return@launch ConfirmMove(client, v, m.folder, this@AppViewModel)()
            val moved = ServerClient.Moved(m.folder + "/" + v.dropboxReportPath.substringAfterLast('/'), m.folder)
            // The checklist goes with it when the visit has one.
            val checklist = v.hoursSentPath.takeIf { it.isNotBlank() }?.let { m.folder + "/" + it.substringAfterLast('/') }
            withContext(Dispatchers.IO) { demoMoveStep(v, moved.path, moved.folder, v.dropboxReportPath, checklist.orEmpty()) }
            reportSent(v, moved)
        }
    }

    fun closeMove() { _move.value = MoveState() }

    /** The Move sheet's text for a failure. */
    internal fun moveProblem(e: Throwable): String = "The report could not be moved: ${e.message ?: e.javaClass.simpleName}"

    /** Sends the job's hours checklist to its Service Reports folder. */
    fun sendChecklistToServiceReports() {
        val v = _current.value ?: return
        if (demoSent(v)) {
            val folder = v.officeSent?.folder.orEmpty()
            if (folder.isBlank()) { _message.value = "The checklist could not be sent: $NO_DEMO_FOLDER"; return }
            viewModelScope.launch {
                _message.value = if (demoSendChecklistStep(v, folder, v.hoursSentPath.substringAfterLast('/'))) "Checklist sent to ${serviceReportsLabel(folder)}."
                else "The checklist could not be sent."
            }
            return
        }
        val client = serverClient() ?: run { _message.value = "Set the office server in Settings first."; return }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { SendChecklistAttempt(client, v, this@AppViewModel)() }.fold(
                onSuccess = { _message.value = "Checklist sent to ${serviceReportsLabel(it.folder)}." },
                onFailure = { _message.value = "The checklist could not be sent: ${it.message}" },
            )
        }
    }

    /** Sends the open visit's labour hours to the job's hours checklist now. */
    fun sendHoursNow() {
        val v = _current.value ?: return
        val client = serverClient() ?: run { _message.value = "Set the office server in Settings first."; return }
        saveJob?.cancel()
        viewModelScope.launch {
            val sent = withContext(Dispatchers.IO) {
                saveVisitAndSend(_current.value?.takeIf { it.id == v.id } ?: v)
                SendHoursTask(this@AppViewModel, client, v)()
                visitById(v.id)
            } ?: return@launch
            _message.value = if (sent.hoursProblem.isBlank()) "Hours sent to ${sent.hoursSentPath.substringAfterLast('/')}."
            else "The hours could not be sent (${sent.hoursProblem}); they go with the next sync."
        }
    }

    /**
     * Writes the visit's labour hours to its job's hours checklist at the office and records it.
     * A failure is recorded on the visit, and the hours wait for the next sync.
     */
    internal fun sendHoursFor(client: ServerClient, id: String) {
        val v = visitById(id) ?: return
        try {
            val path = client.sendHours(id, v.laborHours)
            applyInStep(id) {
                it.copy(hoursSentKey = HoursChecklist.key(v.laborHours), hoursSentAt = Stamps.utcNow(clock),
                    hoursSentPath = path, hoursProblem = "")
            }
            repo.saveSync(id, repo.loadSync(id).copy(hoursWanted = false))
        } catch (e: IOException) {
            applyInStep(id) { it.copy(hoursProblem = e.message ?: e.javaClass.simpleName) }
            repo.saveSync(id, repo.loadSync(id).copy(hoursWanted = true))
        }
    }

    /** Sends the hours that could not go when they were sent. */
    internal suspend fun sendQueuedHours() {
        val client = serverClient() ?: return
        withContext(Dispatchers.IO) {
            repo.listSummaries().filter { repo.loadSync(it.id).hoursWanted }.forEach { sendHoursFor(client, it.id) }
        }
    }

    /** Posts a crash report to the office; once it has gone it no longer waits. */
    private fun postCrash(client: ServerClient, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            reportCrashCall(client, text)
            if (crashWaiting == text) crashWaiting = null
        }
    }

    /** Sends the performance report to the office and says whether it arrived. */
    fun sendPerformanceReport() {
        val client = serverClient() ?: return
        val text = PerfLog.report(getApplication(), BuildConfig.VERSION_NAME)
        viewModelScope.launch {
            _message.value = if (withContext(Dispatchers.IO) { SendPerformanceReportOk(client, text)() })
                "Performance report sent to the office server." else "The performance report could not be sent."
        }
    }

    // ---- AI ------------------------------------------------------------------------------------

    /**
     * The queue of AI reads of display photos and notes polishes. Each finished job is applied to
     * the visit wherever it is (the open copy, then saved, or the stored one), one at a time.
     */
    val aiQueue = AiQueue(application, repo, settings,
        live = { id -> _current.value?.takeIf { it.id == id } },
        sink = { id, change -> synchronized(aiLock) { runBlocking { applyToVisit(id, change) } } })
    private val aiLock = Any()
    /** The running pass over [aiQueue], null when none ran yet. */
    var aiJob: Job? = null

    /** Runs the queued AI jobs in the background; a job that fails stays queued and is said. */
    fun processAiQueue() {
        if (aiJob?.isActive == true) return
        aiJob = viewModelScope.launch {
            val before = withContext(Dispatchers.IO) { aiQueue.list() }
            val (_, failed) = withContext(Dispatchers.IO) { runAiQueue(this@AppViewModel) }
            if (failed == 0) return@launch
            val error = withContext(Dispatchers.IO) { aiQueue.list() }.firstOrNull { it !in before && it.lastError.isNotBlank() }?.lastError
            _message.value = "The AI answer could not be used, so the visit is unchanged" + (error?.let { ": $it" } ?: ".")
        }
    }

    /**
     * Reads the open visit's unread display photos with AI after [delayMs] (a change settles
     * first), fills in what they show, then drafts its notes when its tests are in.
     */
    fun scheduleAiPrep(delayMs: Long = 3_000) {
        aiPrep?.cancel()
        aiPrep = viewModelScope.launch { ScheduleAiPrep(delayMs, this@AppViewModel)() }
    }
    private var aiPrep: Job? = null

    /** Polishes the drafted service notes of visit [id] with AI; the polished text waits on the visit as a suggestion. */
    fun polishNotes(id: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { aiQueue.enqueue("notes", id) }
            aiJob?.join()
            processAiQueue()
        }
    }

    /**
     * Fills the readings AI read off photos into visit [id]: an empty or carried reading takes the
     * photo's value, marked as read from that photo; a different value already there stays on the
     * suggestion as a conflict. Battery tests and strings the visit lacks are taken too. Returns
     * how many values were filled in.
     */
    suspend fun applyReadingSuggestions(id: String): Int {
        var filled = 0
        applyToVisit(id) { v ->
            val reads = v.suggestions.filter { it.kind == "readings" }
            if (reads.isEmpty()) return@applyToVisit v
            val at = Stamps.utcNow(clock)
            val photos = v.photos.map { p -> if (reads.any { it.source == p.id }) p.copy(aiReadAt = at) else p }
            if (v.isPdu) return@applyToVisit PduReads.applyAll(v).also { n ->
                filled = n.pdus.sumOf { s -> s.readings.count { (k, x) -> v.pdus.firstOrNull { it.id == s.id }?.readings?.get(k) != x } }
            }.copy(photos = photos)
            var next = v
            val left = reads.mapNotNull { s ->
                val open = s.values.filterKeys { k -> next.parameters[k].isNullOrBlank() || next.parameterSources[k] == "carried" }
                val conflicts = s.values.filter { (k, x) -> k !in open && !ReadingReview.same(next.parameters[k].orEmpty(), x) }
                next = next.copy(parameters = next.parameters + open,
                    parameterSources = next.parameterSources + ReadingReview.photoSources(open.keys, s.source, at),
                    parameterLabels = next.parameterLabels + s.labels.filterKeys { it in open })
                filled += open.size
                if (s.batteryTest != null && !next.batteryTest.isPresent) next = next.copy(batteryTest = s.batteryTest)
                // A string read off the photo replaces only a carried one or none.
                val fresh = s.strings.filter { t -> next.stringTests.none { it.label == t.label && it.carriedFromVisitId.isBlank() } }
                    .map { t -> next.stringTests.firstOrNull { it.label == t.label }
                        ?.let { t.copy(testerBank = it.testerBank, referenceImpedanceMilliOhm = it.referenceImpedanceMilliOhm) } ?: t }
                if (fresh.isNotEmpty()) next = next.copy(stringTests = (next.stringTests.filter { t -> fresh.none { it.label == t.label } } + fresh).sortedBy { it.label })
                s.takeIf { conflicts.isNotEmpty() }?.copy(values = emptyMap(), conflicts = conflicts)
            }
            LegacyTables.totalsMoved(next).copy(suggestions = next.suggestions.filterNot { it.kind == "readings" } + left, photos = photos)
        }
        return filled
    }

    /** Saves visit [id] now when it is the open one, and returns once it is written. */
    suspend fun saveAndWaitFor(id: String) {
        val v = _current.value?.takeIf { it.id == id } ?: return
        saveJob?.cancel()
        withContext(Dispatchers.IO) { saveVisitAndSend(v) }
    }

    /** The visit before visit [id] on the same unit, null when there is none on this tablet. */
    fun previousOf(id: String): Visit? =
        visitById(id)?.let { v -> runCatching { repo.previousVisit(v.unitId, v.id) }.getOrNull() }

    /** Reviews each visit's generated report with AI and writes the review onto the visit, one review per visit at a time. */
    val reportReviewer = ReportReviewer(repo,
        chat = { settings.aiClient()?.let(ReportReview::chatOf) },
        online = { isOnline() },
        enabled = { settings.aiEnabled },
        profile = { settings.profile },
        current = { id -> _current.value?.takeIf { it.id == id } },
        apply = { id, change -> runBlocking { applyToVisit(id, change) } },
        clock = { Stamps.utcNow(clock) },
        model = { settings.textModel })

    /** Reviews the open visit's report again; when the report is older than the visit's changes, the card asks to generate it first. */
    fun reviewAgain() {
        val v = _current.value ?: return
        viewModelScope.launch {
            val docx = withContext(Dispatchers.IO) { repo.generatedReport(v)?.first } ?: return@launch
            if (isReportOlderThan(v)) {
                reportReviewer.reportOlder(v.id)
                return@launch
            }
            withContext(Dispatchers.IO) { ReviewOutcomeWork(this@AppViewModel, v.id, docx)() }
        }
    }

    private val _askOpen = MutableStateFlow(false)
    /** Whether the Ask screen stands in for the visit editor. */
    val askOpen: StateFlow<Boolean> = _askOpen
    /** The open visit's conversation with the assistant, oldest first. */
    internal val _askTurns = MutableStateFlow<List<VisitAssistant.Turn>>(emptyList())
    /** How the conversation is written to its file. */
    val askJson = Json { ignoreUnknownKeys = true }

    /** The file visit [id]'s conversation with the assistant is kept in. */
    fun askFile(id: String): File = File(repo.visitDir(id), "ask.json")

    /** Opens the Ask screen on the open visit's saved conversation. */
    fun openAsk() {
        val v = _current.value ?: return
        viewModelScope.launch {
            _askTurns.value = withContext(Dispatchers.IO) {
                runCatching { askJson.decodeFromString(ListSerializer(VisitAssistant.Turn.serializer()), askFile(v.id).readText()) }
                    .getOrDefault(emptyList())
            }
            _askOpen.value = true
        }
    }

    fun closeAsk() { _askOpen.value = false }

    /**
     * Asks the assistant [prompt] about the open visit and keeps the answer with the visit. A
     * request for the battery charts is answered by the app itself and sets Batteries per chart.
     * [done] runs once the answer is in or the ask failed.
     */
    fun ask(prompt: String, done: () -> Unit = {}) {
        val v = _current.value ?: return done()
        val at = Stamps.utcNow(clock)
        _askTurns.value = _askTurns.value + VisitAssistant.Turn("user", prompt, at)
        viewModelScope.launch {
            val answer = runCatching {
                withContext(Dispatchers.IO) {
                    VisitAssistant.chartTurn(v, prompt, previousOf(v.id)) ?: AskAssistant(this@AppViewModel, v,
                        settings.aiClient() ?: error("turn AI on in Settings first"), prompt).run()
                }
            }.getOrElse {
                _message.value = "The assistant could not answer: ${it.message}"
                return@launch done()
            }
            _askTurns.value = _askTurns.value + answer.copy(at = Stamps.utcNow(clock))
            answer.chartSet?.let { n -> applyToVisit(v.id) { it.copy(unit = it.unit.copy(batteriesPerChart = n)) } }
            withContext(Dispatchers.IO) { SaveAskTurns(this@AppViewModel, v).run() }
            done()
        }
    }

    /** Makes the AI copy of a photo of visit [visitId] through the office server; the photo then shows and prints it. */
    fun makeAiPhoto(visitId: String, photoId: String) {
        val p = visitById(visitId)?.photos?.firstOrNull { it.id == photoId } ?: return
        if (!settings.serverReady) { _message.value = "Set the office server in Settings to make AI copies."; return }
        viewModelScope.launch {
            val path = AiPhotoEnhance.aiPath(p)
            val made = withContext(Dispatchers.IO) {
                AiPhotoMaker(repo.visitDir(visitId), p, path, ServerClient(settings.serverUrl, settings.serverToken)).run()
            }
            if (made != true) _message.value = "The AI copy of the photo could not be made."
            else applyToVisit(visitId) { v -> v.copy(photos = v.photos.map { if (it.id == photoId) it.copy(aiFile = path) else it }) }
        }
    }

    /** Removes a photo's AI copy; the photo shows its original again. */
    fun removeAiPhoto(visitId: String, photoId: String) {
        val path = visitById(visitId)?.photos?.firstOrNull { it.id == photoId }?.aiFile ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { RemoveAiPhoto(repo.visitDir(visitId), path).run() }
            applyToVisit(visitId) { v -> v.copy(photos = v.photos.map { if (it.id == photoId) it.copy(aiFile = null) else it }) }
        }
    }

    // ---- Generex card --------------------------------------------------------------------------

    /** The Generex screenshots of the open visit's battery table, read with AI and looked over before they go onto it. */
    val generexShots = GenerexShots(application, viewModelScope, repo,
        current = { _current.value },
        previous = { _current.value?.let { previousOf(it.id) } },
        update = ::update,
        client = { settings.aiClient() },
        online = { isOnline() },
        say = ::showMessage)

    /** The tablet's networks, as the card is reached over them. */
    private val cardNetwork: CardNetwork = AndroidCardNetwork(application)
    /** The facts of the last look at each card address. */
    private val cardSeen = ConcurrentHashMap<String, CardCheck.Facts>()

    internal val _generex = MutableStateFlow<GenerexState>(GenerexState.Idle)
    /** Where the check or the pull of the Generex card stands. */
    val generex: StateFlow<GenerexState> = _generex

    /** The card's stored subnet and gateway, from the open visit's unit. */
    private fun cardNet(host: String) = CardCheck.cardNet(_current.value?.unit?.network.orEmpty(), host)

    /**
     * What the tablet's Wi-Fi and the card at [host] show: the Wi-Fi, the Mango, and the card's web
     * and Modbus ports. The facts of an earlier look at [host] are taken again unless [skipAutoProbe].
     */
    fun cardFacts(host: String, skipAutoProbe: Boolean = false): CardCheck.Facts {
        if (!skipAutoProbe) cardSeen[host]?.let { return it }
        val link = cardNetwork.wifi()
        return CardCheck.gather(host, link?.facts, link?.socketFactory, cardSocketFactory(host), cardNet(host))
            .also { cardSeen[host] = it }
    }

    /**
     * The sockets that reach the card at [host]: the Wi-Fi's for a private address, so a Wi-Fi
     * without internet still carries them while mobile data is the default; null (the default
     * network) for any other address.
     */
    fun cardSocketFactory(host: String): SocketFactory? =
        if (CardCheck.isPrivateIpv4(host)) cardNetwork.wifi()?.socketFactory else null

    /** Checks the connection to the card at [host] step by step; the verdict is filed with the open visit. */
    fun checkGenerexConnection(host: String) {
        val h = host.trim()
        _generex.value = GenerexState.Working(h)
        viewModelScope.launch { runGenerexCheck(_current.value?.id, h) }
    }

    /**
     * Reads the UPS block and the BACS batteries off the card at [host] over Modbus into the open
     * visit: empty and carried readings take the card's values, the BACS batteries become the
     * visit's string tests. A failed read is explained.
     */
    fun pullFromCard(host: String) {
        val v = _current.value ?: return
        val h = host.trim()
        _generex.value = GenerexState.Working(h)
        viewModelScope.launch {
            val snap = try {
                withContext(Dispatchers.IO) { readSnapshot(h, this@AppViewModel) }
            } catch (e: Exception) {
                _generex.value = GenerexState.Failed(h, withContext(Dispatchers.IO) { explainFailure(h, e, this@AppViewModel) })
                return@launch
            }
            val prev = withContext(Dispatchers.IO) { previousOf(v.id) }
            applyToVisit(v.id) { withCard(it, snap, prev, Stamps.utcNow(clock)) }
            _generex.value = GenerexState.Pulled(h, snap)
        }
    }

    /** [v] with the card's readings of [snap] in; [prev] gives the strings' references. */
    private fun withCard(v: Visit, snap: Cs141Snapshot, prev: Visit?, now: String): Visit {
        val ids = ParameterLayouts.fields(v.unit.parameterLayout).map { it.id }.toSet()
        val read = (listOf("in_vln_a", "in_vln_b", "in_vln_c").zip(snap.inputVoltage) +
            listOf("out_vln_a", "out_vln_b", "out_vln_c").zip(snap.outputVoltage) +
            listOf("in_hz" to snap.inputFrequency, "out_amps_a" to snap.outputCurrent, "out_load_percent_a" to snap.load))
            .mapNotNull { (k, x) -> x?.let { k to it.toString() } } +
            listOfNotNull(snap.batteryTempC.firstOrNull()?.let { "batt_temp" to it.toString() })
        val fill = read.filter { (k, _) -> k in ids && (v.parameters[k].isNullOrBlank() || v.parameterSources[k] == "carried") }.toMap()
        val ups = v.copy(parameters = v.parameters + fill, generexPulledAt = now,
            parameterSources = v.parameterSources + fill.mapValues { "generex:${snap.host}@$now" })
        val modules = snap.bacs?.modules.orEmpty().takeIf { it.isNotEmpty() } ?: return ups
        val per = v.unit.battery.jarsPerString.takeIf { it > 0 } ?: modules.size
        fun cell(x: Double?) = x?.let { BacsCell(it.toString()) }
        val page = BacsPage(modules.chunked(per).mapIndexed { i, ms ->
            BacsMergedString("String ${i + 1}", ms.mapIndexed { j, m ->
                BacsMergedRow(j + 1, volts = cell(m.voltageV), temp = cell(m.temperatureC), ri = cell(m.impedanceMohm))
            }, tempUnit = "C")
        })
        return BacsToStrings.apply(ups, page, prev, now)
    }

    private val _webPage = MutableStateFlow<String?>(null)
    /** The card's page shown in the in-app browser in place of the editor; null when none is. */
    val webPage: StateFlow<String?> = _webPage

    /** Opens the card's page at [url] in the in-app browser, over the Wi-Fi the card is on. */
    fun openWebPage(url: String) {
        setNavigating(true)
        _webPage.value = url.trim()
    }

    fun closeWebPage() { _webPage.value = null }

    /**
     * While the card's page is browsed ([on]) the app goes out on the Wi-Fi, so a Wi-Fi without
     * internet still shows the page; off gives the default network back.
     */
    fun setNavigating(on: Boolean) {
        val link = if (on) cardNetwork.wifi() else null
        if (link != null) cardNetwork.bindProcess(link) else cardNetwork.unbindProcess()
    }

    /** The editor is gone: the card's page is closed and the default network given back. */
    fun unbindWebPage() {
        _webPage.value = null
        cardNetwork.unbindProcess()
    }

    /** What is known of the card at [host] for the page's dead end, without probing its ports. */
    fun webPageFacts(host: String): CardCheck.Facts? =
        cardSeen[host] ?: CardCheck.Facts(cardNetwork.wifi()?.facts, card = cardNet(host))

    /** Saves a snapshot of the card's page into the open visit's photos, captioned [caption]. */
    fun saveWebCapture(page: Bitmap, caption: String) {
        val v = _current.value ?: return
        viewModelScope.launch {
            val photos = withContext(Dispatchers.IO) {
                val tmp = File.createTempFile("page", ".jpg", getApplication<Application>().cacheDir)
                tmp.outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                addPhotoFiles(v.id, listOf(tmp)).also { tmp.delete() }
            }.map { it.copy(kind = PhotoKind.OTHER, caption = caption) }
            _message.value = if (photos.isNotEmpty() && applyToVisit(v.id) { it.copy(photos = it.photos + photos) })
                "Snapshot saved to the visit's photos." else "The snapshot could not be saved."
        }
    }

    // ---- IBEX tester over USB ------------------------------------------------------------------

    private val usbReader = IbexUsbReader(application)
    private val testerTracker = TesterTracker()
    private var usbJob: Job? = null

    private val _usb = MutableStateFlow<UsbState>(UsbState.NoTester)
    /** The tester's cable and the transfer from it, as the Batteries tab shows them. */
    val usb: StateFlow<UsbState> = _usb
    private val _usbDevices = MutableStateFlow<List<String>>(emptyList())
    /** One line for each USB device plugged in, as Settings lists them. */
    val usbDevices: StateFlow<List<String>> = _usbDevices

    /** A dataset read from the tester or restored whose checks raised [warnings]: its banks wait to be attached by hand. */
    data class TesterRead(val dataset: IbexDataset, val warnings: List<String>)
    private val _testerRead = MutableStateFlow<TesterRead?>(null)
    val testerRead: StateFlow<TesterRead?> = _testerRead
    private val _savedIbex = MutableStateFlow<List<SavedIbex>?>(null)
    /** The open visit's saved tester downloads once listed, newest first; null while no list is asked for. */
    val savedIbex: StateFlow<List<SavedIbex>?> = _savedIbex

    init {
        refreshUsb()
    }

    /** Looks at the USB devices again (a device was plugged in, or Settings asks). */
    fun refreshUsb() {
        viewModelScope.launch {
            val seen = withContext(Dispatchers.IO) { usbReader.seen() }
            _usbDevices.value = seen.map { TesterMatcher.line(it) }
            // A transfer under way keeps showing its progress.
            if (usbJob?.isActive == true) return@launch
            _usb.value = when (val r = testerTracker.scan(seen)) {
                is TesterTracker.Result.None ->
                    if (_demo.value && DemoWorld.hasVirtualTester(_current.value)) UsbState.TesterFound(DemoWorld.VIRTUAL_TESTER)
                    else UsbState.NoTester
                is TesterTracker.Result.Found -> UsbState.TesterFound(
                    TesterMatcher.describe(r.device, r.match),
                    if (r.permission == TesterTracker.Permission.Refused) "Access to the cable was refused: read again and allow it." else null,
                )
                is TesterTracker.Result.Failed -> UsbState.Error(r.message)
            }
        }
    }

    /**
     * Reads the tester's image over USB (in demo mode, the demo's virtual tester), keeps it with the
     * open visit and takes its banks as the visit's strings.
     */
    fun readFromTester() {
        val v = _current.value ?: return
        usbJob?.cancel()
        usbJob = viewModelScope.launch {
            if (_demo.value && DemoWorld.hasVirtualTester(v)) return@launch takeTesterDataset(v, DemoWorld.testerDataset(v.unit, v.site.customerName))
            val driver = withContext(Dispatchers.IO) { usbReader.findTester() }
            if (driver == null) {
                _usb.value = UsbState.NoTester
                return@launch
            }
            val granted = usbReader.requestPermission(driver)
            testerTracker.permissionAnswered(granted)
            if (!granted) return@launch refreshUsb()
            val name = "ibex/ibex-" + LocalDateTime.now(clock).format(ibexStamp) + ".bin"
            val dataset = try {
                val bytes = usbReader.receiveImage(driver) { p ->
                    _usb.value = when (p) {
                        IbexUsbReader.Progress.WaitingForTransfer -> UsbState.WaitingForTransfer
                        is IbexUsbReader.Progress.Receiving -> UsbState.Receiving(p.received, p.total)
                    }
                }
                ibexDatasetOf(bytes).also { withContext(Dispatchers.IO) { File(repo.ibexDir(v.id), name.removePrefix("ibex/")).writeBytes(bytes) } }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                testerTracker.failed(e.message ?: "The tester could not be read.")
                _usb.value = UsbState.Error(e.message ?: "The tester could not be read.")
                return@launch
            }
            testerTracker.clearError()
            _usb.value = UsbState.TesterFound(usbReader.describe(driver))
            applyToVisit(v.id) { it.copy(ibexImageFiles = it.ibexImageFiles + name) }
            takeTesterDataset(v, dataset)
        }
    }

    /** Stops a transfer under way and puts away the tester's banks and saved downloads. */
    fun cancelUsb() {
        usbJob?.cancel()
        _testerRead.value = null
        _savedIbex.value = null
        refreshUsb()
    }

    /** Takes a tester bank as string [label] of the open visit, judged against [reference] mOhm. */
    fun attachBank(bank: Bank, label: String, reference: Double) = update { withBank(it, bank, label, reference) }

    /** Lists the tester downloads saved with the open visit ([savedIbex]). */
    fun listSavedIbex() {
        val v = _current.value ?: return
        viewModelScope.launch { _savedIbex.value = savedIbexList(v) }
    }

    /** Takes the banks of a saved download of the open visit again, as when it was read. */
    fun restoreIbex(file: String) {
        val v = _current.value ?: return
        _savedIbex.value = null
        viewModelScope.launch {
            val dataset = try {
                restoreIbexDataset(restoreIbexBytes(v, file))
            } catch (e: Exception) {
                _message.value = "That download could not be read: ${e.message}"
                return@launch
            }
            takeTesterDataset(v, dataset)
        }
    }

    /** The bytes of a tester image saved with [visit]; a bare name is looked for in its ibex folder. */
    internal suspend fun savedIbexBytes(visit: Visit, name: String): ByteArray = withContext(Dispatchers.IO) {
        File(repo.visitDir(visit.id), if ('/' in name) name else "ibex/$name").readBytes()
    }

    /** When a tester image was read, from its file name; null for a name that carries no time. */
    internal fun savedIbexTime(file: String): String? =
        runCatching { LocalDateTime.parse(file.substringAfterLast('/').removePrefix("ibex-").substringBefore('.'), ibexStamp) }
            .getOrNull()?.let { ReportTokens.formatDate(it.toString()) }

    /**
     * Checks a tester dataset against visit [v]: when nothing is wrong its banks become the strings
     * in bank order, otherwise they wait in [testerRead] with the warnings, to be attached by hand.
     */
    private suspend fun takeTesterDataset(v: Visit, dataset: IbexDataset) {
        val banks = dataset.banksWithData
        val previous = withContext(Dispatchers.IO) { repo.previousVisit(v.unitId, v.id) }
        val labels = banks.indices.map { ('A' + it.coerceAtMost(25)).toString() }
        val refs = labels.mapIndexed { i, label -> VisitFactory.referenceFor(v.unit, previous, label, i) }
        val others = withContext(Dispatchers.IO) {
            repo.othersWithReadings(v.unitId, banks.mapIndexed { i, b -> BankFit.asString(b, labels[i], refs[i]) })
        }
        val day = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull()
        val warnings = TesterChecks.check(dataset, previous, v.unit, day, others)
        if (warnings.isNotEmpty()) {
            _testerRead.value = TesterRead(dataset, warnings)
            return
        }
        _testerRead.value = null
        applyToVisit(v.id) { banks.foldIndexed(it) { i, acc, b -> withBank(acc, b, labels[i], refs[i]) } }
        _message.value = "Strings ${labels.joinToString(", ")} read from the tester"
    }

    /** [v] with [bank] as its string [label], in place of any string of that label. */
    private fun withBank(v: Visit, bank: Bank, label: String, reference: Double): Visit =
        v.copy(stringTests = (v.stringTests.filter { it.label != label } + BankFit.asString(bank, label, reference)).sortedBy { it.label })

    /** Tester images are named for when they were read: ibex-20250301-131500.bin. */
    private val ibexStamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US)

    // ---- Settings, demo, update check, performance log -----------------------------------------

    /** The AI as Settings reports it: the network, whether a client can be built, the queue and its last error. */
    data class AiStatus(val online: Boolean, val ready: Boolean, val pending: Int, val lastError: String)
    private val _ai = MutableStateFlow(AiStatus(online = false, ready = false, pending = 0, lastError = ""))
    val ai: StateFlow<AiStatus> = _ai

    /** Keeps what Settings edits. In demo mode a new technician name rebuilds the demo world for it. */
    fun saveSettings(
        key: String, aiEnabled: Boolean, textModel: String, visionModel: String,
        technician: String, serverUrl: String, serverToken: String,
    ) {
        val renamed = technician.trim() != settings.technicianName
        settings.openRouterKey = key
        settings.aiEnabled = aiEnabled
        settings.textModel = textModel
        settings.visionModel = visionModel
        settings.technicianName = technician
        settings.serverUrl = serverUrl
        settings.serverToken = serverToken
        refreshAi()
        if (renamed && _demo.value) viewModelScope.launch {
            withContext(Dispatchers.IO) { ReinstallDemoWorld(this@AppViewModel).run() }
                .onFailure { _message.value = "The demo could not be set up again: ${it.message}" }
            refreshLists()
        }
    }

    /** Reads the AI's status again ([ai]). */
    private fun refreshAi() {
        val jobs = aiQueue.list()
        _ai.value = AiStatus(isOnline(), settings.aiReady, jobs.size, jobs.lastOrNull { it.lastError.isNotBlank() }?.lastError.orEmpty())
    }

    /** Puts the demo world on this tablet and shows only it; nothing of it goes to the server. */
    fun enterDemo() {
        viewModelScope.launch {
            val done = withContext(Dispatchers.IO) { runCatching { enterDemoStep() } }
            if (done.isFailure) {
                _message.value = "The demo could not be set up: ${done.exceptionOrNull()?.message}"
                return@launch
            }
            settings.demoMode = true
            _demo.value = true
            refreshAi()
            refreshLists()
            refreshSyncStates()
        }
    }

    /** Removes the demo world and goes back to the tablet's own visits. */
    fun leaveDemo() {
        if (_current.value?.let { DemoWorld.isDemoVisit(it) } == true) _current.value = null
        viewModelScope.launch {
            withContext(Dispatchers.IO) { removeDemoWorld() }
            settings.demoMode = false
            _demo.value = false
            refreshAi()
            refreshLists()
            refreshSyncStates()
        }
    }

    /** What the version file says. */
    data class UpdateInfo(val versionName: String, val versionCode: Int, val builtAt: String, val sizeMb: Int, val file: String)

    /** Where the version file is asked for, in turn: the first that answers wins. */
    internal var updateBases: List<String> = UpdateSource.bases(Brand.id)
    internal val _updateBase = MutableStateFlow(updateBases.first())
    internal val _updateFile = MutableStateFlow(Brand.apkFile)
    internal val _update = MutableStateFlow("")
    /** What the last update check found, blank before one. */
    val updateStatus: StateFlow<String> = _update
    internal val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable
    internal val _updateVersion = MutableStateFlow("")
    /** The newer version on the server, as "Version 263 (5 MB)"; blank when none was found. */
    val updateVersion: StateFlow<String> = _updateVersion
    /** The newer version's code, 0 when there is none. */
    internal var updateCode = 0
    private var updateCheckedAt = 0L
    private val _updateBanner = MutableStateFlow(false)
    /** True while the banner offers a version newer than this one that was not put off. */
    val updateBanner: StateFlow<Boolean> = _updateBanner

    /** The app's download, from the base that last answered. */
    val apkUrl: String get() = _updateBase.value + _updateFile.value

    /** Asks for the version file; a [quiet] check says nothing unless there is an update. */
    fun checkForUpdate(quiet: Boolean = false) {
        updateCheckedAt = clock.millis()
        if (!quiet) _update.value = "Checking for an update…"
        viewModelScope.launch { runUpdateCheck(quiet) }
    }

    /** A quiet check when the last one is older than [UPDATE_CHECK_MS]. */
    fun checkForUpdateIfDue() {
        if (clock.millis() - updateCheckedAt >= UPDATE_CHECK_MS) checkForUpdate(true)
    }

    fun refreshUpdateBanner() {
        _updateBanner.value = UpdateBanner.shouldShowUpdateBanner(
            settings.lastServerVersionCode, BuildConfig.VERSION_CODE, settings.dismissedUpdateCode)
    }

    /** Puts the offered version off: the banner comes back for a newer one. */
    fun dismissUpdate() {
        settings.dismissedUpdateCode = settings.lastServerVersionCode
        refreshUpdateBanner()
    }

    /** The performance log as text: the device, frames by screen and the slowest steps. */
    fun performanceReport(): String =
        PerfLog.report(getApplication(), "${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE})")

    fun canSendPerformance(): Boolean = settings.serverReady && !_demo.value

    /** Starts the performance log again from now. */
    fun clearPerformance() {
        PerfLog.clear()
        viewModelScope.launch(Dispatchers.IO) { savePerformance() }
    }

    init {
        refreshAi()
        refreshUpdateBanner()
    }

    companion object {
        /** How long edits to the open visit wait before they are written. */
        const val SAVE_DELAY_MS = 600L
        /** Why a demo visit that records no folder (today's) can't send to Service Reports. */
        const val NO_DEMO_FOLDER = "this demo visit records no Service Reports folder."
        /** "…/Service Reports/Job" → "Service Reports / Job"; a path without that folder shows as it is. */
        fun serviceReportsLabel(folder: String): String {
            val i = folder.indexOf("/Service Reports", ignoreCase = true)
            return if (i < 0) folder else folder.substring(i + 1).trim('/').replace("/", " / ")
        }

        /** How often a quiet update check is due. */
        const val UPDATE_CHECK_MS = 6 * 60 * 60 * 1000L
    }
}
