package com.rentania.upspm.core.dropbox

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Small Dropbox client over its HTTP API, built on HttpURLConnection + kotlinx.serialization.
 *
 * When the connected account's root namespace is not its home namespace (team spaces), every call
 * is pinned to the root namespace via `Dropbox-API-Path-Root`, so team and shared folders are
 * reachable by path.
 *
 * Refresh-token auth: it holds only the App key + refresh token (and optional app secret) and mints
 * short-lived access tokens itself. Methods throw [DropboxException] on API errors and the caller
 * decides whether to surface them.
 */
class Dropbox(
    private val appKey: String,
    private val refreshToken: String,
    /** App secret of a confidential Dropbox app; sent on every token refresh when not blank. */
    private val appSecret: String = "",
) {

    class DropboxException(message: String) : Exception(message)

    /** A file or folder under a Dropbox path. */
    data class Entry(
        val isFolder: Boolean,
        val name: String,
        val pathLower: String,
        val pathDisplay: String,
        val contentHash: String = "",
        val size: Long = 0,
        val serverModified: String = "",
        val isDeleted: Boolean = false,
    )

    /** One page of `files/list_folder` results. */
    data class Page(val entries: List<Entry>, val cursor: String, val hasMore: Boolean)

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * These are written only inside the synchronized token(). Volatile makes the new values
     * visible to all threads.
     */
    @Volatile private var accessToken: String = ""
    @Volatile private var accessExpiresAt: Long = 0

    /** HTTP 429: Dropbox is throttling us. While fewer than three retries were made, sleep the
     *  `Retry-After` seconds (10 if absent, clamped to 1–120) and return true so the caller retries;
     *  else false. Bounded by [attempt] so a run of consecutive 429s can't spin forever. */
    private fun backOffIfRateLimited(conn: HttpURLConnection, attempt: Int): Boolean {
        // Reading responseCode sends the request and waits for the reply. At attempt 3 this
        // returns false, so at most three sleeps happen and a 429 then surfaces as a
        // DropboxException.
        if (conn.responseCode != 429 || attempt >= 3) return false
        val wait = (conn.getHeaderField("Retry-After")?.toLongOrNull() ?: 10L)
            .coerceIn(1L, 120L)
        Thread.sleep(wait * 1000L)
        return true
    }

    /**
     * `Dropbox-API-Path-Root` header value, resolved once by [ensureRoot]. Null keeps paths relative
     * to the home namespace. `root` is a STRING in the header (`"{\".tag\": \"root\", \"root\":
     * \"<ns>\"}"`), not an object.
     */
    @Volatile private var pathRootHeader: String? = null
    @Volatile private var rootResolved = false

    /** Mint (and cache) a short-lived access token from the refresh token. */
    @Synchronized
    private fun token(): String {
        // A cached token is reused only while more than 60 seconds remain, so a request never
        // starts with a token about to lapse.
        if (accessToken.isNotBlank() && System.currentTimeMillis() < accessExpiresAt - 60_000) {
            return accessToken
        }
        // Always send the app key; a confidential app also sends its secret.
        val form = mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to appKey,
        ) + if (appSecret.isNotBlank()) mapOf("client_secret" to appSecret) else emptyMap()
        // postForm throws on a non-2xx reply, and the cached token and expiry then stay unchanged.
        val resp = postForm(TOKEN_URL, form)
        val obj = json.parseToJsonElement(resp).jsonObject
        val tok = obj["access_token"]?.jsonPrimitive?.content
            ?: throw DropboxException("no access token in refresh reply")
        accessToken = tok
        accessExpiresAt = System.currentTimeMillis() +
            (obj["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 14_400) * 1000
        return tok
    }

    /**
     * Resolve the path-root header once from the namespace ids in `users/get_current_account`
     * (that call itself goes without the header).
     */
    private fun ensureRoot() {
        if (rootResolved) return
        // This must use withRoot = false, because withRoot = true would call ensureRoot again and
        // recurse without end.
        val acct = rpcRaw("users/get_current_account", "null", withRoot = false)
        val root = acct["root_info"]?.jsonObject
        val rootNs = root?.get("root_namespace_id")?.jsonPrimitive?.content
        val homeNs = root?.get("home_namespace_id")?.jsonPrimitive?.content
        val tag = root?.get(".tag")?.jsonPrimitive?.content
        // Pin the root namespace for team accounts or whenever it isn't just the personal home;
        // otherwise pathRootHeader stays null and paths stay home-relative.
        pathRootHeader = if (rootNs != null && (tag == "team" || rootNs != homeNs)) {
            """{".tag": "root", "root": "$rootNs"}"""
        } else null
        // This is set only after a successful call. If the account call throws, the flag stays
        // false and the next call resolves again.
        rootResolved = true
    }

    /** Display name + email (+ team) of the connected account. */
    fun accountName(): String {
        val o = rpcRaw("users/get_current_account", "null", withRoot = false)
        val name = o["name"]?.jsonObject?.get("display_name")?.jsonPrimitive?.content ?: ""
        val email = o["email"]?.jsonPrimitive?.content ?: ""
        val team = o["team"]?.jsonObject?.get("name")?.jsonPrimitive?.content
        // Blank parts are skipped, giving e.g. "Name, mail@host, team T", or "" when nothing is
        // present.
        return listOfNotNull(name.takeIf { it.isNotBlank() }, email.takeIf { it.isNotBlank() }, team?.let { "team $it" })
            .joinToString(", ")
    }

    /** JSON-RPC call; returns the response as a JsonObject. [withRoot] resolves and adds the
     *  path-root header. */
    private fun rpcRaw(endpoint: String, body: String, withRoot: Boolean = true, attempt: Int = 0): JsonObject {
        if (withRoot) ensureRoot()
        // API ends with "/", so endpoint names are appended without a leading slash.
        val conn = (URL("$API$endpoint").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 120_000
            // token() may itself make a blocking token request. It is synchronized, so concurrent
            // callers share one refresh.
            setRequestProperty("Authorization", "Bearer ${token()}")
            setRequestProperty("Content-Type", "application/json")
            if (withRoot) pathRootHeader?.let { setRequestProperty("Dropbox-API-Path-Root", it) }
        }
        conn.outputStream.use { it.write(body.toByteArray()) }
        // The body was already written, so a 429 retry rebuilds the connection and sends it again.
        // Each retry raises attempt, and the fourth consecutive 429 falls through to the error
        // below.
        if (backOffIfRateLimited(conn, attempt)) return rpcRaw(endpoint, body, withRoot, attempt + 1)
        val code = conn.responseCode
        // errorStream can be null, in which case the text is "" and errorSummary returns "".
        val text = (if (code >= 400) conn.errorStream else conn.inputStream)
            ?.let { String(it.readBytes()) } ?: ""
        if (code >= 400) throw DropboxException("Dropbox $endpoint failed ($code): ${errorSummary(text)}")
        return json.parseToJsonElement(text).jsonObject
    }

    /**
     * This uses error_summary when the reply is JSON that has it, otherwise the first 300
     * characters of the raw text.
     */
    private fun errorSummary(text: String): String =
        runCatching { json.parseToJsonElement(text).jsonObject["error_summary"]
            ?.jsonPrimitive?.content }.getOrNull() ?: text.take(300)

    /**
     * isFolder and isDeleted both come from ".tag", so a file entry has both false.
     */
    private fun entry(o: JsonObject): Entry = Entry(
        isFolder = o[".tag"]?.jsonPrimitive?.content == "folder",
        name = o["name"]?.jsonPrimitive?.content ?: "",
        pathLower = o["path_lower"]?.jsonPrimitive?.content ?: "",
        pathDisplay = o["path_display"]?.jsonPrimitive?.content ?: "",
        contentHash = o["content_hash"]?.jsonPrimitive?.content ?: "",
        size = o["size"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
        serverModified = o["server_modified"]?.jsonPrimitive?.content ?: "",
        isDeleted = o[".tag"]?.jsonPrimitive?.content == "deleted",
    )

    /**
     * A missing entries array gives an empty page. A missing has_more reads as false, so callers
     * stop paging.
     */
    private fun page(o: JsonObject): Page = Page(
        entries = (o["entries"] as? JsonArray)?.map { entry(it.jsonObject) } ?: emptyList(),
        cursor = o["cursor"]?.jsonPrimitive?.content ?: "",
        hasMore = o["has_more"]?.jsonPrimitive?.boolean ?: false,
    )

    /** `files/list_folder`. [path] is "" or "/..." — Dropbox treats "/" as the root, so map it to "". */
    fun listFolder(path: String, recursive: Boolean): Page {
        val body = buildJsonObject {
            put("path", if (path == "/") "" else path)
            put("recursive", recursive)
            put("include_deleted", false)
            // This returns at most 2000 entries per page. Use listFolderContinue with the cursor
            // while hasMore is true.
            put("limit", 2000)
        }
        return page(rpcRaw("files/list_folder", body.toString()))
    }

    /** `files/list_folder/continue`. */
    fun listFolderContinue(cursor: String): Page {
        val body = buildJsonObject { put("cursor", cursor) }
        return page(rpcRaw("files/list_folder/continue", body.toString()))
    }

    /** `files/delete_v2`; returns the deleted entry's metadata. */
    fun delete(path: String): Entry {
        val body = buildJsonObject { put("path", path) }
        // A reply without "metadata" throws NullPointerException, not DropboxException.
        return entry(rpcRaw("files/delete_v2", body.toString())["metadata"]!!.jsonObject)
    }

    /** `files/move_v2` — rename/relocate in place; ownership transfer is not allowed. */
    fun move(from: String, to: String, autorename: Boolean = true): Entry {
        val body = buildJsonObject {
            put("from_path", from)
            put("to_path", to)
            put("autorename", autorename)
            put("allow_ownership_transfer", false)
        }
        return entry(rpcRaw("files/move_v2", body.toString())["metadata"]!!.jsonObject)
    }

    /** `files/get_metadata` for a path, or null if the call fails (e.g. the path doesn't exist). */
    fun metadata(path: String): Entry? = runCatching {
        val body = buildJsonObject { put("path", path) }
        entry(rpcRaw("files/get_metadata", body.toString()))
    }.getOrNull()

    /** Search [query] by file name beneath [root] (a Dropbox path, "" = whole root), at most 50
     *  matches. Returns active folder matches only. */
    fun searchFolders(query: String, root: String): List<Entry> {
        val body = buildJsonObject {
            put("query", query)
            put("options", buildJsonObject {
                put("path", root)
                put("max_results", 50)
                put("file_status", "active")
                put("filename_only", true)
            })
        }.toString()
        // Each match nests its entry as metadata.metadata. Matches without that nesting are
        // dropped.
        val matches = rpcRaw("files/search_v2", body)["matches"] as? JsonArray ?: return emptyList()
        return matches.mapNotNull { m ->
            val md = m.jsonObject["metadata"]?.jsonObject
            val file = md?.get("metadata")?.jsonObject
            file?.let(::entry)
        }.filter { it.isFolder }
    }

    /** Download a Dropbox file's bytes. */
    fun download(path: String, attempt: Int = 0): ByteArray {
        ensureRoot()
        val conn = (URL("${CONTENT}files/download").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 300_000
            setRequestProperty("Authorization", "Bearer ${token()}")
            // Arguments go in this header because the request body is not used for them.
            setRequestProperty("Dropbox-API-Arg", headerJson(buildJsonObject { put("path", path) }.toString()))
            pathRootHeader?.let { setRequestProperty("Dropbox-API-Path-Root", it) }
        }
        // Download sends no body, so reading responseCode here issues the request.
        if (backOffIfRateLimited(conn, attempt)) return download(path, attempt + 1)
        val code = conn.responseCode
        if (code >= 400) {
            val err = conn.errorStream?.let { String(it.readBytes()) } ?: ""
            throw DropboxException("Dropbox download failed ($code): ${errorSummary(err)}")
        }
        // The whole file is held in memory as one array.
        return conn.inputStream.use { it.readBytes() }
    }

    /**
     * `files/upload` a file. With [overwrite] an existing path is replaced; otherwise the file is
     * added and auto-renamed on a conflict.
     */
    fun upload(path: String, bytes: ByteArray, overwrite: Boolean = false, attempt: Int = 0): Entry {
        ensureRoot()
        val conn = (URL("${CONTENT}files/upload").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 300_000
            setRequestProperty("Authorization", "Bearer ${token()}")
            setRequestProperty("Content-Type", "application/octet-stream")
            setRequestProperty(
                "Dropbox-API-Arg",
                headerJson(buildJsonObject {
                    put("path", path)
                    put("mode", if (overwrite) "overwrite" else "add")
                    // Autorename applies only in add mode. In overwrite mode the existing file is
                    // replaced and never renamed.
                    put("autorename", !overwrite)
                    put("mute", false)
                }.toString()),
            )
            pathRootHeader?.let { setRequestProperty("Dropbox-API-Path-Root", it) }
        }
        // The whole payload is written before the 429 check, so a throttled upload sends every
        // byte again on retry.
        conn.outputStream.use { it.write(bytes) }
        if (backOffIfRateLimited(conn, attempt)) return upload(path, bytes, overwrite, attempt + 1)
        val code = conn.responseCode
        val text = (if (code >= 400) conn.errorStream else conn.inputStream)
            ?.let { String(it.readBytes()) } ?: ""
        if (code >= 400) throw DropboxException("Dropbox upload failed ($code): ${errorSummary(text)}")
        return entry(json.parseToJsonElement(text).jsonObject)
    }

    /**
     * Compute the Dropbox `content_hash` for [bytes]: SHA-256 each 4 MiB block, concatenate the
     * per-block digests, hash again, hex-encode. Pure offline; no API.
     */
    fun contentHash(bytes: ByteArray): String {
        val block = 4 * 1024 * 1024
        val blockDigests = MessageDigest.getInstance("SHA-256")
        var offset = 0
        while (offset < bytes.size) {
            // end is the chunk length, not an offset. For 10 MiB this gives blocks of 4, 4 and 2
            // MiB, and their three 32-byte digests (96 bytes) are hashed again.
            val end = minOf(block, bytes.size - offset)
            val chunk = bytes.copyOfRange(offset, offset + end)
            blockDigests.update(MessageDigest.getInstance("SHA-256").digest(chunk))
            offset += end
        }
        // A zero-length file has no blocks, so its hash is that of no digests.
        // The result is lowercase hex of one SHA-256 digest, 64 characters.
        return blockDigests.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val API = "https://api.dropboxapi.com/2/"
        private const val CONTENT = "https://content.dropboxapi.com/2/"
        const val AUTH_URL = "https://www.dropbox.com/oauth2/authorize"
        const val TOKEN_URL = "https://api.dropboxapi.com/oauth2/token"

        /** URL-encode one value. */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /** JSON for an HTTP header, which must be ASCII: characters from U+007F up as \u escapes. */
        private fun headerJson(s: String) = s.replace(Regex("[\\u007f-\\uffff]")) { "\\u%04x".format(it.value[0].code) }

        /** A fresh PKCE verifier: 48 random bytes, base64url-encoded (within the spec's 43–128 range). */
        fun pkceVerifier(): String {
            // 48 bytes encode to exactly 64 base64url characters with no padding.
            val bytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        /** SHA-256 challenge for [verifier] (method S256). */
        fun pkceChallenge(verifier: String): String {
            // Verifier characters are all ASCII. The 32-byte digest encodes to 43 characters.
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        }

        /** The browser URL that asks the user to grant the app offline access. */
        fun authorizeUrl(appKey: String, verifier: String): String =
            "$AUTH_URL?client_id=${enc(appKey)}&response_type=code&token_access_type=offline" +
                "&code_challenge=${enc(pkceChallenge(verifier))}&code_challenge_method=S256"

        /** POST a form to a token endpoint and return the reply text. Throws with the start of the
         *  reply (at most 300 chars) on a non-2xx. */
        private fun postForm(url: String, form: Map<String, String>): String {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            conn.outputStream.use { out ->
                out.write(form.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }.toByteArray())
            }
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.let { String(it.readBytes()) } ?: ""
            // Unlike API calls, token errors show the raw reply text rather than error_summary.
            if (code >= 400) throw DropboxException("Dropbox token call failed ($code): ${text.take(300)}")
            return text
        }

        /**
         * Exchange the pasted authorization [code] for a refresh token using PKCE, sending
         * [appSecret] as well when it is not blank.
         */
        fun exchangeCode(appKey: String, code: String, verifier: String, appSecret: String = ""): String {
            val form = mapOf(
                "code" to code.trim(),
                "grant_type" to "authorization_code",
                "client_id" to appKey,
                "code_verifier" to verifier,
            ) + if (appSecret.isNotBlank()) mapOf("client_secret" to appSecret) else emptyMap()
            val body = postForm(TOKEN_URL, form)
            // A local Json is built here because the companion cannot reach the instance json.
            return Json { ignoreUnknownKeys = true }.parseToJsonElement(body)
                .jsonObject["refresh_token"]?.jsonPrimitive?.content
                ?: throw DropboxException("no refresh token in reply: ${body.take(200)}")
        }
    }
}
