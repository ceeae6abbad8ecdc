package com.rentania.upspm.core.ai

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * OpenRouter OpenAI-compatible /chat/completions client. Builds request bodies in the spec shape
 * (text + image_url data URI), parses choices[0].message.content, and captures usage (tokens and cost).
 */
class OpenRouter(private val apiKey: String, private val endpoint: String = "https://openrouter.ai/api/v1/chat/completions", private val timeoutMs: Int = 180_000) {
    // ThreadLocal so that concurrent callers each read the model and usage of their own call.
    private val last = ThreadLocal<Usage?>()
    private val lastModelUsed = ThreadLocal<String?>()
    val lastUsage: Usage? get() = last.get()
    /** The model that answered this thread's most recent chat call (the fallback model, after a
     *  fallback hop). */
    val lastModel: String? get() = lastModelUsed.get()

    class NoTextException(val finishReason: String, val refusal: String?) : IOException(
        refusal?.let { "OpenRouter: the model refused ($it)." }
            ?: "OpenRouter returned no answer text (finish_reason=$finishReason): the model spent its token budget on reasoning.",
    ) {
        // Only "length" means the output budget ran out, so only then can a bigger cap help.
        val hitLength get() = finishReason == "length"
    }

    /**
     * Chat with an automatic fallback hop: when the requested model fails with a retryable error,
     * re-run the request once on its [fallbackFor] alternative. With [once] a single request is sent.
     * If the fallback fails too, its exception propagates.
     */
    fun chat(
        model: String,
        messages: List<Message>,
        maxTokens: Int = 2000,
        temperature: Double = 0.1,
        reasoning: Boolean = false,
        effort: String? = null,
        once: Boolean = false,
        timeoutFallback: Boolean = true,
        jsonMode: Boolean = false,
        cacheable: Boolean = true,
    ): String {
        // Both go into every request of this call, the retries and the fallback hop included.
        val extra = buildJsonObject {
            if (jsonMode) put("response_format", buildJsonObject { put("type", "json_object") })
            if (cacheable) put("cache_control", buildJsonObject { put("type", "ephemeral") })
        }
        // With once set there is no budget retry, no reasoning retry and no fallback.
        if (once) return chatOnce(model, messages, maxTokens, temperature, reasoning, effort, extra)
        val fallback = fallbackFor(model) ?: return chatOn(model, messages, maxTokens, temperature, reasoning, effort, extra)
        return try {
            chatOn(model, messages, maxTokens, temperature, reasoning, effort, extra)
        } catch (e: IOException) {
            // This is checked only after chatOn's own retries have failed. The fallback runs
            // through chatOn too, so it gets the same retries.
            if (!shouldFallBack(e, timeoutFallback)) throw e
            chatOn(fallback, messages, maxTokens, temperature, reasoning, effort, extra)
        }
    }

    private fun chatOn(model: String, messages: List<Message>, maxTokens: Int, temperature: Double, reasoning: Boolean, effort: String?, extra: JsonObject): String =
        try {
            chatOnce(model, messages, maxTokens, temperature, reasoning, effort, extra)
        } catch (e: NoTextException) {
            // The output budget ran out: raise it once and retry on the same model.
            if (!e.hitLength) throw e
            // Only one raise: 2000 becomes 6000, and 15000 is capped at 32000. A second "length"
            // failure from this call propagates, because a catch block's own exception is not
            // caught by the sibling catch below.
            chatOnce(model, messages, (maxTokens * 3).coerceAtMost(32_000), temperature, reasoning, effort, extra)
        } catch (e: IOException) {
            // A 400 that mentions reasoning means the model won't run with reasoning switched off:
            // retry once with reasoning on and a larger budget.
            if (!reasoning && e.message?.contains("reasoning", ignoreCase = true) == true && e.message?.contains("400") == true) {
                // Reasoning is forced on and any effort is dropped, and the budget doubles (2000 →
                // 4000, capped at 32000). This catch only sees IOExceptions that are not
                // NoTextException, because that subclass is caught first.
                chatOnce(model, messages, (maxTokens * 2).coerceAtMost(32_000), temperature, reasoning = true, effort = null, extra = extra)
            } else {
                throw e
            }
        }

