/*
 * STAND-IN: a small replacement for Dropbox's HTTP API (api.dropboxapi.com and
 * content.dropboxapi.com), which cannot be reached here. It answers the calls core/dropbox/Dropbox
 * makes, in Dropbox's request and reply shapes: the refresh-token grant of /oauth2/token,
 * users/get_current_account, files/list_folder (+ /continue), get_metadata, search_v2, delete_v2,
 * move_v2, and files/download and files/upload with their Dropbox-API-Arg header. It keeps one
 * account's files in memory. Plain JVM Kotlin on the JDK's HTTP server; not part of the app. Both
 * hosts' paths are served on one port of 127.0.0.1 (the tests route the fixed hosts to it).
 */
package dropboxapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One Dropbox account on [port] of 127.0.0.1 (0: a free one), for the app [appKey] holding [refreshToken]. */
class DropboxApi(port: Int, val appKey: String, val refreshToken: String, val appSecret: String = "") : AutoCloseable {
    /** A stored file: its display path, bytes and modification time. */
    class File(val path: String, val bytes: ByteArray, val modified: String)

    /** The account's files by lower-case path; folders are the paths above them. */
    val files: MutableMap<String, File> = ConcurrentHashMap()
    /** Entries per list_folder page (Dropbox's own limit is the request's `limit`). */
    @Volatile var pageSize = 2000
    /** The access tokens handed out by /oauth2/token. */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val cursors = ConcurrentHashMap<String, List<JsonObject>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
    }
    val port: Int get() = http.address.port

    fun start() = apply { http.start() }
    override fun close() = http.stop(0)

    /** Puts a file at [path] as another device of the account would. */
    fun put(path: String, bytes: ByteArray) { files[path.lowercase()] = File(path, bytes, Instant.now().toString().take(19) + "Z") }

    private class Fail(val code: Int, val summary: String) : Exception(summary)

    private fun answer(ex: HttpExchange) {
        var type = "application/json"
        val path = ex.requestURI.path
        val body = try {
            val bytes = ex.requestBody.readBytes()
            if (path == "/oauth2/token") token(form(String(bytes)))
            else {
                if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) throw Fail(401, "invalid_access_token/")
                val arg = ex.requestHeaders.getFirst("Dropbox-API-Arg")
                // Header JSON must be ASCII: other characters come as \u escapes.
                if (arg.orEmpty().any { it.code >= 0x7f }) throw Fail(400, "Dropbox-API-Arg: could not decode input as JSON")
                when (path) {
                    "/2/files/download" -> {
                        val f = file(json(arg).str("path"))
                        ex.responseHeaders.add("Dropbox-API-Result", meta(f).toString())
                        type = "application/octet-stream"
                        f.bytes
                    }
                    "/2/files/upload" -> upload(json(arg), bytes).toString().toByteArray()
                    else -> rpc(path.removePrefix("/2/"), json(String(bytes))).toString().toByteArray()
                }
            }.also { ex.sendHeaders(200, type, it) }
        } catch (f: Fail) {
            // OAuth errors come as "error", API errors as "error_summary".
            buildJsonObject { put(if (path == "/oauth2/token") "error" else "error_summary", f.summary) }.toString().toByteArray().also { ex.sendHeaders(f.code, type, it) }
        }
        ex.responseBody.write(body)
    }

    private fun HttpExchange.sendHeaders(code: Int, type: String, body: ByteArray) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    }

    private fun form(s: String) = s.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(s: String?): JsonObject = if (s.isNullOrBlank() || s == "null") JsonObject(emptyMap()) else Json.parseToJsonElement(s).jsonObject
    private fun JsonObject.str(k: String) = get(k)?.jsonPrimitive?.content ?: throw Fail(400, "missing $k")

    /** The refresh-token grant: a fresh short-lived access token. */
    private fun token(f: Map<String, String>): ByteArray {
        if (f["grant_type"] != "refresh_token" || f["refresh_token"] != refreshToken || f["client_id"] != appKey ||
            (appSecret.isNotBlank() && f["client_secret"] != appSecret)) throw Fail(400, "invalid_grant")
        val t = "sl." + UUID.randomUUID()
        tokens += t
        return buildJsonObject { put("access_token", t); put("token_type", "bearer"); put("expires_in", 14400) }.toString().toByteArray()
    }

    private fun file(path: String) = files[path.lowercase()] ?: throw Fail(409, "path/not_found/")
    private fun folders() = files.values.flatMap { f -> f.path.split('/').drop(1).dropLast(1).runningReduce { a, b -> "$a/$b" }.map { "/$it" } }
        .associateBy { it.lowercase() }

    private fun meta(f: File) = buildJsonObject {
        put(".tag", "file"); put("name", f.path.substringAfterLast('/')); put("path_lower", f.path.lowercase())
        put("path_display", f.path); put("id", "id:" + f.path.lowercase().hashCode()); put("size", f.bytes.size)
        put("server_modified", f.modified); put("content_hash", contentHash(f.bytes))
    }

    private fun folderMeta(path: String) = buildJsonObject {
        put(".tag", "folder"); put("name", path.substringAfterLast('/')); put("path_lower", path.lowercase()); put("path_display", path)
    }

    /** Dropbox's content hash: SHA-256 of the SHA-256 of each 4 MiB block (an empty file has none). */
    private fun contentHash(b: ByteArray): String {
        val all = MessageDigest.getInstance("SHA-256")
        b.indices.step(4 shl 20).map { b.copyOfRange(it, minOf(it + (4 shl 20), b.size)) }
            .forEach { all.update(MessageDigest.getInstance("SHA-256").digest(it)) }
        return all.digest().joinToString("") { "%02x".format(it) }
    }

    /** The entry at [path] (a file or a folder), or null. */
    private fun entryAt(path: String): JsonObject? =
        files[path.lowercase()]?.let(::meta) ?: folders()[path.lowercase()]?.let(::folderMeta)

    private fun page(entries: List<JsonObject>): JsonObject {
        val cursor = UUID.randomUUID().toString()
        cursors[cursor] = entries.drop(pageSize)
        return buildJsonObject {
            put("entries", buildJsonArray { entries.take(pageSize).forEach { add(it) } })
            put("cursor", cursor); put("has_more", entries.size > pageSize)
        }
    }

    /** A free name beside [path] for an autorename: "a (1).txt", "a (2).txt", … */
    private fun free(path: String): String {
        if (entryAt(path) == null) return path
        val dot = path.lastIndexOf('.').takeIf { it > path.lastIndexOf('/') } ?: path.length
        return generateSequence(1) { it + 1 }.map { path.substring(0, dot) + " ($it)" + path.substring(dot) }.first { entryAt(it) == null }
    }

    private fun upload(arg: JsonObject, bytes: ByteArray): JsonObject {
        var path = arg.str("path")
        if (arg["mode"]?.jsonPrimitive?.content != "overwrite" && entryAt(path) != null) {
            if (arg["autorename"]?.jsonPrimitive?.boolean != true) throw Fail(409, "path/conflict/file/")
            path = free(path)
        }
        put(path, bytes)
        return meta(file(path))
    }

    private fun rpc(endpoint: String, a: JsonObject): JsonObject = when (endpoint) {
        "users/get_current_account" -> buildJsonObject {
            put("name", buildJsonObject { put("display_name", "Office Dropbox") }); put("email", "office@stand-in.invalid")
            put("root_info", buildJsonObject { put(".tag", "user"); put("root_namespace_id", "1"); put("home_namespace_id", "1") })
        }
        "files/list_folder" -> {
            val dir = a.str("path").lowercase().trimEnd('/')
            if (dir.isNotEmpty() && folders()[dir] == null) throw Fail(409, "path/not_found/")
            val under = (folders().values.map(::folderMeta) + files.values.map(::meta))
                .filter { it.str("path_lower").startsWith("$dir/") }
                .filter { a["recursive"]?.jsonPrimitive?.boolean == true || '/' !in it.str("path_lower").removePrefix("$dir/") }
            page(under.sortedBy { it.str("path_lower") })
        }
        "files/list_folder/continue" -> page(cursors.remove(a.str("cursor")) ?: throw Fail(409, "reset/"))
        "files/get_metadata" -> entryAt(a.str("path")) ?: throw Fail(409, "path/not_found/")
        "files/search_v2" -> {
            val o = a["options"]?.jsonObject ?: JsonObject(emptyMap())
            val root = o["path"]?.jsonPrimitive?.content.orEmpty().lowercase().trimEnd('/')
            val words = a.str("query").lowercase().split(' ').filter { it.isNotBlank() }
            val hits = (folders().values.map(::folderMeta) + files.values.map(::meta)).filter { e ->
                e.str("path_lower").startsWith("$root/") && words.all { it in e.str("name").lowercase() }
            }.take(o["max_results"]?.jsonPrimitive?.int ?: 100)
            buildJsonObject {
                put("matches", buildJsonArray { hits.forEach { add(buildJsonObject { put("metadata", buildJsonObject { put(".tag", "metadata"); put("metadata", it) }) }) } })
                put("has_more", false)
            }
        }
        "files/delete_v2" -> {
            val path = a.str("path").lowercase()
            val gone = entryAt(path) ?: throw Fail(409, "path_lookup/not_found/")
            files.keys.removeIf { it == path || it.startsWith("$path/") }
            buildJsonObject { put("metadata", gone) }
        }
        "files/move_v2" -> {
            val from = a.str("from_path").lowercase()
            entryAt(from) ?: throw Fail(409, "from_lookup/not_found/")
            var to = a.str("to_path")
            if (entryAt(to) != null) { if (a["autorename"]?.jsonPrimitive?.boolean == true) to = free(to) else throw Fail(409, "to/conflict/") }
            files.keys.filter { it == from || it.startsWith("$from/") }.forEach { k ->
                val f = files.remove(k)!!
                put(to + f.path.substring(from.length), f.bytes)
            }
            buildJsonObject { put("metadata", entryAt(to)!!) }
        }
        else -> throw Fail(400, "unknown endpoint $endpoint")
    }
}
