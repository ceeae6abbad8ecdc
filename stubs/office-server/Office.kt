// Part of the office server stand-in (see OfficeServer.kt): what the office keeps and files.
package officeserver

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** A request the office refuses: [code] is the HTTP status, the message its reply text. */
class Fail(val code: Int, message: String) : Exception(message)

/**
 * What the stand-in office keeps: units, visits (as the app's visit JSON), their files, work
 * orders, technicians, the company setup, and the office's file tree (App Temp and Service
 * Reports). In memory, or under [dir] when one is given (state.json plus the files), so it
 * survives a restart. Every public call runs under the object's lock.
 */
class Office(private val dir: File?) {
    @Serializable
    private class State(
        val units: MutableMap<String, JsonObject> = linkedMapOf(),
        val unitStamps: MutableMap<String, String> = hashMapOf(),
        val visits: MutableMap<String, JsonObject> = linkedMapOf(),
        val visitStamps: MutableMap<String, String> = hashMapOf(),
        val versions: MutableMap<String, Long> = hashMapOf(),
        val workOrders: MutableSet<String> = linkedSetOf(),
        var technicians: List<String> = emptyList(),
        var company: String? = null,
        var profile: String? = null,
        val devices: MutableMap<String, Map<String, String>> = hashMapOf(),
        /** Visit id → where its report now lives on the office's drive. */
        val reports: MutableMap<String, String> = hashMapOf(),
        /** Visit id → when a report was last made for it. */
        val generated: MutableMap<String, String> = hashMapOf(),
        val hours: MutableMap<String, Map<String, Double>> = hashMapOf(),
        val crashes: MutableList<String> = mutableListOf(),
        var last: String = "",
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val memory = HashMap<String, ByteArray>()
    private val state: State = dir?.let { File(it, "state.json") }?.takeIf { it.isFile }
        ?.let { json.decodeFromString(State.serializer(), it.readText()) } ?: State()

    // ── Files: visit files under "visits/<id>/", the drive under "drive/" ──

    private fun blob(key: String): ByteArray? = if (dir == null) memory[key] else File(dir, key).takeIf { it.isFile }?.readBytes()

    private fun putBlob(key: String, bytes: ByteArray) {
        if (dir == null) memory[key] = bytes else File(dir, key).apply { parentFile.mkdirs() }.writeBytes(bytes)
    }

    private fun dropBlob(key: String): Boolean = if (dir == null) memory.remove(key) != null else File(dir, key).delete()

    /** Keys under [prefix], relative to it. */
    private fun keys(prefix: String): List<String> =
        if (dir == null) memory.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.sorted()
        else File(dir, prefix).walk().filter { it.isFile }
            .map { it.relativeTo(File(dir, prefix)).invariantSeparatorsPath }.sorted().toList()

    private fun drive(path: String) = "drive/" + path.trimStart('/')
    private fun fileKey(id: String, path: String) = "visits/${safe(id)}/$path"
    private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    private fun save() {
        if (dir == null) return
        File(dir, "state.json").apply { parentFile.mkdirs() }.writeText(json.encodeToString(State.serializer(), state))
    }

    /** A change stamp, later than every stamp given before. */
    private fun stamp(): String {
        val last = state.last.takeIf { it.isNotBlank() }?.let(Instant::parse) ?: Instant.EPOCH
        val now = Instant.now().truncatedTo(ChronoUnit.MICROS).let { if (it > last) it else last.plus(1, ChronoUnit.MICROS) }
        return now.toString().also { state.last = it }
    }

    // ── The operator's setup ──

    @Synchronized fun loadUnits(records: JsonArray) {
        for (r in records.map { it as JsonObject }) {
            val id = r.obj("unit").str("id").ifBlank { throw Fail(400, "a unit without an id") }
            val old = state.units[id]
            state.units[id] = JsonObject(r + mapOf(
                "lastVisitId" to JsonPrimitive(r.str("lastVisitId").ifBlank { old?.str("lastVisitId").orEmpty() }),
                "lastVisitAt" to JsonPrimitive(r.str("lastVisitAt").ifBlank { old?.str("lastVisitAt").orEmpty() }),
            ))
            state.unitStamps[id] = stamp()
        }
        save()
    }

    /** Work orders are visits (the app's visit JSON) that the office hands out. */
    @Synchronized fun loadWorkOrders(visits: JsonArray) {
        for (v in visits.map { it as JsonObject }) {
            store(v)
            state.workOrders += v.str("id")
        }
        save()
    }

    @Synchronized fun setTechnicians(names: List<String>) { state.technicians = names; save() }
    @Synchronized fun setCompany(text: String) { state.company = text; save() }
    @Synchronized fun setProfile(text: String) { state.profile = text; save() }
    @Synchronized fun setTemplate(docx: ByteArray) = putBlob("template.docx", docx)
    @Synchronized fun company() = state.company ?: throw Fail(404, "no company JSON loaded")
    @Synchronized fun profile() = state.profile ?: throw Fail(404, "no profile JSON loaded")
    @Synchronized fun template() = blob("template.docx") ?: throw Fail(404, "no template loaded")
    @Synchronized fun crashes() = state.crashes.joinToString("\n\n----\n\n")
    @Synchronized fun crash(text: String) { state.crashes += "${Instant.now()}\n$text"; save() }

    /** Removes a file from the drive, as the office does by hand. */
    @Synchronized fun deleteDrive(path: String) {
        if (!dropBlob(drive(path))) throw Fail(404, "$path is not on the drive")
    }

    // ── Units and visits ──

    @Synchronized fun units(): JsonArray = JsonArray(state.units.values.map { r ->
        val u = r.obj("unit")
        buildJsonObject {
            put("id", u.str("id")); put("customer", r.obj("site").str("customerName"))
            for (k in listOf("nickname", "make", "series", "model")) put(k, u.str(k))
            put("serial", u.str("serialNumber")); put("lastVisitAt", r.str("lastVisitAt"))
        }
    })

    @Synchronized fun unit(id: String): JsonObject = state.units[id] ?: throw Fail(404, "no unit $id")

    @Synchronized fun visit(id: String): JsonObject = state.visits[id] ?: throw Fail(404, "no visit $id")

    /** Every visit of the unit, newest first. */
    @Synchronized fun visitsFor(unitId: String): JsonArray = JsonArray(ofUnit(unitId).map(::summary))

    /** The unit's open visits and its latest finished one. */
    @Synchronized fun visitsToSync(unitId: String): JsonArray {
        val all = ofUnit(unitId)
        val latest = all.firstOrNull { it.bool("completed") && it.str("id") !in state.workOrders }
        val open = openWorkOrders()
        return JsonArray(all.filter {
            it === latest || !it.bool("completed") && (it.str("id") !in state.workOrders || it.str("id") in open)
        }.map(::summary))
    }

    private fun ofUnit(unitId: String) =
        state.visits.values.filter { it.str("unitId") == unitId }.sortedByDescending { it.str("startedAt") }

    private fun summary(v: JsonObject) = buildJsonObject {
        for (k in listOf("id", "jobNumber", "startedAt", "finishedAt")) put(k, v.str(k))
        put("completed", v.bool("completed"))
        put("customer", v.obj("site").str("customerName")); put("nickname", v.obj("unit").str("nickname"))
    }

    /** Stores a visit a device sends; returns its new version. */
    @Synchronized fun putVisit(id: String, v: JsonObject): Long {
        if (v.str("id") != id) throw Fail(400, "the visit's id is not $id")
        val old = state.visits[id]
        val merged = if (old == null) v else withPhotos(v, merge(photoState(v), photoState(old)))
        store(merged)
        deliverIfDue(id)
        save()
        return state.versions.getValue(id)
    }

    private fun store(v: JsonObject) {
        val id = v.str("id").ifBlank { throw Fail(400, "a visit without an id") }
        val unitId = v.str("unitId")
        state.visits[id] = v
        state.visitStamps[id] = stamp()
        state.versions[id] = (state.versions[id] ?: 0) + 1
        // A unit the office did not know yet comes from the visit; a later visit moves its
        // last-visit mark.
        val unit = state.units[unitId] ?: JsonObject(mapOf("unit" to v.obj("unit"), "site" to v.obj("site"),
            "lastVisitId" to JsonPrimitive(""), "lastVisitAt" to JsonPrimitive("")))
        val started = v.str("startedAt")
        val later = id !in state.workOrders && !id.startsWith("imp-") && started.isNotBlank() && started > unit.str("lastVisitAt")
        if (unitId.isNotBlank() && (unitId !in state.units || later)) {
            state.units[unitId] = if (!later) unit
            else JsonObject(unit + mapOf("lastVisitId" to JsonPrimitive(id), "lastVisitAt" to JsonPrimitive(started)))
            state.unitStamps[unitId] = stamp()
        }
    }

    // ── Sync ──

    /** Units changed since [since] or not held by the device, visits changed since [since]. */
    @Synchronized fun sync(since: String, known: Set<String>): JsonObject {
        val after = runCatching { Instant.parse(since) }.getOrNull()
        fun changed(at: String?) = after == null || at == null || Instant.parse(at) > after
        val units = state.units.filter { (id, _) -> id !in known || changed(state.unitStamps[id]) }.values.map { r ->
            JsonObject(mapOf("unit" to r.obj("unit"), "site" to r.obj("site"), "asOf" to JsonPrimitive(r.str("lastVisitAt"))))
        }
        val visits = state.visits.filter { (id, _) -> changed(state.visitStamps[id]) }.values
        // Finished visits of units the device does not hold go without their photo state; it
        // fetches that when it works on the unit.
        val slim = visits.filter { it.bool("completed") && it.str("unitId") !in known }.map { it.str("id") }.toSet()
        val open = openWorkOrders()
        return buildJsonObject {
            put("units", JsonArray(units))
            put("visits", JsonArray(visits.map { if (it.str("id") in slim) JsonObject(it - PHOTO_KEYS) else it }))
            put("versions", JsonObject(visits.associate { it.str("id") to JsonPrimitive(state.versions[it.str("id")] ?: 0) }))
            put("slim", JsonArray(slim.map(::JsonPrimitive)))
            put("syncedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            put("serverTime", stamp())
            put("technicians", JsonArray(state.technicians.map(::JsonPrimitive)))
            put("openWorkOrders", JsonArray(open.map(::JsonPrimitive)))
            put("workOrders", open.size)
        }.also { save() }
    }

    /** Work orders not yet finished: no finished visit of the same unit and job. */
    private fun openWorkOrders() = state.workOrders.filter { id ->
        val wo = state.visits[id] ?: return@filter false
        val job = wo.str("jobNumber").trim()
        !wo.bool("completed") && state.visits.values.none {
            it.str("id") != id && it.bool("completed") && it.str("unitId") == wo.str("unitId") &&
                job.isNotBlank() && it.str("jobNumber").trim().equals(job, ignoreCase = true)
        }
    }

    // ── Photo state ──

    private fun photoState(v: JsonObject) = buildJsonObject {
        put("photos", v["photos"] ?: JsonArray(emptyList()))
        put("deletedPhotoIds", v["deletedPhotoIds"] ?: JsonArray(emptyList()))
        put("readings", JsonArray(v.arr("suggestions").filter { (it as JsonObject).str("kind") == "readings" }))
        v["generexCapture"]?.let { put("generex", it) }
    }

    /**
     * Joins two photo states: deletions from both win; a photo on both sides takes the copy edited
     * last; readings are joined by id for the photos kept; the Generex capture with files accepted
     * last wins.
     */
    private fun merge(a: JsonObject, b: JsonObject): JsonObject {
        val deleted = (a.arr("deletedPhotoIds") + b.arr("deletedPhotoIds")).distinct()
        val gone = deleted.map { (it as JsonPrimitive).content }.toSet()
        val photos = LinkedHashMap<String, JsonObject>()
        for (p in b.arr("photos") + a.arr("photos")) {
            val o = p as JsonObject
            val had = photos[o.str("id")]
            if (had == null || o.str("editedAt") > had.str("editedAt")) photos[o.str("id")] = o
        }
        photos.keys.removeAll(gone)
        val readings = (b.arr("readings") + a.arr("readings")).map { it as JsonObject }
            .filter { it.str("source") in photos.keys }.distinctBy { it.str("id") }
        val generex = listOfNotNull(b["generex"] as? JsonObject, a["generex"] as? JsonObject)
            .filter { it.arr("shots").isNotEmpty() || it.arr("tables").isNotEmpty() || it.str("info").isNotBlank() }
            .maxByOrNull { it.str("acceptedAt") }
        return buildJsonObject {
            put("photos", JsonArray(photos.values.toList()))
            put("deletedPhotoIds", JsonArray(deleted))
            put("readings", JsonArray(readings))
            generex?.let { put("generex", it) }
        }
    }

    private fun withPhotos(v: JsonObject, s: JsonObject): JsonObject {
        val others = v.arr("suggestions").filter { (it as JsonObject).str("kind") != "readings" }
        return JsonObject(v + mapOf(
            "photos" to s.getValue("photos"), "deletedPhotoIds" to s.getValue("deletedPhotoIds"),
            "suggestions" to JsonArray(others + s.arr("readings")),
        ) + listOfNotNull(s["generex"]?.let { "generexCapture" to it }))
    }

    /** Joins the device's photo state into the office's copy of the visit; returns the joined state. */
    @Synchronized fun photoSync(id: String, sent: JsonObject): JsonObject {
        val v = visit(id)
        val merged = merge(sent, photoState(v))
        if (merged != photoState(v)) {
            state.visits[id] = withPhotos(v, merged)
            state.visitStamps[id] = stamp()
        }
        (sent["devices"] as? JsonObject)?.let { d ->
            state.devices[id] = state.devices[id].orEmpty() + d.mapValues { it.value.str() }
        }
        save()
        val devices = state.devices[id]?.let { d -> "devices" to JsonObject(d.mapValues { JsonPrimitive(it.value) }) }
        return JsonObject(merged + listOfNotNull(devices))
    }

    // ── Visit files ──

    @Synchronized fun files(id: String): JsonArray {
        visit(id)
        return JsonArray(keys(fileKey(id, "")).map { p ->
            val b = blob(fileKey(id, p))!!
            buildJsonObject { put("path", p); put("size", b.size); put("sha256", sha256(b)) }
        })
    }

    @Synchronized fun putFile(id: String, path: String, bytes: ByteArray): String {
        visit(id)
        if (!PATH.matches(path) || path.contains("..")) throw Fail(400, "not a visit file path: $path")
        putBlob(fileKey(id, path), bytes)
        return sha256(bytes)
    }

    @Synchronized fun file(id: String, path: String): ByteArray =
        blob(fileKey(id, path)).takeIf { PATH.matches(path) && !path.contains("..") } ?: throw Fail(404, "no file $path")

    // ── Reports and the drive ──

    /** The job's folder name, shared by App Temp and Service Reports: the work order's folder, or
     *  the visit's day and customer. */
    private fun job(v: JsonObject): String {
        v.str("workOrderPath").split('/').let { if (it.size > 2) return it[it.size - 2] }
        val day = runCatching { LocalDate.parse(v.str("startedAt").take(10)) }.getOrNull()
        return listOfNotNull(day?.let { "%02d-%02d-%02d".format(it.monthValue, it.dayOfMonth, it.year % 100) },
            v.obj("site").str("customerName").ifBlank { null }).joinToString(" ").ifBlank { v.str("id") }.let(::clean)
    }

    private fun appTemp(v: JsonObject) = "$APP_TEMP/${job(v)}"
    private fun serviceReports(v: JsonObject) = "$SERVICE_REPORTS/${job(v)}"
    private fun checklist(v: JsonObject) = "${appTemp(v)}/Checklist ${job(v)}.csv"
    private fun clean(s: String) = s.replace(Regex("""[\\/:*?"<>|]"""), " ").trim()

    private fun reportName(v: JsonObject) = clean(listOf(v.obj("site").str("customerName"), v.obj("unit").str("nickname"),
        v.str("jobNumber")).filter { it.isNotBlank() }.joinToString(" - ").ifBlank { v.str("id") }) + ".docx"

    /** Keeps [docx] as the report last made for the visit; returns its PDF. */
    @Synchronized fun render(id: String, docx: ByteArray): ByteArray {
        val pdf = Pdf.of(Pdf.textOf(docx))
        putBlob("generated/${safe(id)}.docx", docx)
        state.generated[id] = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        if (id in state.visits) deliverIfDue(id)
        save()
        return pdf
    }

    /** A finished visit's report goes to its App Temp folder once one has been made. */
    private fun deliverIfDue(id: String) {
        val v = state.visits[id] ?: return
        val docx = blob("generated/${safe(id)}.docx") ?: return
        if (!v.bool("completed") || id in state.reports) return
        val path = "${appTemp(v)}/${reportName(v)}"
        putBlob(drive(path), docx)
        state.reports[id] = path
    }

    @Synchronized fun generated(id: String): JsonObject =
        buildJsonObject { put("at", state.generated[id] ?: throw Fail(404, "no report made for $id")) }

    @Synchronized fun generatedPdf(id: String): ByteArray =
        Pdf.of(Pdf.textOf(blob("generated/${safe(id)}.docx") ?: throw Fail(404, "no report made for $id")))

    /** The PDF of the visit's filed report. */
    @Synchronized fun reportPdf(id: String): ByteArray {
        val path = state.reports[id] ?: throw Fail(404, "no report filed for $id")
        return Pdf.of(Pdf.textOf(blob(drive(path)) ?: throw Fail(404, "$path is no longer on the drive")))
    }

    @Synchronized fun delivered(id: String): JsonObject {
        val v = visit(id)
        val folder = appTemp(v)
        val live = state.reports[id]
        return buildJsonObject {
            put("path", folder)
            put("files", JsonArray(keys(drive(folder) + "/").filter { '/' !in it }.map(::JsonPrimitive)))
            put("live", live?.takeIf { it.substringBeforeLast('/') == folder }?.substringAfterLast('/').orEmpty())
            put("liveGone", live != null && blob(drive(live)) == null)
        }
    }

    /** Where [name] is: the visit's own filed report wherever the office moved it, else in App Temp. */
    private fun deliveredPath(id: String, name: String): String {
        val v = visit(id)
        return state.reports[id]?.takeIf { it.substringAfterLast('/') == name } ?: "${appTemp(v)}/$name"
    }

    @Synchronized fun deliveredPdf(id: String, name: String): ByteArray =
        Pdf.of(Pdf.textOf(blob(drive(deliveredPath(id, name))) ?: throw Fail(404, "$name is not in App Temp")))

    /** Deletes [name] from the visit's App Temp folder, or its own filed report where that went; the
     *  visit's own report leaves its record. */
    @Synchronized fun deleteDelivered(id: String, name: String): String {
        val path = deliveredPath(id, name)
        if (name.contains('/') || !dropBlob(drive(path))) throw Fail(404, "$name is not in App Temp")
        if (state.reports[id] == path) state.reports.remove(id)
        save()
        return path
    }

    /** Files the report last made over the visit's filed report (or delivers it anew). */
    @Synchronized fun replaceDelivered(id: String): String {
        val v = visit(id)
        val docx = blob("generated/${safe(id)}.docx") ?: throw Fail(409, "no report has been made for this visit")
        val path = state.reports[id] ?: "${appTemp(v)}/${reportName(v)}"
        putBlob(drive(path), docx)
        state.reports[id] = path
        save()
        return path
    }

    @Synchronized fun moveTarget(id: String): JsonObject {
        val v = visit(id)
        val current = state.reports[id] ?: throw Fail(409, "The office has no report of this visit to move.")
        return buildJsonObject { put("current", current); put("folder", serviceReports(v)) }
    }

    /** Moves the report, and the job's hours checklist when there is one, into [folder]. */
    @Synchronized fun move(id: String, folder: String): JsonObject {
        val v = visit(id)
        val from = state.reports[id] ?: throw Fail(409, "The office has no report of this visit to move.")
        if (!folder.startsWith("/")) throw Fail(400, "not a folder: $folder")
        val to = moveOnDrive(from, folder.trimEnd('/'))
        state.reports[id] = to
        val list = checklist(v).takeIf { blob(drive(it)) != null }?.let { moveOnDrive(it, folder.trimEnd('/')) }
        save()
        return buildJsonObject {
            put("path", to); put("folder", folder.trimEnd('/'))
            put("renamed", to.substringAfterLast('/') != from.substringAfterLast('/')); put("checklist", list.orEmpty())
        }
    }

    /** Moves a drive file into [folder] under a free name; returns its new path. */
    private fun moveOnDrive(from: String, folder: String): String {
        val bytes = blob(drive(from)) ?: throw Fail(409, "$from is no longer on the drive")
        val name = from.substringAfterLast('/')
        val stem = name.substringBeforeLast('.')
        val ext = name.substring(stem.length)
        val to = generateSequence(1) { it + 1 }.map { n -> "$folder/" + if (n == 1) name else "$stem ($n)$ext" }
            .first { it == from || blob(drive(it)) == null }
        if (to != from) { putBlob(drive(to), bytes); dropBlob(drive(from)) }
        return to
    }

    /** Sends the job's hours checklist from App Temp to Service Reports. */
    @Synchronized fun sendChecklist(id: String): JsonObject {
        val v = visit(id)
        val from = checklist(v).takeIf { blob(drive(it)) != null } ?: throw Fail(409, "No hours have been sent for this job.")
        val folder = serviceReports(v)
        val to = moveOnDrive(from, folder)
        save()
        return buildJsonObject { put("path", to); put("folder", folder) }
    }

    /** Keeps the visit's hours and rewrites its job's checklist: each technician's hours over
     *  the job's visits. */
    @Synchronized fun hours(id: String, rows: JsonArray): String {
        val v = visit(id)
        state.hours[id] = rows.map { it as JsonObject }.filter { it.str("name").isNotBlank() }
            .groupBy { it.str("name").trim() }
            .mapValues { (_, r) -> r.sumOf { (it["hours"] as? JsonPrimitive)?.doubleOrNull ?: 0.0 } }
        val path = checklist(v)
        val total = LinkedHashMap<String, Double>()
        for ((vid, h) in state.hours) {
            if (state.visits[vid]?.let(::checklist) == path) h.forEach { (n, x) -> total[n] = (total[n] ?: 0.0) + x }
        }
        val company = state.company?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }
        val csv = buildString {
            append("Company Name,${company?.str("name").orEmpty()}\n")
            append("Job Number,${v.str("jobNumber")}\nDate,${v.str("startedAt").take(10)}\nTechnician Name,Hours\n")
            total.filterValues { it > 0 }.forEach { (n, x) -> append("$n,$x\n") }
        }
        putBlob(drive(path), csv.toByteArray())
        save()
        return path
    }

    companion object {
        const val APP_TEMP = "/Technicians/App Temp"
        const val SERVICE_REPORTS = "/Technicians/Service Reports"
        private val PATH = Regex("^(?:photos/|ibex/|generex/)[A-Za-z0-9_.-]+$|^signature\\.png$")
        private val PHOTO_KEYS = setOf("photos", "deletedPhotoIds", "suggestions", "generexCapture")

        fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}

private fun JsonElement?.str(): String = (this as? JsonPrimitive)?.contentOrNull.orEmpty()
internal fun JsonObject.str(key: String): String = this[key].str()
private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
private fun JsonObject.arr(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
