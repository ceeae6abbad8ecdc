/*
 * STAND-IN: a small replacement for Microsoft's sign-in (login.microsoftonline.com, OAuth 2.0
 * device code and refresh-token grants) and for Microsoft Graph's OneDrive calls
 * (graph.microsoft.com/v1.0), which cannot be reached here. It answers what core/ms/MicrosoftGraph
 * calls, in Microsoft's shapes: devicecode and token, /me, a file PUT to a path, upload sessions
 * and their chunks, a folder's children (paged with @odata.nextLink), item delete, and an item's
 * content as PDF (a redirect to the converted file; the text of a .docx set as a plain PDF by the
 * office stand-in's renderer, without Word's layout). One drive in memory. Plain JVM Kotlin on the
 * JDK's HTTP server; not part of the app. Both hosts' paths are served on one port of 127.0.0.1
 * (the tests route the fixed hosts to it).
 */
package msgraph

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import officeserver.Pdf

/** Microsoft sign-in and one OneDrive on [port] of 127.0.0.1 (0: a free one), for the app [clientId]. */
class MsGraph(port: Int, val clientId: String) : AutoCloseable {
    /** A drive item: its id, path under the root (folders end without a slash) and bytes; null bytes for a folder. */
    class Item(val id: String, val path: String, val bytes: ByteArray?, val created: String)

    /** The drive's items by path under the root. */
    val drive: MutableMap<String, Item> = ConcurrentHashMap()
    /** Children per page of a folder listing (Graph's own is the request's `$top`). */
    @Volatile var pageSize = 200
    /** Device-code polls of the token endpoint so far. */
    val polls = AtomicInteger()

