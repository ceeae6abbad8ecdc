package com.rentania.upspm.core.visit

import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Three-way merge of a local and a server visit, field by top-level JSON field, against the
 * last common [base]:
 *
 *  - server-controlled fields take the server's value whenever the server has one;
 *  - photo fields are left to [PhotoSync];
 *  - a field only one side changed since the base takes that side's value;
 *  - a field both sides changed differently is a conflict, resolved to the server when the
 *    server copy is completed or issued, else to local.
 */
object VisitMerge {

    data class Result(
        val visit: Visit,
        /** Logical fields the server's value was taken for. */
        val tookServer: List<String>,
        /** Fields both sides changed to different values. */
        val conflicts: List<String>,
        val serverWon: Boolean,
    )

    private val SERVER_KEYS = setOf(
        "dropboxSourcePath", "workOrderPath", "dropboxReportPath", "dropboxUploadedAt", "issuedAt", "revision",
        "hoursSentKey", "hoursSentAt", "hoursSentPath", "hoursProblem",
        "reportFolder", "reportMoves", "officeSent",
    )
    private val PHOTO_KEYS = setOf("photos", "deletedPhotoIds", "generexCapture")
    // Recordings whose inline form may arrive stripped to empty from the server;
    // an empty server value there is not an edit.
    private val SLIM_KEYS = setOf("parameterTablesXml", "legacyParameterTableXml")

    fun threeWay(base: Visit?, local: Visit, server: Visit, assume: ZoneId = ZoneOffset.UTC): Result {
        val fmt = VisitJson.format
        val b = base?.let { fmt.encodeToJsonElement(Visit.serializer(), it).jsonObject }
        val l = fmt.encodeToJsonElement(Visit.serializer(), local).jsonObject
        val s = fmt.encodeToJsonElement(Visit.serializer(), server).jsonObject
        /**
         * This is fixed before the loop and only decides conflicts. It never overrides a one-sided
         * change.
         */
        val serverWins = server.completed || server.issuedAt.isNotBlank()

        val out = l.toMutableMap()
        val took = ArrayList<String>()
        val conflicts = ArrayList<String>()
        /**
         * The union of keys covers fields present on only one side.
         */
        for (k in (l.keys + s.keys)) {
            if (k in PHOTO_KEYS) continue
            val lv = l[k]; val sv = s[k]
            // Server keys are taken even when the local value differs, and they are not listed in
            // tookServer. A key the server lacks keeps its local value.
            if (k in SERVER_KEYS) { if (sv != null) out[k] = sv; continue }
            if (lv == sv) continue
            // An empty server recording never overwrites local, whatever the base holds.
            if (k in SLIM_KEYS && empty(sv)) continue
            // With no base, every differing field falls through to a conflict.
            val bv = b?.get(k)
            // one side changed since the common base, the other didn't → take the change
            if (b != null && lv == bv) { if (sv != null) out[k] = sv else out.remove(k); took.add(k); continue }
            if (b != null && sv == bv) continue
            // both changed it and they disagree — the server wins only when serverWins
            conflicts.add(k)
            if (serverWins) { if (sv != null) out[k] = sv else out.remove(k); took.add(k) }
        }
        val merged = fmt.decodeFromJsonElement(Visit.serializer(), JsonObject(out))
        return Result(PhotoSync.merge(merged, server, assume), took, conflicts, serverWins)
    }

    private fun empty(e: JsonElement?): Boolean =
        e == null || e.toString().let { it == "\"\"" || it == "[]" || it == "null" }
}
