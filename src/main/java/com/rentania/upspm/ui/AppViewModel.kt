package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.ai.RepairPolisher
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.GenerexSection
import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.report.PhotoPage
import com.rentania.upspm.core.report.ReportCheck
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.report.TrackedChanges
import com.rentania.upspm.core.thermal.FlirPhoto
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.ComparisonThresholds
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoEnhance
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.ReportPrint
import com.rentania.upspm.core.visit.StrayPhotos
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.CustomerIndex
import com.rentania.upspm.data.RepairTidy
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.data.VisitSummary
import com.rentania.upspm.ui.tabs.cellOpen
import com.rentania.upspm.util.Images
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
        }
    }

    /** Saves the open visit now. */
    fun saveAndSend() {
        _current.value?.let { saveNow(it) }
    }

    private fun saveNow(v: Visit) {
        saveJob?.cancel()
        viewModelScope.launch(Dispatchers.IO) { saveVisitAndSend(v) }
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

    // ---- Batteries: strings, reorder, carried strings, outlook (issue 6) -----------------------

    // ---- Readings and PDUs (issue 7) -----------------------------------------------------------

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

    // ---- Photos (issue 8) ----------------------------------------------------------------------

    /** Pictures picked from the gallery or the FLIR folder, filed as photos like shared ones. */
    fun importPhotos(visitId: String, uris: List<Uri>) {
        viewModelScope.launch {
            val photos = withContext(Dispatchers.IO) {
                val files = copySharedFiles(this@AppViewModel, uris, getApplication<Application>().contentResolver)
                addPhotoFiles(visitId, files).also { DeleteSharedFiles(files).run() }
            }
            if (photos.isNotEmpty()) applyToVisit(visitId) { v -> v.copy(photos = v.photos + photos) }
            if (photos.size < uris.size) _message.value = "${uris.size - photos.size} of the pictures could not be read."
        }
    }

    /** A picture the camera wrote into the visit's photo folder becomes a photo of the visit. */
    fun addCameraPhoto(visitId: String, file: File) {
        viewModelScope.launch { adoptPhotoFiles(visitId, listOf(file.name)) }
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

    // ---- Notes, dictation, sound meter (issue 9) -----------------------------------------------

    /** The visit [v] was carried over from, when it is on this tablet. */
    suspend fun carriedFrom(v: Visit): Visit? =
        v.carriedOverFromVisitId.takeIf { it.isNotBlank() && it != v.id }
            ?.let { id -> withContext(Dispatchers.IO) { visitById(id) } }

    /** The battery outlook of [v], forecast with the unit's visits on this tablet. */
    suspend fun batteryOutlook(v: Visit): BatteryForecast.Forecast = withContext(Dispatchers.IO) {
        BatteryForecast.forVisit(v, repo.visitsOfUnit(v.unitId), profile = settings.profile)
    }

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

    // ---- Word report (issue 10) ----------------------------------------------------------------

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
     * Word shows what changed as tracked changes.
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
            withContext(Dispatchers.IO) { saveReportDocuments(v, file) }
            _message.value = "Saved to Documents/UPS PM on this tablet."
        }
    }

    /** What changed from [prev] to [cur], by the comparison's usual thresholds. */
    suspend fun compareNow(prev: Visit, cur: Visit): List<Change> =
        withContext(Dispatchers.Default) { Comparison.compare(prev, cur, ComparisonThresholds()) }


    // ---- HTML report (issue 11) ----------------------------------------------------------------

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