    private val codes = ConcurrentHashMap<String, String>()   // device code -> user code
    private val signedIn = ConcurrentHashMap.newKeySet<String>() // user codes someone signed in with
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, Pair<String, ByteArrayOutputStream>>()
    private val pdfs = ConcurrentHashMap<String, ByteArray>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
    }
    val port: Int get() = http.address.port
    private val base get() = "http://127.0.0.1:$port"

    fun start() = apply { http.start() }
    override fun close() = http.stop(0)

    /** The customer signs in at the verification page with [userCode]. */
    fun signIn(userCode: String) { signedIn += userCode }

    /** Puts a file (and the folders above it) at [path] under the root, as another device would. */
    fun put(path: String, bytes: ByteArray): Item {
        path.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" }.forEach { drive.getOrPut(it) { Item(newId(), it, null, now()) } }
        return Item(drive[path]?.id ?: newId(), path, bytes, now()).also { drive[path] = it }
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
    private fun now() = Instant.now().toString().take(19) + "Z"

    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val location: String? = null)
    private fun json(code: Int, o: JsonObject) = Reply(code, o.toString().toByteArray())
    private fun error(code: Int, what: String, message: String) =
        json(code, buildJsonObject { put("error", buildJsonObject { put("code", what); put("message", message) }) })
    private fun oauthError(what: String) = json(400, buildJsonObject { put("error", what); put("error_description", "$what (stand-in)") })

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.readBytes()
        val r = when {
            path.endsWith("/oauth2/v2.0/devicecode") -> deviceCode(form(String(body)))
            path.endsWith("/oauth2/v2.0/token") -> token(form(String(body)))
            path.startsWith("/upload/") -> chunk(path.removePrefix("/upload/"), ex.requestHeaders.getFirst("Content-Range").orEmpty(), body)
            path.startsWith("/pdf/") -> pdfs[path.removePrefix("/pdf/")]?.let { Reply(200, it) } ?: Reply(404)
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in accessTokens ->
                error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.")
            else -> graph(ex.requestMethod, path.removePrefix("/v1.0"), ex.requestURI.rawQuery.orEmpty(), body)
        }
        r.location?.let { ex.responseHeaders.add("Location", it) }
        ex.responseHeaders.add("Content-Type", if (path.startsWith("/pdf/")) "application/pdf" else "application/json")
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
    }

    private fun form(s: String) = s.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun deviceCode(f: Map<String, String>): Reply {
        if (f["client_id"] != clientId) return oauthError("unauthorized_client")
        val user = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ".random() }.joinToString("")
        val device = UUID.randomUUID().toString()
        codes[device] = user
        return json(200, buildJsonObject {
            put("user_code", user); put("device_code", device); put("verification_uri", "$base/devicelogin")
            put("expires_in", 900); put("interval", 1)
            put("message", "To sign in, use a web browser to open the page $base/devicelogin and enter the code $user to authenticate.")
        })
    }

    /** Device-code and refresh-token grants; a refresh hands out a new refresh token, as Microsoft may. */
    private fun token(f: Map<String, String>): Reply {
        if (f["client_id"] != clientId) return oauthError("unauthorized_client")
        when (f["grant_type"]) {
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                polls.incrementAndGet()
                val user = codes[f["device_code"]] ?: return oauthError("expired_token")
                if (user !in signedIn) return oauthError("authorization_pending")
                codes.remove(f["device_code"])
            }
            "refresh_token" -> if (!refreshTokens.remove(f["refresh_token"])) return oauthError("invalid_grant")
            else -> return oauthError("unsupported_grant_type")
        }
        val access = "eyJ." + UUID.randomUUID()
        val refresh = "M.R3_" + UUID.randomUUID()
        accessTokens += access
        refreshTokens += refresh
        return json(200, buildJsonObject {
            put("token_type", "Bearer"); put("scope", f["scope"].orEmpty()); put("expires_in", 3600)
            put("access_token", access); put("refresh_token", refresh)
        })
    }

    private fun itemJson(i: Item) = buildJsonObject {
        put("id", i.id); put("name", i.path.substringAfterLast('/')); put("createdDateTime", i.created)
        put("size", i.bytes?.size ?: drive.values.filter { it.path.startsWith(i.path + "/") }.sumOf { it.bytes?.size ?: 0 })
        if (i.bytes == null) put("folder", buildJsonObject { put("childCount", drive.keys.count { it.substringBeforeLast('/', "") == i.path }) })
        else put("file", buildJsonObject { put("mimeType", "application/octet-stream") })
    }

    /** A path segment of the URL as Graph reads it: percent-decoded, a '+' kept as itself. */
    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun graph(method: String, path: String, query: String, body: ByteArray): Reply {
        // "/me/drive/root:/a/b:/content" addresses the item at a/b; "/me/drive/items/{id}/…" one by id.
        val byPath = Regex("^/me/drive/root:/(.*?):/(content|createUploadSession|children)$").find(path)
        val byId = Regex("^/me/drive/items/([^/]+)(/content)?$").find(path)
        return when {
            method == "GET" && path == "/me" -> json(200, buildJsonObject {
                put("displayName", "Office Drive"); put("userPrincipalName", "office@stand-in.invalid")
            })
            byPath != null -> {
                val at = byPath.groupValues[1].split('/').joinToString("/") { decode(it) }
                when ("$method ${byPath.groupValues[2]}") {
                    "PUT content" -> json(201, itemJson(put(at, body)))
                    "POST createUploadSession" -> UUID.randomUUID().toString().let { s ->
                        sessions[s] = at to ByteArrayOutputStream()
                        json(200, buildJsonObject { put("uploadUrl", "$base/upload/$s"); put("expirationDateTime", now()) })
                    }
                    "GET children" -> {
                        if (drive[at]?.bytes != null || drive[at] == null) return error(404, "itemNotFound", "The resource could not be found.")
                        val kids = drive.values.filter { it.path.substringBeforeLast('/', "") == at }.sortedBy { it.path }
                        val skip = Regex("(?:^|&)\\\$skip=(\\d+)").find(query)?.groupValues?.get(1)?.toInt() ?: 0
                        json(200, buildJsonObject {
                            put("value", buildJsonArray { kids.drop(skip).take(pageSize).forEach { add(itemJson(it)) } })
                            if (kids.size > skip + pageSize) put("@odata.nextLink",
                                "https://graph.microsoft.com/v1.0$path?${query.replace(Regex("&\\\$skip=\\d+"), "")}&\$skip=${skip + pageSize}")
                        })
                    }
                    else -> error(405, "invalidRequest", "Method not allowed.")
                }
            }
            byId != null -> {
                val item = drive.values.firstOrNull { it.id == byId.groupValues[1] }
                    ?: return error(404, "itemNotFound", "The resource could not be found.")
                when {
                    method == "DELETE" && byId.groupValues[2].isEmpty() -> {
                        drive.keys.removeIf { it == item.path || it.startsWith(item.path + "/") }
                        Reply(204)
                    }
                    method == "GET" && byId.groupValues[2].isNotEmpty() && "format=pdf" in query -> {
                        val bytes = item.bytes ?: return error(400, "notSupported", "A folder has no content.")
                        val key = UUID.randomUUID().toString()
                        pdfs[key] = Pdf.of(Pdf.textOf(bytes))
                        Reply(302, location = "$base/pdf/$key")
                    }
                    method == "GET" && byId.groupValues[2].isNotEmpty() -> Reply(200, item.bytes ?: ByteArray(0))
                    else -> error(405, "invalidRequest", "Method not allowed.")
                }
            }
            else -> error(400, "invalidRequest", "Unsupported path $path.")
        }
    }

    /** One chunk of an upload session; the last one files the item. */
    private fun chunk(session: String, range: String, bytes: ByteArray): Reply {
        val (at, buf) = sessions[session] ?: return error(404, "itemNotFound", "The upload session was not found.")
        val m = Regex("bytes (\\d+)-(\\d+)/(\\d+)").find(range) ?: return error(400, "invalidRequest", "Content-Range is missing.")
        val (from, to, total) = m.destructured
        if (from.toInt() != buf.size() || to.toInt() - from.toInt() + 1 != bytes.size) return error(416, "invalidRange", "Fragment overlaps.")
        buf.write(bytes)
        if (buf.size() < total.toInt()) return json(202, buildJsonObject { put("nextExpectedRanges", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("${buf.size()}-")) }) })
        sessions.remove(session)
        return json(201, itemJson(put(at, buf.toByteArray())))
    }
}
