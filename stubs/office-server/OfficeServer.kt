/*
 * STAND-IN: a small replacement for the company's office server, which cannot be had here. It
 * serves the REST API that the app's ServerClient calls (under /api), keeps what devices and its
 * operator give it (see Office), and renders reports as plain text PDFs (see Pdf). Its operator
 * loads the company setup, units, work orders and technicians through /admin. Plain JVM Kotlin on
 * the JDK's HTTP server; not part of the app. A language model can't be had either: its AI chat
 * endpoint keeps the requests and answers each with the content the run gives it ([aiReply]).
 */
package officeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The office server on [port] of 127.0.0.1 (0: a free one), answering requests that carry [token]. */
class OfficeServer(port: Int, val token: String, dir: File? = null) {
    val office = Office(dir)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        executor = Executors.newCachedThreadPool { r -> Thread(r, "office-server").apply { isDaemon = true } }
    }
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** The AI chat requests received, oldest first, as OpenRouter's chat bodies. */
    val aiRequests: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    /** The content of every AI chat reply; empty (an answer without text) until the run sets it. */
    @Volatile var aiReply = ""
    /** The picture every AI photo copy is answered with; empty until the run sets it. */
    @Volatile var aiPhoto = ByteArray(0)

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private class Reply(
        val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val sha: String? = null,
    )

    private fun answer(ex: HttpExchange) {
        val reply = try {
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") throw Fail(401, "wrong or missing token")
            route(ex)
        } catch (f: Fail) {
            Reply(f.code, f.message.orEmpty().toByteArray(), "text/plain; charset=utf-8")
        } catch (e: Exception) {
            Reply(400, (e.message ?: e.javaClass.simpleName).toByteArray(), "text/plain; charset=utf-8")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.sha?.let { ex.responseHeaders.add("X-Content-Sha256", it) }
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
    }

    private fun route(ex: HttpExchange): Reply {
        val p = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body by lazy { ex.requestBody.readBytes() }
        val id = p.getOrElse(2) { "" }
        // The id segment reads as {} and a visit file's path as *, e.g. "GET api/visits/{}/files/*".
        val route = when {
            p.size > 4 && p[1] == "visits" && p[3] == "files" -> "api/visits/{}/files/*"
            p.size > 2 && p[0] == "api" && (p[1] == "units" || p[1] == "visits") ->
                (p.take(2) + "{}" + p.drop(3)).joinToString("/")
            else -> p.joinToString("/")
        }
        val o = office
        return when ("${ex.requestMethod} $route") {
            "POST api/sync" -> json((read(body) as JsonObject).let { a ->
                o.sync(a.str("since"), (a["units"] as JsonArray).map { (it as JsonPrimitive).content }.toSet())
            })
            "GET api/units" -> json(o.units())
            "GET api/units/{}" -> json(o.unit(id))
            "GET api/units/{}/visits" -> json(o.visitsFor(id))
            "GET api/units/{}/visits/to-sync" -> json(o.visitsToSync(id))
            "GET api/visits/{}" -> json(o.visit(id))
            "PUT api/visits/{}" -> json(buildJsonObject { put("version", o.putVisit(id, read(body) as JsonObject)) })
            "POST api/visits/{}/photos" -> json(o.photoSync(id, read(body) as JsonObject))
            "GET api/visits/{}/files" -> json(o.files(id))
            "PUT api/visits/{}/files/*" -> Reply(200, sha = o.putFile(id, p.drop(4).joinToString("/"), body))
            "GET api/visits/{}/files/*" ->
                o.file(id, p.drop(4).joinToString("/")).let { Reply(200, it, OCTETS, Office.sha256(it)) }
            "GET api/visits/{}/report.pdf" -> o.reportPdf(id).also { pdf ->
                if (pdf.size > (q["max"]?.toLongOrNull() ?: Long.MAX_VALUE)) throw Fail(413, "the report is ${pdf.size} bytes")
            }.let(::pdf)
            "POST api/visits/{}/render" -> pdf(o.render(id, body))
            "GET api/visits/{}/generated" -> json(o.generated(id))
            "GET api/visits/{}/generated.pdf" -> pdf(o.generatedPdf(id))
            "GET api/visits/{}/delivered" -> json(o.delivered(id))
            "GET api/visits/{}/delivered/pdf" -> pdf(o.deliveredPdf(id, q["name"].orEmpty()))
            "DELETE api/visits/{}/delivered" -> path(o.deleteDelivered(id, q["name"].orEmpty()))
            "POST api/visits/{}/delivered/replace" -> path(o.replaceDelivered(id))
            "GET api/visits/{}/move" -> json(o.moveTarget(id))
            "POST api/visits/{}/move" -> json(o.move(id, (read(body) as JsonObject).str("folder")))
            "POST api/visits/{}/checklist" -> json(o.sendChecklist(id))
            "PUT api/visits/{}/hours" -> path(o.hours(id, read(body) as JsonArray))
            "GET api/template" -> Reply(200, o.template(), OCTETS)
            "GET api/company" -> Reply(200, o.company().toByteArray())
            "GET api/profile" -> Reply(200, o.profile().toByteArray())
            "POST api/crash" -> Reply(204).also { o.crash(String(body)) }
            // The AI proxy: keeps the request and answers in OpenRouter's reply shape.
            "POST api/ai/chat" -> json(buildJsonObject {
                aiRequests += read(body) as JsonObject
                put("choices", buildJsonArray {
                    add(buildJsonObject { put("message", buildJsonObject { put("role", "assistant"); put("content", aiReply) }); put("finish_reason", "stop") })
                })
            })
            "POST api/ai/photo" -> Reply(200, aiPhoto, "image/jpeg")
            // The operator's side.
            "POST admin/units" -> Reply(204).also { o.loadUnits(read(body) as JsonArray) }
            "POST admin/work-orders" -> Reply(204).also { o.loadWorkOrders(read(body) as JsonArray) }
            "PUT admin/technicians" ->
                Reply(204).also { o.setTechnicians((read(body) as JsonArray).map { (it as JsonPrimitive).content }) }
            "PUT admin/company" -> Reply(204).also { o.setCompany(String(body).also { read(body) }) }
            "PUT admin/profile" -> Reply(204).also { o.setProfile(String(body).also { read(body) }) }
            "PUT admin/template" -> Reply(204).also { o.setTemplate(body) }
            "DELETE admin/drive" -> Reply(204).also { o.deleteDrive(q["path"].orEmpty()) }
            "GET admin/crashes" -> Reply(200, o.crashes().toByteArray(), "text/plain; charset=utf-8")
            else -> throw Fail(404, "no such call: ${ex.requestMethod} /$route")
        }
    }

    private fun read(body: ByteArray): JsonElement = Json.parseToJsonElement(String(body))
    private fun json(e: JsonElement) = Reply(200, e.toString().toByteArray())
    private fun pdf(b: ByteArray) = Reply(200, b, "application/pdf")
    private fun path(p: String) = json(buildJsonObject { put("path", p) })

    private companion object {
        const val OCTETS = "application/octet-stream"
    }
}

/**
 * `main(port [data folder [AI reply file [AI photo file]]])`: serves until stopped; the token is
 * $OFFICE_TOKEN or a fresh one, printed. The AI reply file's text is the content of every AI chat
 * reply; the AI photo file is the picture every AI photo copy is answered with.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val token = System.getenv("OFFICE_TOKEN")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    val server = OfficeServer(port, token, args.getOrNull(1)?.let(::File)).start()
    args.getOrNull(2)?.takeIf { it.isNotBlank() }?.let { server.aiReply = File(it).readText() }
    args.getOrNull(3)?.takeIf { it.isNotBlank() }?.let { server.aiPhoto = File(it).readBytes() }
    println("Office server (stand-in) at ${server.url}, token $token")
    Thread.currentThread().join()
}