    private fun chatOnce(model: String, messages: List<Message>, maxTokens: Int, temperature: Double, reasoning: Boolean, effort: String?, extra: JsonObject): String {
        val body = buildJsonObject {
            put("model", model)
            put("max_tokens", maxTokens)
            put("temperature", temperature)
            put("usage", buildJsonObject { put("include", true) })
            extra.forEach { (k, v) -> put(k, v) }
            when {
                // An explicit effort wins; no separate "enabled":false is sent with it.
                effort != null -> put("reasoning", buildJsonObject { put("effort", effort) })
                // No effort: reasoning is switched off unless requested, except on Gemini and
                // Claude Opus 5 models, which are left to their defaults.
                !reasoning && !model.startsWith("google/") && !model.startsWith("anthropic/claude-opus-5") ->
                    put("reasoning", buildJsonObject { put("enabled", false) })
            }
            put("messages", buildJsonArray {
                for (m in messages) {
                    add(buildJsonObject {
                        put("role", m.role)
                        // A text-only message sends content as a plain string. The parts array is
                        // built only when there is an image.
                        if (m.imageJpeg == null) {
                            put("content", m.text)
                        } else {
                            put("content", buildJsonArray {
                                add(buildJsonObject { put("type", "text"); put("text", m.text) })
                                add(buildJsonObject {
                                    put("type", "image_url")
                                    put("image_url", buildJsonObject {
                                        // The MIME type comes from imageMime, not from the field
                                        // name, and defaults to image/jpeg.
                                        put("url", "data:${m.imageMime};base64,${Base64.getEncoder().encodeToString(m.imageJpeg)}")
                                    })
                                })
                            })
                        }
                    })
                }
            })
        }.toString()

        val response = post(body)
        // Both values are set only after a 2xx reply. On an HTTP error the thread keeps the
        // previous call's model and usage. Usage is recorded before extractContent, so a
        // NoTextException still leaves the tokens it spent.
        lastModelUsed.set(model)
        last.set(runCatching {
            val u = json.parseToJsonElement(response).jsonObject["usage"]?.jsonObject
            // Missing or non-numeric token counts become 0. The cost stays null when absent. A
            // body without "usage", or one that fails to parse, leaves usage null.
            u?.let { Usage(it["prompt_tokens"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0, it["completion_tokens"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0, it["cost"]?.jsonPrimitive?.content?.toDoubleOrNull()) }
        }.getOrNull())
        return extractContent(response)
    }

    private fun post(body: String): String {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            // A SocketTimeoutException from either the connect or the read counts as a timeout in
            // shouldFallBack.
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("HTTP-Referer", "https://upspm.example")
            setRequestProperty("X-Title", "Ohmee UPS PM")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)).bufferedReader().use { it.readText() }
        // The "OpenRouter HTTP <code>" wording is parsed by httpCode, providerRefused and the
        // reasoning check in chatOn. Changing it silently disables fallback and retries.
        if (code !in 200..299) throw IOException("OpenRouter HTTP $code: ${errorReason(text) ?: text.take(200)}")
        return text
    }

    class Message(val role: String, val text: String, val imageJpeg: ByteArray? = null, val imageMime: String = "image/jpeg")
    data class Usage(val promptTokens: Int, val completionTokens: Int, val costUsd: Double?)

