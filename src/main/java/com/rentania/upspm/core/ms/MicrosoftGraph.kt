/*
 * Talks to Microsoft Graph over plain HttpURLConnection for one signed-in account. The companion's
 * device-code sign-in yields a refresh token, and token() trades it for short-lived access tokens
 * that every Graph request and upload-session creation sends as a Bearer header. Small payloads go
 * up in one PUT and larger ones through an upload session fed chunk by chunk with Content-Range
 * headers. The returned item id is what the conversion, cleanup and delete calls work on. The
 * refresh and access tokens are shared mutable state: token() updates them under @Synchronized,
 * and a rotated refresh token is written back to the token file.
 */
package com.rentania.upspm.core.ms

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Microsoft Graph on the linked OneDrive: converts a .docx to a .pdf there, and uploads,
 * lists and deletes files. JSON gets read with kotlinx.serialization: parse to a
 * JsonObject, dig what is needed with ?.jsonPrimitive.
 *
 * The refresh token Microsoft hands back at sign-in is kept in [tokenFile], when one is given.
 */
class MicrosoftGraph(
    private val clientId: String,
    private val tenant: String,
    refreshToken: String,
    private val tokenFile: File? = null,
) {
    /**
     * Every reply is parsed into a generic JsonObject with this instance rather than decoded into
     * classes; the companion's postForm cannot reach it and uses the default Json instead.
     */
    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var refreshToken = refreshToken
    /**
     * The blank access token and zero expiry force a token fetch on the first call; the expiry is
     * an absolute epoch-millisecond time.
     */
    @Volatile private var accessToken = ""
    @Volatile private var accessExpiresAt = 0L

    /**
     * A missing file, or one that is blank after trimming, leaves the constructor's token in
     * place.
     */
    init {
        // a refresh token saved in the file wins over the one passed in
        tokenFile?.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotBlank() }?.let { this.refreshToken = it }
    }

    /**
     * This reads the current refresh token, so one loaded from the file counts; the tenant is not
     * checked because loginBase falls back to "organizations" when it is blank.
     */
    val configured get() = clientId.isNotBlank() && refreshToken.isNotBlank()

    class GraphException(message: String) : Exception(message)

    /** Reuses the access token until a minute before it expires; the refresh token keeps it topped up. */
    @Synchronized
    @Throws(GraphException::class, IOException::class)
    private fun token(): String {
        // Example: a token fetched at time T with expires_in 3600 is reused until T+3540 s, after
        // which each call refreshes it, so a token never runs out partway through a request.
        if (accessToken.isNotBlank() && System.currentTimeMillis() < accessExpiresAt - 60_000) return accessToken
        // check throws IllegalStateException, not GraphException, when the client id or the
        // refresh token is blank.
        check(configured) { "Microsoft 365 is not linked (MS_CLIENT_ID and MS_REFRESH_TOKEN)" }

        // postForm throws GraphException with Microsoft's error_description when the refresh is
        // refused.
        val reply = postForm(
            "${loginBase(tenant)}/token",
            mapOf(
                "grant_type" to "refresh_token",
                "client_id" to clientId,
                "refresh_token" to refreshToken,
                "scope" to SCOPES,
            ),
        )
        accessToken = str(reply, "access_token")
        // Example: expires_in 3599 gives now + 3,599,000 ms; a missing or non-numeric value is
        // treated as 3600 s.
        accessExpiresAt = System.currentTimeMillis() + (reply["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600) * 1000
        // Microsoft can hand back a fresher refresh token; keep the newest one
        reply["refresh_token"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != refreshToken }?.let {
            refreshToken = it
            // A failure to save the token does not fail token(): the new token is already in
            // memory, so this process keeps working, but the file keeps the older one.
            runCatching {
                // The parent directory is created first; dropping read access for everyone and
                // then restoring it for the owner leaves the file readable only by its owner.
                tokenFile?.apply { parentFile?.mkdirs(); writeText(it); setReadable(false, false); setReadable(true, true) }
            }
        }
        return accessToken
    }

    /**
     * Any exception, including the IllegalStateException from an unlinked account, becomes false;
     * a true result may also have refreshed the access token as a side effect.
     */
    fun healthy(): Boolean = runCatching { token(); true }.getOrDefault(false)

    /** The linked account's name and address. */
    @Throws(GraphException::class, IOException::class)
    fun accountName(): String {
        val me = request("GET", "$GRAPH/me")
        // The result reads "Name (principal)", falling back to mail and then to an empty string;
        // trim removes the leading space when there is no display name.
        return ("${me["displayName"]?.jsonPrimitive?.content.orEmpty()}" +
            " (${me["userPrincipalName"]?.jsonPrimitive?.content ?: me["mail"]?.jsonPrimitive?.content ?: ""})").trim()
    }

    /**
     * Drops the .docx into [FOLDER] and asks OneDrive to convert it to PDF. Returns the
     * .pdf bytes. The temp .docx is deleted so the drive is left clean.
     */
    @Throws(GraphException::class, IOException::class)
    fun docxToPdf(docx: ByteArray, name: String): ByteArray {
        val safeName = name.replace(Regex(""), "-").take(80).ifBlank { "report" }
        val tmpName = "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}-$safeName" +
            if (safeName.endsWith("", true)) "" else ""
        val itemUrl = "$GRAPH/me/drive/root:/${FOLDER.split(*charArrayOf()).joinToString("/") { it.urlEncode() }}/${tmpName.urlEncode()}"

        // The item id from the upload is what the conversion and the cleanup delete both address.
        val id = upload(itemUrl, docx)
        try {
            val pdf = downloadAsPdf(id)
            if (pdf.size <= 4 || String(pdf, 0, 4, Charsets.US_ASCII) != "") throw IllegalStateException("Word returned no PDF")
            return pdf
        } finally {
            // The temp item is deleted whether conversion succeeded or threw; runCatching keeps a
            // failed delete from replacing the PDF or the original exception.
            runCatching { request("DELETE", "$GRAPH/me/drive/items/$id", expectBody = false) }
        }
    }

    /** Simple upload under 4 MB; resumable session above that, so a big report still goes through. */
    @Throws(GraphException::class, IOException::class)
    private fun upload(itemUrl: String, bytes: ByteArray): String {
        // The limit is inclusive: a payload of exactly 4,194,304 bytes still goes as a single PUT.
        if (bytes.size <= SIMPLE_UPLOAD_LIMIT) {
            val o = request("PUT", "$itemUrl:/content", bytes, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            return str(o, "")
        }
        // The chunk PUTs below go to the session's uploadUrl and carry no Authorization header;
        // only the session creation goes through request().
        val session = request("POST", "$itemUrl:/createUploadSession", "{}".toByteArray(), "application/json")
        val uploadUrl = str(session, "uploadUrl")
        var offset = 0
        var last: JsonObject? = null
        while (offset < bytes.size) {
            // Example with CHUNK at 5 MiB and a 12,582,912-byte file: ranges 0-5242879,
            // 5242880-10485759 and 10485760-12582911, all sent with the total length /12582912.
            val end = minOf(offset + CHUNK, bytes.size)
            val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"; doOutput = true; connectTimeout = 15_000; readTimeout = 120_000
                // Content-Range ends are inclusive, hence end - 1.
                setRequestProperty("Content-Range", "bytes $offset-${end - 1}/${bytes.size}")
                setRequestProperty("Content-Length", (end - offset).toString())
            }
            conn.outputStream.use { it.write(bytes, offset, end - offset) }
            val code = conn.responseCode
            val reply = (if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream)
                .bufferedReader().use { it.readText() }
            if (code !in 200..299) throw GraphException("upload chunk failed ($code): ${reply.take(200)}")
            // Every chunk's reply is parsed, but only the last one is kept; if that final reply is
            // not JSON, last is null and the method throws.
            last = runCatching { json.parseToJsonElement(reply).jsonObject }.getOrNull()
            offset = end
        }
        return last?.let { str(it, "") } ?: throw GraphException("upload finished without an item")
    }

    /** ?format=pdf makes OneDrive convert the Word file on its own. The reply may redirect to the PDF. */
    @Throws(GraphException::class, IOException::class)
    private fun downloadAsPdf(id: String): ByteArray {
        val conn = (URL("$GRAPH/me/drive/items/$id/content?format=pdf").openConnection() as HttpURLConnection).apply {
            // Redirects are not followed automatically, so the Location header can be read and
            // fetched on a fresh connection that carries no Bearer token.
            instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 120_000
            setRequestProperty("Authorization", "Bearer ${token()}")
        }
        return when (conn.responseCode) {
            // 302, 301 and 307 all mean the converted PDF sits at the Location URL.
            HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_MOVED_PERM, 307 -> {
                val downloadUrl = conn.getHeaderField("Location") ?: throw GraphException("Word gave no download link")
                val get = (URL(downloadUrl).openConnection() as HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 120_000 }
                if (get.responseCode !in 200..299) throw GraphException("PDF download failed (${get.responseCode})")
                get.inputStream.use { it.readBytes() }
            }
            in 200..299 -> conn.inputStream.use { it.readBytes() }
            else -> {
                val reply = (conn.errorStream ?: conn.inputStream).bufferedReader().use { it.readText() }
                throw GraphException("Word conversion failed (${conn.responseCode}): ${summary(reply)}")
            }
        }
    }

    /**
     * token() runs inside apply, so any request may trigger a token refresh before it is sent.
     */
    @Throws(GraphException::class, IOException::class)
    private fun request(method: String, url: String, body: ByteArray? = null, contentType: String? = null, expectBody: Boolean = true): JsonObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15_000; readTimeout = 120_000
            setRequestProperty("Authorization", "Bearer ${token()}")
        }
        // Only requests given a body send one; GET and DELETE calls here send none.
        if (body != null) {
            conn.doOutput = true; if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val reply = (if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // The message shows the path without the Graph base URL and includes the status code;
        // listFolder detects a missing folder by finding "404" or "itemNotFound" in this text.
        if (code !in 200..299) throw GraphException("Microsoft Graph $method ${url.substringAfter("https://graph.microsoft.com/v1.0")} answered $code: ${summary(reply)}")
        // With expectBody false, a blank body or an unparsable 2xx body, the caller gets an empty
        // object, so a later str() call fails with a GraphException naming the missing key.
        return if (expectBody && reply.isNotBlank()) runCatching { json.parseToJsonElement(reply).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        else JsonObject(emptyMap())
    }

    /**
     * This pulls error.message out of Graph's error envelope and otherwise falls back to the first
     * 300 characters of the raw body.
     */
    private fun summary(body: String) =
        runCatching { json.parseToJsonElement(body).jsonObject["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content }
            .getOrNull() ?: body.take(300)

    /** One entry in [listFolder]. id is what [deleteItem] wants. */
    class Item(val id: String, val name: String, val size: Long, val created: String)

    /** Where [folder] sits under the drive root, URL-encoded. */
    private fun folderUrl(folder: String) =
        "$GRAPH/me/drive/root:/${folder.trim(*charArrayOf()).split(*charArrayOf()).joinToString("/") { it.urlEncode() }}"

    /** Everything in [folder], subfolders excluded, following the reply's next-page links. */
    @Throws(GraphException::class, IOException::class)
    fun listFolder(folder: String): List<Item> {
        val out = ArrayList<Item>()
        // $select keeps each page small; the folder field is fetched only so subfolders can be
        // skipped, and $top asks for up to 200 entries per page.
        var url: String? = "${folderUrl(folder)}:/children?\$select=id,name,size,createdDateTime,folder&\$top=200"
        while (url != null) {
            // A 404 on any page, not only the first, ends the loop and returns what has been
            // collected so far.
            val page = try {
                request("GET", url)
            } catch (e: GraphException) {
                // a folder nobody has put anything in yet is an empty list, not a fault
                if (e.message?.contains("404") == true || e.message?.contains("itemNotFound") == true) return out
                throw e
            }
            // A page whose value is missing or not an array adds nothing.
            page["value"]?.let { (it as? JsonArray) }?.forEach { el ->
                val o = el.jsonObject
                // Entries with a folder facet are skipped; a missing size becomes 0.
                if (o["folder"] == null) out += Item(
                    id = o[""]?.jsonPrimitive?.content.orEmpty(),
                    name = o["name"]?.jsonPrimitive?.content.orEmpty(),
                    size = o["size"]?.jsonPrimitive?.longOrNull ?: 0L,
                    created = o["createdDateTime"]?.jsonPrimitive?.content.orEmpty(),
                )
            }
            // The next link is a complete URL with its own query, and the loop ends when a page
            // has none.
            url = page["@odata.nextLink"]?.jsonPrimitive?.content
        }
        return out
    }

    @Throws(GraphException::class, IOException::class)
    fun deleteItem(id: String) {
        // No reply body is expected from the delete.
        request("DELETE", "$GRAPH/me/drive/items/$id", expectBody = false)
    }

    /**
     * Puts [file] in [folder] under the root, whatever its size. Under 4 MB it is one
     * PUT; above that it goes up in 8 MB pieces, so a big update still gets there.
     */
    @Throws(GraphException::class, IOException::class)
    fun uploadFile(folder: String, name: String, file: File): String {
        val itemUrl = "${folderUrl(folder)}/${name.urlEncode()}"
        val size = file.length()
        // The limit is inclusive, as in upload.
        if (size <= SIMPLE_UPLOAD_LIMIT) {
            val o = request("PUT", "$itemUrl:/content", file.readBytes(), "application/octet-stream")
            return str(o, "")
        }
        // Replace, not rename, a file already there under the same name
        val body = """{"item":{"@microsoft.graph.conflictBehavior":"replace"}}""".toByteArray()
        // The conflict setting applies only to the session path; the simple PUT above sends no
        // conflict behaviour.
        val session = request("POST", "$itemUrl:/createUploadSession", body, "application/json")
        val uploadUrl = str(session, "uploadUrl")
        // One 8 MiB buffer is reused for every piece; for example, a 20 MiB file goes up as pieces
        // of 8, 8 and 4 MiB.
        val chunk = 8 * 1024 * 1024
        val buf = ByteArray(chunk)
        var offset = 0L
        var last: JsonObject? = null
        RandomAccessFile(file, "").use { raf ->
            while (offset < size) {
                // The read is capped at what remains of the file, so the last piece is shorter
                // than the buffer.
                val n = raf.read(buf, 0, minOf(chunk.toLong(), size - offset).toInt())
                val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"; doOutput = true; connectTimeout = 15_000; readTimeout = 180_000
                    // offset is a Long so byte positions past 2 GiB still fit in the header.
                    setRequestProperty("Content-Range", "bytes $offset-${offset + n - 1}/$size")
                    setRequestProperty("Content-Length", n.toString())
                }
                conn.outputStream.use { it.write(buf, 0, n) }
                val code = conn.responseCode
                val reply = (if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream)
                    .bufferedReader().use { it.readText() }
                if (code !in 200..299) throw GraphException("upload chunk at $offset failed ($code): ${reply.take(200)}")
                // As in upload, only the final reply's JSON is kept to supply the item.
                last = runCatching { json.parseToJsonElement(reply).jsonObject }.getOrNull()
                offset += n
            }
        }
        return last?.let { str(it, "") } ?: throw GraphException("upload finished without an item")
    }

    companion object {
        private const val GRAPH = "https://graph.microsoft.com/v1.0"
        /**
         * This 5 MiB size is used only by the .docx upload; uploadFile uses its own 8 MiB pieces.
         */
        private const val CHUNK = 5 * 1024 * 1024
        private const val SIMPLE_UPLOAD_LIMIT = 4 * 1024 * 1024L

        /**
         * offline_access is the scope that makes the token endpoint return a refresh token
         * alongside the access token.
         */
        const val SCOPES = "offline_access Files.ReadWrite User.Read"
        private const val FOLDER = ""

        /**
         * A blank tenant falls back to the "organizations" endpoint.
         */
        fun loginBase(tenant: String) = "https://login.microsoftonline.com/${tenant.ifBlank { "organizations" }}/oauth2/v2.0"

        /**
         * Holds the device-code reply: the code and link to show the customer, plus the device
         * code and timing that waitForSignIn polls with.
         */
        class DeviceCode(
            val userCode: String,
            val verificationUri: String,
            val message: String,
            val deviceCode: String,
            val intervalSeconds: Int,
            val expiresInSeconds: Int,
        )

        @Throws(GraphException::class, IOException::class)
        fun startDeviceCode(clientId: String, tenant: String): DeviceCode {
            /**
             * Missing interval and expiry values default to 5 s and 900 s.
             */
            val reply = postForm(
                "${loginBase(tenant)}/devicecode",
                mapOf("client_id" to clientId, "scope" to SCOPES),
            )
            return DeviceCode(
                userCode = str(reply, "user_code"),
                verificationUri = str(reply, "verification_uri"),
                message = str(reply, "message"),
                deviceCode = str(reply, "device_code"),
                intervalSeconds = reply["interval"]?.jsonPrimitive?.content?.toIntOrNull() ?: 5,
                expiresInSeconds = reply["expires_in"]?.jsonPrimitive?.content?.toIntOrNull() ?: 900,
            )
        }

        /** Blocks until the customer has signed in, then returns the refresh token to store. */
        @Throws(GraphException::class, IOException::class, InterruptedException::class)
        fun waitForSignIn(clientId: String, tenant: String, code: DeviceCode): String {
            // The deadline is fixed from the code's lifetime, so a slow_down reply lengthens the
            // interval but never extends the wait.
            val deadline = System.currentTimeMillis() + code.expiresInSeconds * 1000L
            // At least one second, so a zero interval cannot spin the loop.
            var interval = code.intervalSeconds.coerceAtLeast(1)
            while (System.currentTimeMillis() < deadline) {
                // It sleeps before the first poll as well as between polls.
                Thread.sleep(interval * 1000L)
                // allowError makes the pending and slow-down replies come back as JSON instead of
                // being thrown.
                val reply = postForm(
                    "${loginBase(tenant)}/token",
                    mapOf(
                        "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                        "client_id" to clientId,
                        "device_code" to code.deviceCode,
                    ),
                    allowError = true,
                )
                // slow_down adds 5 s to the interval for every later poll; any other error ends
                // the wait.
                when (val err = reply["error"]?.jsonPrimitive?.content) {
                    // No error key means sign-in finished, and the refresh token must then be
                    // present or str() throws.
                    null -> return str(reply, "refresh_token")
                    "authorization_pending" -> continue
                    "slow_down" -> interval += 5
                    else -> throw GraphException("$err: ${reply["error_description"]?.jsonPrimitive?.content.orEmpty()}")
                }
            }
            // Reached only when the deadline passes while replies are still pending or slowed.
            throw GraphException("the code expired before anyone signed in")
        }

        /**
         * A missing key gives a GraphException naming it; a key holding an object or array makes
         * jsonPrimitive throw IllegalArgumentException instead.
         */
        @Throws(GraphException::class)
        private fun str(o: JsonObject, key: String) =
            o[key]?.jsonPrimitive?.content ?: throw GraphException("$key in Microsoft's reply")

        /**
         * URLEncoder applies form encoding with UTF-8, which is also what the token form bodies
         * need.
         */
        private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

        /**
         * Microsoft answers with JSON on its errors too, including the one it uses to
         * say the customer has not signed in yet, and that one is expected while waiting.
         */
        @Throws(GraphException::class, IOException::class)
        private fun postForm(url: String, form: Map<String, String>, allowError: Boolean = false): JsonObject {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 30_000; doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            conn.outputStream.use {
                // Each key and value is form-encoded and joined with &.
                it.write(form.entries.joinToString("&") { (k, v) -> "${k.urlEncode()}=${v.urlEncode()}" }.toByteArray())
            }
            val code = conn.responseCode
            val reply = (if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream)
                .bufferedReader().use { it.readText() }
            // A body that is not JSON throws with the status and the first 200 characters, even on
            // a 2xx reply.
            val parsed = runCatching { Json.parseToJsonElement(reply).jsonObject }.getOrNull()
                ?: throw GraphException("Microsoft answered $code: ${reply.take(200)}")
            // With allowError, error JSON is returned so the caller can read its error code.
            if (code !in 200..299 && !allowError) {
                // error_description is preferred, then error, then a plain status message.
                val why = parsed["error_description"]?.jsonPrimitive?.content
                    ?: parsed["error"]?.jsonPrimitive?.content ?: "Microsoft answered $code"
                throw GraphException(why)
            }
            return parsed
        }
    }
}
