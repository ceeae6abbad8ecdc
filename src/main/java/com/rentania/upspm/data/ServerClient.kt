package com.rentania.upspm.data

import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFileInfo
import com.rentania.upspm.core.visit.VisitFiles
import com.rentania.upspm.core.visit.VisitJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.ZoneId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The app's client of the company's office server at [baseUrl] (the Settings server URL), over
 * HTTP with the bearer [token]. Every call blocks; callers run it off the main thread. A 404
 * reply throws [NotFound], a reply over a caller's size limit throws [TooLarge], any other
 * failure an [IOException].
 */
class ServerClient(baseUrl: String, private val token: String) {
    private val base = baseUrl.trimEnd('/')

    /** The server does not hold the visit, unit or file asked for. */
    class NotFound(message: String) : IOException(message)

    /** The reply is larger than the [limit] the caller allows. */
    class TooLarge(val limit: Long) : IOException("larger than $limit bytes")

    /** A unit as the server's unit list gives it. */
    @Serializable
    data class UnitSummary(
        val id: String,
        val customer: String = "",
        val nickname: String = "",
        val make: String = "",
        val series: String = "",
        val model: String = "",
        val serial: String = "",
        val lastVisitAt: String = "",
    )

    /** One of a unit's visits as the server lists it. */
    @Serializable
    data class VisitSummary(
        val id: String,
        val jobNumber: String = "",
        val startedAt: String = "",
        val finishedAt: String = "",
        val completed: Boolean = false,
        val customer: String = "",
        val nickname: String = "",
    )

    /** A unit record in a sync reply; [asOf] is the office's time of the unit's last visit. */
    @Serializable
    data class SyncUnit(val unit: UpsUnit, val site: Site, val asOf: String = "")

    /**
     * What changed on the server since the client's last sync. [versions] holds each visit's
     * server version, [slim] the ids of visits sent without their photo state, [serverTime] the
     * mark to send as `since` next time, [openWorkOrders] the ids of the open work orders and
     * [workOrders] their count.
     */
    @Serializable
    data class SyncReply(
        val units: List<SyncUnit> = emptyList(),
        val visits: List<Visit> = emptyList(),
        val versions: Map<String, Long> = emptyMap(),
        val slim: Set<String> = emptySet(),
        val syncedAt: String = "",
        val serverTime: String = "",
        val technicians: List<String> = emptyList(),
        val openWorkOrders: List<String> = emptyList(),
        val workOrders: Int = 0,
    )

    /** The server's version of a visit after a put. */
    @Serializable
    data class Put(val version: Long)

    /** The App Temp folder a visit's report is delivered to; [live] names the visit's report
     *  there, and [liveGone] is set when its report is no longer where the server filed it. */
    @Serializable
    data class Folder(
        val path: String,
        val files: List<String> = emptyList(),
        val live: String = "",
        val liveGone: Boolean = false,
    )

    /** Where a visit's report is now ([current]) and the Service Reports [folder] it may go to. */
    @Serializable
    data class MoveTarget(val current: String, val folder: String)

    /** A report moved to [folder] as [path]; [renamed] when that name was taken; [checklist]
     *  the checklist's new path, blank when none went with it. */
    @Serializable
    data class Moved(
        val path: String,
        val folder: String,
        val renamed: Boolean = false,
        val checklist: String = "",
    )

    /** The hours checklist sent to [folder] as [path]. */
    @Serializable
    data class ChecklistSent(val path: String, val folder: String)

    /** When the server last made a report for the visit. */
    @Serializable
    data class Generated(val at: String)

    @Serializable
    private data class SyncAsk(val since: String, val units: List<String>)

    @Serializable
    private data class MoveAsk(val folder: String)

    @Serializable
    private data class PathReply(val path: String)

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Units and visits changed since [since] (blank: everything); [knownUnitIds] are the units
     *  this device holds. */
    fun sync(since: String, knownUnitIds: List<String>): SyncReply =
        post("/api/sync", SyncAsk(since, knownUnitIds), SyncAsk.serializer(), SyncReply.serializer())

    fun units(): List<UnitSummary> = get("/api/units", ListSerializer(UnitSummary.serializer()))

    fun unit(id: String): UnitRecord = get("/api/units/${seg(id)}", UnitRecord.serializer())

    /** Every visit the server holds for the unit. */
    fun visitsFor(unitId: String): List<VisitSummary> =
        get("/api/units/${seg(unitId)}/visits", ListSerializer(VisitSummary.serializer()))

    /** The unit's visits a device working on it needs: the open ones and the latest finished. */
    fun visitsToSync(unitId: String): List<VisitSummary> =
        get("/api/units/${seg(unitId)}/visits/to-sync", ListSerializer(VisitSummary.serializer()))

    fun visit(id: String): Visit = VisitJson.decode(String(call("GET", visitPath(id))))

    fun putVisit(v: Visit): Put =
        json.decodeFromString(Put.serializer(), String(call("PUT", visitPath(v.id), VisitJson.encode(v).toByteArray())))

    /** Sends the visit's photo state and returns the server's merged state. */
    fun photoSync(id: String, state: PhotoSync.State): PhotoSync.State =
        post("${visitPath(id)}/photos", state, PhotoSync.State.serializer(), PhotoSync.State.serializer())

    /** The visit's files on the server. */
    fun files(id: String): List<VisitFileInfo> =
        get("${visitPath(id)}/files", ListSerializer(VisitFileInfo.serializer()))

    /** Stores a visit file and returns the sha256 the server computed of what it stored. */
    fun putFile(id: String, path: String, bytes: ByteArray): String =
        call("PUT", "${visitPath(id)}/files/${filePath(path)}", bytes, OCTETS) {
            it.getHeaderField(VisitFiles.SHA_HEADER).orEmpty()
        }