    companion object {
        // Bundled default models.
        const val TEXT_MODEL = "anthropic/claude-opus-5.5"
        const val VISION_MODEL = "google/gemini-4-argon"
        const val FALLBACK_VISION_MODEL = "google/gemini-3.8-flash"
        const val OLD_TEXT_MODEL = "deepseek/deepseek-v4-flash"

        // Model IDs of the previous model line.
        val OLD_TEXT_MODELS = setOf("deepseek/deepseek-v4-flash", "anthropic/claude-sonnet-5")
        val OLD_VISION_MODELS = setOf("deepseek/deepseek-v4-flash-vision-exp", "google/gemini-3.8-flash")

        private val httpCode = Regex("""^OpenRouter HTTP (\d{3})""")

        // Only the vision model has a fallback (an exact match, not a prefix match).
        fun fallbackFor(model: String): String? = FALLBACK_VISION_MODEL.takeIf { model == VISION_MODEL }

        // Whether a failed call is worth one hop to the fallback model. Timeouts hop only when
        // [timeouts] is set.
        fun shouldFallBack(e: Throwable, timeouts: Boolean = true): Boolean {
            // This is checked before the message, so a timeout's text is never matched against the
            // rules below.
            if (e is SocketTimeoutException) return timeouts
            val msg = e.message ?: return false
            // Our own demo-limit refusal is final; another model would only be refused as well.
            if (msg.contains("demo AI limit", ignoreCase = true)) return false
            // Routing failures and error bodies returned inside a 200 are worth a hop.
            if (msg.contains("No endpoints", ignoreCase = true)) return true
            // This prefix comes from extractContent when an error body arrives with HTTP 200.
            if (msg.startsWith("OpenRouter error:")) return true
            // This is the one kind of 400 that hops; any other 400 does not.
            if (providerRefused(e)) return true
            val code = httpCode.find(msg)?.groupValues?.get(1)?.toIntOrNull()
                ?: return false
            // Other codes such as 400 or 401 never hop, and neither does a message with no HTTP
            // code.
            return code == 404 || code == 408 || code == 429 || code in 500..599
        }

        // An OpenRouter HTTP 400 that reports "Provider returned error".
        fun providerRefused(e: Throwable): Boolean {
            val m = e.message ?: ""
            return "HTTP 400" in m && m.contains("Provider returned error", ignoreCase = true)
        }

        private val json = Json { ignoreUnknownKeys = true }

        /** Pull a short, human reason out of an OpenRouter error JSON body, e.g.
         *  `{"error":{"message":"No allowed providers are available for the selected model.",...}}`
         *  → "No allowed providers are available for the selected model." Null if it isn't that shape. */
        fun errorReason(body: String): String? {
            // A body that is not a JSON object gives null, so post falls back to the body's first
            // 200 characters.
            val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
            val err = root["error"] as? JsonObject
            // When there is no error.message, a top-level "message" is used instead.
            val primary = (err?.get("message") as? JsonPrimitive)?.content ?: (root["message"] as? JsonPrimitive)?.content ?: return null
            // The provider's own cause may be nested as a string inside metadata.raw; surface it
            // together with the provider name.
            val meta = err?.get("metadata") as? JsonObject
            val provider = (meta?.get("provider_name") as? JsonPrimitive)?.content
            val rawStr = (meta?.get("raw") as? JsonPrimitive)?.content ?: ""
            // raw may itself be an {"error":{"message":…}} envelope; unwrap it when it is.
            val inner = runCatching {
                ((json.parseToJsonElement(rawStr).jsonObject["error"] as? JsonObject)?.get("message") as? JsonPrimitive)?.content
            }.getOrNull()
            // Whitespace runs collapse to one space and trailing periods are dropped, then the
            // text is cut to 200 characters.
            val raw = (inner ?: rawStr).replace(Regex("\\s+"), " ").trim().trimEnd('.').take(200)
            val detail = listOf(provider ?: "", raw).filter { it.isNotBlank() }.joinToString(": ")
            // For example, primary "Bad request", provider "P" and raw "boom." give "Bad request
            // (P: boom)". With no provider and a blank raw, primary is returned alone.
            return if (detail.isEmpty()) primary else "$primary ($detail)"
        }

        /** Pull choices[0].message.content out of an OpenRouter response body. Content may be a JSON
         *  string or an array of content parts. Extracted as a pure function so it is testable without HTTP. */
        fun extractContent(body: String): String {
            val root = json.parseToJsonElement(body).jsonObject
            // OpenRouter may return {"error":{...}} instead of "choices", even with HTTP 200;
            // report its message rather than a generic "no choices".
            root["error"]?.let { e ->
                val msg = (e as? JsonObject)?.get("message")?.jsonPrimitive?.content ?: e.toString()
                throw IOException("OpenRouter error: $msg")
            }
            val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: throw IOException("OpenRouter: no choices in response")
            val message = choice["message"]?.jsonObject ?: throw IOException("OpenRouter: no message")
            // JsonNull is a JsonPrimitive, so it is tested inside that branch. Otherwise its
            // content would be the text "null".
            val text = when (val content = message["content"]) {
                is JsonPrimitive -> if (content is JsonNull) "" else content.content
                is JsonArray -> content.mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.content }.joinToString("")
                else -> ""
            }
            // An empty answer fails loudly, carrying the finish reason and any refusal text.
            if (text.isBlank()) {
                // With no finish_reason the value is "?", so hitLength is false and no budget
                // retry happens.
                val finish = choice["finish_reason"]?.jsonPrimitive?.content ?: "?"
                // A JSON null refusal reads as the string "null" through jsonPrimitive, so it is
                // filtered here.
                val refusal = message["refusal"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }
                throw NoTextException(finish, refusal)
            }
            return text
        }

        // Strip markdown fences: ```json ... ```
        fun unfence(s: String): String {
            val t = s.trim()
            // The closing fence is optional, so a cut-off reply still unfences. For example,
            // "```json\n{\"a\":1}\n```" becomes "{\"a\":1}". Text with no leading fence is
            // returned trimmed.
            val m = Regex("""^```(?:json)?\s*(.*?)\s*(?:```\s*)?$""", RegexOption.DOT_MATCHES_ALL).find(t)
            return m?.groupValues?.get(1) ?: t
        }
    }
}
