package com.rentania.upspm.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.BuildConfig
import com.rentania.upspm.core.ai.RepairPolisher
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.core.ibex.BankFit
import com.rentania.upspm.core.ibex.IbexDataset
import com.rentania.upspm.core.ibex.TesterChecks
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.GenerexSection
import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.report.PhotoPage
import com.rentania.upspm.core.report.ReportCheck
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.report.TrackedChanges
import com.rentania.upspm.core.thermal.FlirPhoto
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.ComparisonThresholds
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.ReportPrint
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.CustomerIndex
import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.data.RepairTidy
import com.rentania.upspm.data.ServerClient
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
import java.net.URLDecoder
import java.time.Clock
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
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
                if (workOrder != null) newDemoVisit(unit.unit, unit.site, workOrder, _demo.value && DemoWorld.isDemo(unit.unit.id))
                else repo.newVisit(unit.unit, unit.site, workOrder).also { repo.saveVisit(it) }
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

    // ---- Settings, demo, update check, performance log (issue 17) ------------------------------

    /** The AI as Settings reports it; the AI queue fills in [pending] and [lastError]. */
    data class AiStatus(val online: Boolean, val ready: Boolean, val pending: Int = 0, val lastError: String = "")
    internal val _ai = MutableStateFlow(AiStatus(online = false, ready = settings.aiReady))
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

    private fun refreshAi() {
        val net = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        val online = net?.getNetworkCapabilities(net.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        _ai.value = _ai.value.copy(online = online, ready = settings.aiReady)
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

    /** Sends the performance report to the office server. */
    fun sendPerformanceReport() {
        viewModelScope.launch {
            val sent = withContext(Dispatchers.IO) {
                SendPerformanceReportOk(ServerClient(settings.serverUrl, settings.serverToken), performanceReport())()
            }
            _message.value = if (sent) "Performance report sent to the office" else "The performance report could not be sent."
        }
    }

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
        /** How often a quiet update check is due. */
        const val UPDATE_CHECK_MS = 6 * 60 * 60 * 1000L
    }
}