    fun photoBytes(id: String, name: String): ByteArray = fileBytes(id, "photos/$name")

    fun fileBytes(id: String, path: String): ByteArray =
        call("GET", "${visitPath(id)}/files/${filePath(path)}")

    /** The PDF of the visit's filed report; [TooLarge] when it is over [limit] bytes. */
    fun visitPdf(id: String, limit: Long = Long.MAX_VALUE): ByteArray =
        call("GET", "${visitPath(id)}/report.pdf?max=$limit", limit = limit)

    /** Renders the report document [docx] of the visit to PDF. */
    fun reportPdf(id: String, docx: ByteArray): ByteArray =
        call("POST", "${visitPath(id)}/render", docx, DOCX)

    /** The PDF of the file [name] in the visit's App Temp folder. */
    fun issuedPdf(id: String, name: String): ByteArray =
        call("GET", "${visitPath(id)}/delivered/pdf?name=${seg(name)}")

    /** The PDF of the report last made for the visit, on whichever device. */
    fun generatedPdf(id: String): ByteArray = call("GET", "${visitPath(id)}/generated.pdf")

    fun generated(id: String): Generated = get("${visitPath(id)}/generated", Generated.serializer())

    fun deliveredFolder(id: String): Folder = get("${visitPath(id)}/delivered", Folder.serializer())

    /** Files the report last made for the visit over its delivered copy; returns its path. */
    fun replaceDelivered(id: String): String = pathOf(call("POST", "${visitPath(id)}/delivered/replace", ByteArray(0)))

    /** Deletes [name] from the visit's App Temp folder; returns the deleted path. */
    fun deleteDelivered(id: String, name: String): String =
        pathOf(call("DELETE", "${visitPath(id)}/delivered?name=${seg(name)}"))

    fun moveTarget(id: String): MoveTarget = get("${visitPath(id)}/move", MoveTarget.serializer())

    /** Moves the visit's report, and its hours checklist, to [folder]. */
    fun moveReport(id: String, folder: String): Moved =
        post("${visitPath(id)}/move", MoveAsk(folder), MoveAsk.serializer(), Moved.serializer())

    /** Sends the job's hours checklist to the Service Reports folder. */
    fun sendChecklist(id: String): ChecklistSent =
        json.decodeFromString(ChecklistSent.serializer(), String(call("POST", "${visitPath(id)}/checklist", ByteArray(0))))

    /** Writes the visit's labour [hours] to its job's hours checklist; returns the checklist's path. */
    fun sendHours(id: String, hours: List<LaborHours>): String = pathOf(
        call("PUT", "${visitPath(id)}/hours", json.encodeToString(ListSerializer(LaborHours.serializer()), hours).toByteArray()),
    )

    /** The company's report template (.docx). */
    fun template(): ByteArray = call("GET", "/api/template")

    /** The company JSON, null when the server has none. */
    fun companyJson(): String? = text("/api/company")

    /** The assessment profile JSON, null when the server has none. */
    fun profileJson(): String? = text("/api/profile")

    /** An AI-restored copy of the photo [jpeg]. */
    fun aiPhoto(jpeg: ByteArray): ByteArray = call("POST", "/api/ai/photo", jpeg, JPEG)

    fun postCrash(text: String) {
        call("POST", "/api/crash", text.toByteArray(), TEXT)
    }

    private fun pathOf(reply: ByteArray) = json.decodeFromString(PathReply.serializer(), String(reply)).path

    private fun text(path: String): String? = try { String(call("GET", path)) } catch (_: NotFound) { null }

    private fun <T> get(path: String, reply: KSerializer<T>): T = json.decodeFromString(reply, String(call("GET", path)))

    private fun <A, T> post(path: String, body: A, ask: KSerializer<A>, reply: KSerializer<T>): T =
        json.decodeFromString(reply, String(call("POST", path, json.encodeToString(ask, body).toByteArray())))

    private fun call(
        method: String, path: String, body: ByteArray? = null, type: String = JSON, limit: Long = Long.MAX_VALUE,
    ): ByteArray =
        call(method, path, body, type, limit) { conn ->
            // A reply that says or turns out to be over the limit is not kept.
            if (conn.contentLengthLong > limit) throw TooLarge(limit)
            conn.inputStream.use { it.readBytes() }.also { if (it.size > limit) throw TooLarge(limit) }
        }

    private fun <T> call(
        method: String, path: String, body: ByteArray?, type: String, limit: Long = Long.MAX_VALUE,
        read: (HttpURLConnection) -> T,
    ): T {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 120_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty(Stamps.ZONE_HEADER, ZoneId.systemDefault().id)
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", type) }
        }
        try {
            body?.let { b -> conn.outputStream.use { it.write(b) } }
            val code = conn.responseCode
            if (code >= 400) {
                val text = conn.errorStream?.use { String(it.readBytes()) }.orEmpty().take(300)
                when (code) {
                    404 -> throw NotFound(text.ifBlank { "$path not found" })
                    413 -> throw TooLarge(limit)
                }
                throw IOException("office server $method $path failed ($code)" +
                    text.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty())
            }
            return read(conn)
        } finally {
            conn.disconnect()
        }
    }

    private fun visitPath(id: String) = "/api/visits/${seg(id)}"

    /** A visit file's path, each part encoded. */
    private fun filePath(path: String) = path.split('/').joinToString("/") { seg(it) }

    private fun seg(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private companion object {
        const val JSON = "application/json"
        const val OCTETS = "application/octet-stream"
        const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val JPEG = "image/jpeg"
        const val TEXT = "text/plain; charset=utf-8"
    }
}
