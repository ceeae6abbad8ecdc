package com.rentania.upspm.core.visit

import java.io.IOException
import java.util.Base64
import kotlin.math.abs
import kotlin.math.ln
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Enhances the equipment photos printed in the report with an image model.
 * The enhanced copy is a separate file and the original is kept.
 */
object AiPhotoEnhance {

    /** The photo kinds that get enhanced. */
    val KINDS = setOf(PhotoKind.BATTERY_CABINET, PhotoKind.UPS_UNIT)

    /** Upload size limit in bytes. */
    const val MAX_UPLOAD = 8_000_000

    /** Longest side the picture is scaled to before sending. */
    const val SEND_SIDE = 2048

    const val MODEL = "google/gemini-3.1-flash-image"

    /** The instruction sent along with every photo. */
    val PROMPT = """
        Restore this photograph taken by a field technician of a UPS (uninterruptible power supply) or its battery cabinet, for a service report. This is a photo restoration, not a new picture: the result must line up with this photo pixel for pixel.

        Improve only the image quality: make it sharper and higher resolution, reduce glare, reflections and noise, and correct the exposure and white balance so it looks like a clear, evenly lit photo.

        Do NOT add, remove, move, redraw or change any object, text, label, sticker, number, logo, screen, light, cable, wire, terminal, bolt, battery, door, vent or mesh. Do not change the colour of any part. Keep every sign of damage, corrosion, swelling, leaks, dirt and wear exactly as it is. Do not invent detail that cannot be seen: text too blurry to read stays unreadable, and a blurry mark never becomes letters, digits or a pattern. An area that is plain, blank or blown out to white in this photo, such as an overexposed label or sticker, a wall or a floor, stays plain: never write text, lines, tiles or a pattern into it. Keep the framing, crop, angle and perspective exactly the same. Return only the improved photo.
    """.trimIndent()

    fun wanted(p: Photo): Boolean =
        p.kind in KINDS && p.printed && p.aiFile == null &&
            p.file.startsWith("photos/") && FileStore.validPhotoFile(p.file)

    /**
     * The enhanced copy lands next to the original, named after it with an
     * "-ai.jpg" suffix.
     */
    fun aiPath(p: Photo): String {
        val stem = p.file.removePrefix("photos/").substringBeforeLast('.')
        return "photos/$stem-ai.jpg"
    }

    fun isAiPath(path: String?): Boolean =
        path != null && path.startsWith("photos/") && path.endsWith("-ai.jpg") &&
            FileStore.validPhotoFile(path)

    /**
     * The listed aspect ratio closest to the photo's own, "1:1" when the size
     * is unknown.
     */
    fun aspect(w: Int, h: Int): String {
        if (w <= 0 || h <= 0) return "1:1"
        val r = w.toDouble() / h
        // the aspect ratios to choose from
        return listOf("1:1", "2:3", "3:2", "3:4", "4:3", "4:5", "5:4", "9:16", "16:9", "21:9")
            .minBy {
                val (a, b) = it.split(':').map { s -> s.toDouble() }
                abs(ln(a / b / r))
            }
    }

    fun requestBody(jpeg: ByteArray, w: Int, h: Int, mime: String = "image/jpeg"): String =
        buildJsonObject {
            put("model", MODEL)
            put("modalities", buildJsonArray { add("image"); add("text") })
            put("max_tokens", 8000)
            put("temperature", 0.0)
            put("usage", buildJsonObject { put("include", true) })
            put("image_config", buildJsonObject {
                put("image_size", "")
                // the aspect ratio closest to the photo's own
                put("aspect_ratio", aspect(w, h))
            })
            put("messages", buildJsonArray {
                add(buildJsonObject {
                    put("role", "user")
                    put("content", buildJsonArray {
                        add(buildJsonObject {
                            put("type", "text"); put("text", PROMPT)
                        })
                        add(buildJsonObject {
                            put("type", "image_url")
                            put("image_url", buildJsonObject {
                                put("url", "data:$mime;base64," + Base64.getEncoder().encodeToString(jpeg))
                            })
                        })
                    })
                })
            })
        }.toString()

    /** Pulls the enhanced picture out of the model's response. */
    @Throws(IOException::class)
    fun imageFrom(body: String): ByteArray {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrElse {
            throw IOException("AI photo: not JSON")
        }
        (root["error"] as? JsonObject)?.let { e ->
            (e["message"] as? JsonPrimitive)?.content?.let { throw IOException("AI photo: $it") }
            throw IOException("AI photo: error")
        }

        val msg = (((root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)?.get("message")
            as? JsonObject) ?: throw IOException("AI photo: no answer")

        val image = ((((msg["images"] as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.get("image_url") as? JsonObject)?.get("url") as? JsonPrimitive)?.content
            ?: throw IOException("AI photo: the model sent no picture")
        if (!image.startsWith("data:image/") || !image.contains(',')) {
            throw IOException("AI photo: not an inline picture")
        }

        val bytes = runCatching {
            Base64.getDecoder().decode(image.substringAfter(','))
        }.getOrElse { throw IOException("AI photo: bad picture data") }
        if (bytes.size < 100) throw IOException("AI photo: empty picture")
        return bytes
    }

    /** What the call cost, read from the usage block; null when it is missing. */
    fun costOf(body: String): Double? = runCatching {
        json.parseToJsonElement(body).jsonObject["usage"] as? JsonObject
    }.getOrNull()?.get("cost")?.let {
        (it as? JsonPrimitive)?.content?.toDoubleOrNull()
    }

    private val json = Json { ignoreUnknownKeys = true }
}
