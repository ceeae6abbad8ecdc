/*
 * Reads screenshots of a battery-monitor web page with a vision model and turns the model's JSON
 * reply into a BacsShotRead. read first sends the whole screenshot through call, which builds one
 * chat message, asks the model and hands the reply to parse; parse scales the model's 0..1000
 * positions to 0..1 and cleans each cell with value. When pitchPx finds a grid's rows shorter than
 * SMALL_ROW_PX, read crops that grid out with margins, enlarges the crop, reads it again and maps
 * the crop's positions back to the whole shot with fromCrop and mapBox. If any grid was re-read
 * this way, the info table is re-read from its own crop too. Costs from every pass are added up,
 * and the pass count and elapsed milliseconds are stored on the result.
 */
package com.rentania.upspm.core.generex

import com.rentania.upspm.core.ai.OpenRouter
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.ceil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Reads a Generex BACS monitor page (CS141 "BACS Monitor"/"BACS Module Status")
 * screenshot with a vision model: the string grids, the info table, the page's
 * status lines and the overlay boxes. Boxes come back as
 * `[ymin,xmin,ymax,xmax]` 0..1000 and are stored normalised 0..1.
 */
object BacsReader {

    /** Row pitch in pixels below which a grid is re-read from an enlarged crop. */
    const val SMALL_ROW_PX = 22

    /** Row pitch in pixels the enlarged crop aims for. */
    private const val TARGET_ROW_PX = 40

    /**
     * ignoreUnknownKeys lets extra keys in the reply through, and isLenient accepts loosely
     * formatted values instead of failing the whole read.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Prompt for the read. `crop` = the input is an enlarged crop of part of
     * the screenshot rather than the whole screenshot.
     */
    fun prompt(crop: Boolean): String {
        // Only this opening sentence differs between a full shot and a crop; the instructions and
        // the JSON shape after it are shared.
        val view = if (crop) {
            "This picture is an enlarged crop of part of a screenshot of a Generex BACS battery monitor web page. Read what is in the crop.\n"
        } else {
            "This is a screenshot of a Generex BACS battery monitor web page (CS141 \"BACS Monitor\" or \"BACS Module Status\"), taken on a tablet or a desktop browser.\n"
        }
        // The example reply shows the exact keys parse looks for; trim() drops the leading newline
        // and the trailing blank line of the raw string.
        return view + """
Ignore the browser (tabs, address bar), the page's side menu, and anything drawn over the page by the phone or computer: the screenshot toolbar (Share / Edit / Capture more), a screenshot thumbnail, notifications, a keyboard. List each such overlay's box in "overlays".
The page has one grid per battery string, headed by a coloured bar ("String 1", "String 2", ...; green, or orange or red when the string has an alarm), with the columns No., Volt. [V], Temp. [°F] or [°C], Ri. [mΩ], sometimes Charge [%], Equalize and Status, and footer lines "Σ Voltage ... V" and "... [V] Target Voltage". Below the grids is an information table (Module info, Battery info, Contact Info, Level Info, Miscellaneous) of label and value pairs.
Copy every number exactly as the page prints it, as a string with every digit and decimal ("13.46", "75.2", "1.87", "2.03"). Never compute, round, correct or guess a value, and do not fill a value from a neighbouring row. A digit you cannot read with certainty: give your best reading and add the row number to "unsure".
A row that is cut off by the edge of the screenshot or partly covered: set "complete": false and give only the values you can fully see (null for the others). Include every row whose No. you can see.
Positions: boxes as [ymin, xmin, ymax, xmax], integers from 0 to 1000 across this whole picture. A grid's "box" runs from the top of its green title bar (or from where the grid enters the picture) to the bottom of its Target Voltage line (or to where it leaves the picture). Each row's "y" is [ymin, ymax] of that row's cells.
Colours and marks, only as you see them (null when you cannot tell; never guess): the page's lines above the grids ("Alarm: General Alarm, Impedance High", "Status: Charging") with the colour of the dot before each; each string bar's colour; per row the Status dot's colour (the round dot in the Status column, read on its own: grey Equalize bars beside it do not make the dot grey), the fields whose numbers are printed in red text ("volts", "temp", "ri", "charge"; [] when none), the Equalize indicator (how many bars are lit of how many, and false when all its bars are grey), and the Charge box's fill colour. Colours as one of: green, yellow, orange, red, grey, blue.
Info fields: use the labels as printed ("Module type", "Number of Blocks", "Number of Strings", "Manufacturer", "Type", "Capacity(C10)", "Installation Date", "Location", "Contact Person", "IP Address", "Resistance Min/Max", ...) with the values as printed. Leave out a field whose value is covered or cut off, and set "complete": false then.
Reply with JSON only, in this shape:
{"page":"BACS - SITE A","lines":[{"text":"Status: Charging","dot":"green"}],"strings":[{"label":"String 1","bar":"green","box":[300,320,1000,840],"tempUnit":"F","rows":[{"no":1,"volts":"13.46","temp":"75.2","ri":"1.87","charge":null,"status":"green","red":[],"eq":{"lit":4,"of":5,"active":true},"chargeColor":null,"y":[354,380],"complete":true}],"sumVoltage":"323.07","targetVoltage":"13.46","unsure":[]}],"info":{"box":[710,180,960,970],"complete":true,"fields":{"Module type":"C20","Number of Blocks":"24"}},"overlays":[[760,20,980,640]],"notes":""}
Use null for a footer or info table that is not in the picture.
""".trim()
    }

    /** Parse the model's JSON into the read-model (row positions normalised 0..1). */
    fun parse(raw: String): BacsShotRead {
        val clean = OpenRouter.unfence(raw)
        // Cutting from the first '{' to the last '}' drops any prose the model writes around the
        // object; without such a pair, the whole cleaned text is parsed as it is.
        val start = clean.indexOf('{'); val end = clean.lastIndexOf('}')
        // Every parse failure, a top-level array included, becomes an IllegalArgumentException
        // whose message starts with the text why() checks for; only the first 200 characters of
        // the reply are quoted.
        val root = runCatching {
            json.parseToJsonElement(if (start in 0..<end) clean.substring(start, end + 1) else clean).jsonObject
        }.getOrElse { throw IllegalArgumentException("Model did not return JSON: ${raw.take(200)}") }

        // A missing or non-array "strings" gives no grids, and entries that are not objects are
        // skipped.
        val strings = (root["strings"] as? JsonArray).orEmpty().mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // When the model lists a row number twice, distinctBy keeps the first entry; rows then
            // come out in ascending number order.
            val rows = (obj["rows"] as? JsonArray).orEmpty().mapNotNull { rEl ->
                val ro = rEl as? JsonObject ?: return@mapNotNull null
                // "no" may arrive as "01"; keep the digits only. A row without
                // a readable number is dropped.
                val no = str(ro["no"]).filter(Char::isDigit).toIntOrNull() ?: return@mapNotNull null
                // Entries that are not numbers are dropped before indexing; the kept pair is
                // divided by 1000 below, so y [354,380] becomes 0.354 and 0.38.
                val y = (ro["y"] as? JsonArray)?.mapNotNull { num(it) }
                BacsRow(
                    no, value(ro["volts"]), value(ro["temp"]), value(ro["ri"]), value(ro["charge"]),
                    y?.getOrNull(0)?.div(1000.0), y?.getOrNull(1)?.div(1000.0),
                    complete = (ro["complete"] as? JsonPrimitive)?.content != "false",
                    look(ro),
                )
            }.distinctBy { it.no }.sortedBy { it.no }
            // A blank label falls back to "String 1"; any unit starting with C in any case becomes
            // "C" and everything else, missing included, becomes "F"; unsure numbers are truncated
            // to Int.
            BacsStringRead(
                label = str(obj["label"]).ifBlank { "String 1" },
                rows = rows,
                sumVoltage = value(obj["sumVoltage"]),
                targetVoltage = value(obj["targetVoltage"]),
                box = box(obj["box"]),
                tempUnit = if (str(obj["tempUnit"]).uppercase().startsWith("C")) "C" else "F",
                unsure = (obj["unsure"] as? JsonArray).orEmpty().mapNotNull { num(it)?.toInt() },
                barColor = BacsColor.of(str(obj["bar"])),
            )
        }
        val info = root["info"] as? JsonObject
        // Info fields with blank values are left out and keys are trimmed; when two keys trim to
        // the same text, toMap keeps the later one.
        val fields = (info?.get("fields") as? JsonObject)?.mapNotNull { (k, v) ->
            val f = str(v); if (f.isBlank()) null else k.trim() to f
        }?.toMap().orEmpty()
        // infoComplete follows the same literal-false rule as rows, and overlay boxes that box()
        // rejects are dropped.
        return BacsShotRead(
            strings = strings,
            info = fields,
            infoBox = box(info?.get("box")),
            infoComplete = (info?.get("complete") as? JsonPrimitive)?.content != "false",
            overlays = (root["overlays"] as? JsonArray).orEmpty().mapNotNull { box(it) },
            page = str(root["page"]),
            lines = (root["lines"] as? JsonArray).orEmpty().mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                // A line with blank text is dropped even when it has a dot colour.
                val text = str(obj["text"]); val dot = BacsColor.of(str(obj["dot"]))
                if (text.isBlank()) null else BacsLine(text, dot)
            },
            notes = str(root["notes"]),
        )
    }

    /** The colours and marks of one row: status dot, red fields, Equalize indicator, Charge fill. */
    private fun look(ro: JsonObject): BacsLook {
        val eq = ro["eq"] as? JsonObject
        // Names outside these four are ignored, and the rest are lowercased and de-duplicated.
        val fields = setOf("volts", "temp", "ri", "charge")
        // JsonNull is itself a JsonPrimitive, so it is excluded here; otherwise its content "null"
        // would be compared below.
        val active = (eq?.get("active") as? JsonPrimitive)
            ?.takeUnless { it is JsonNull }?.content
        // A negative lit count and a zero or negative bar count both become null, so only usable
        // counts reach BacsLook.
        return BacsLook(
            status = BacsColor.of(str(ro["status"])),
            red = (ro["red"] as? JsonArray).orEmpty().map { str(it).lowercase() }.filter { it in fields }.distinct(),
            eqLit = num(eq?.get("lit"))?.toInt()?.takeIf { it >= 0 },
            eqBars = num(eq?.get("of"))?.toInt()?.takeIf { it > 0 },
            eqActive = when (active) {
                "true" -> true; "false" -> false; else -> null
            },
            chargeColor = BacsColor.of(str(ro["chargeColor"])),
        )
    }

    /**
     * Lets a missing or wrongly typed array read as empty instead of null.
     */
    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    /**
     * JsonNull is excluded so its text "null" never comes back; quoted and bare values both yield
     * their trimmed content, and anything else gives "".
     */
    private fun str(e: JsonElement?): String = (e as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.trim().orEmpty()

    /**
     * Because str reads primitive content, both 13.46 and "13.46" parse.
     */
    private fun num(e: JsonElement?): Double? = str(e).toDoubleOrNull()

    /** The first number in a cell, with a decimal comma turned into a point; the text itself when it has none. */
    internal fun value(e: JsonElement?): String {
        val s = str(e)
        // The literal text "null" counts as empty, as a missing cell does.
        if (s.isBlank() || s.equals("null", ignoreCase = true)) return ""
        // "13,46 V" gives "13.46", "1.2.3" gives "1.2", and text without digits such as "n/a" is
        // returned unchanged.
        return Regex("-?\\d+(?:[.,]\\d+)?").find(s)?.value?.replace(',', '.') ?: s
    }

    private fun box(e: JsonElement?): NormBox? {
        // Only entries that parse as numbers are kept, so exactly four must parse for a box to
        // exist.
        val v = (e as? JsonArray)?.mapNotNull { num(it) } ?: return null
        if (v.size != 4) return null
        // The model's order ymin, xmin, ymax, xmax is reordered into NormBox(x0, y0, x1, y1), and
        // each side is clamped so 1200 becomes 1.0; [300,320,1000,840] gives NormBox(0.32, 0.3,
        // 0.84, 1.0).
        val (ymin, xmin, ymax, xmax) = v.map { (it / 1000.0).coerceIn(0.0, 1.0) }
        // A flat or inverted box is dropped rather than kept with zero or negative size.
        return if (xmax > xmin && ymax > ymin) NormBox(xmin, ymin, xmax, ymax) else null
    }

    /** One OpenRouter call with one retry on a clear network failure; costs counted. */
    private fun call(client: OpenRouter, model: String, prompt: String, bytes: ByteArray,
                     mime: String, effort: String): Pair<BacsShotRead, Double?> {
        // The prompt and the image travel together in one user message.
        val messages = listOf(OpenRouter.Message("user", prompt, bytes, mime))
        // costed separates "no cost reported" (null) from a real total of zero.
        var cost = 0.0; var costed = false
        fun once(): String {
            val reply = client.chat(model, messages, maxTokens = 24_000, temperature = 0.0,
                effort = effort, cacheable = false)
            // lastUsage is read straight after each chat, so a retry adds its own cost to the
            // first attempt's.
            client.lastUsage?.costUsd?.let { cost += it; costed = true }
            return reply
        }
        // Only IOExceptions that retryable accepts get a second attempt, and a failure on that
        // attempt propagates; a parse failure is never retried.
        val reply = try { once() } catch (e: IOException) {
            if (!retryable(e)) throw e; once()
        }
        return parse(reply) to (if (costed) cost else null)
    }

    /**
     * A timeout is not among these cases, so it is not retried.
     */
    fun retryable(e: Throwable): Boolean = e is ConnectException ||
        e is UnknownHostException || e is NoRouteToHostException ||
        (e is SocketException && e !is SocketTimeoutException)

    /**
     * The timeout case comes first, so it keeps its own message; the other texts have runs of
     * whitespace collapsed and are cut to 120 or 140 characters.
     */
    fun why(e: Throwable): String = when {
        e is SocketTimeoutException -> "the AI took too long to answer. Try again; a closer, sharper screenshot reads faster."
        e is UnknownHostException || e is ConnectException ||
            e is NoRouteToHostException || e is SocketException ->
            "no connection to the server. Check the signal and try again."
        e is IllegalArgumentException && e.message?.startsWith("Model did not return JSON") == true ->
            "the AI's answer could not be read. Try again."
        e.message?.startsWith("OpenRouter HTTP") == true ->
            "the server said: " + e.message!!.removePrefix("OpenRouter ").replace(Regex("\\s+"), " ").take(120)
        else -> (e.message ?: e.javaClass.simpleName).replace(Regex("\\s+"), " ").take(140)
    }

    /** A screenshot: the encoded bytes for the model, ARGB for cropping. */
    class Shot(val bytes: ByteArray, val mime: String, val image: ArgbImage)

    /**
     * Read a screenshot. Grids whose rows are smaller than [SMALL_ROW_PX] are
     * re-read from an enlarged crop, and then the info table is too.
     */
    fun read(client: OpenRouter, shot: Shot, model: String =
        "google/gemini-4-argon", effort: String = "low"): BacsShotRead {
        /**
         * Start time for the millis stored on the result.
         */
        val t0 = System.currentTimeMillis()
        val w = shot.image.width; val h = shot.image.height
        /**
         * The first pass always reads the whole screenshot.
         */
        val (first, firstCost) = call(client, model, prompt(crop = false), shot.bytes, shot.mime, effort)
        var cost = firstCost; var passes = 1
        val strings = ArrayList<BacsStringRead>()
        var info = first.info; var infoBox = first.infoBox; var infoComplete = first.infoComplete
        /**
         * minPitch ends as the smallest positive pitch over all grids, enlarged or not, and stays
         * Int.MAX_VALUE when no grid has one.
         */
        var small = false; var minPitch = Int.MAX_VALUE
        for (s in first.strings) {
            val pitch = pitchPx(s, h)
            if (pitch in 1..<minPitch) minPitch = pitch
            val box = s.box
            // Grids without a box, with unknown pitch or with rows of at least SMALL_ROW_PX are
            // kept as first read.
            if (box == null || pitch <= 0 || pitch >= SMALL_ROW_PX) { strings += s; continue }
            small = true
            val px = box.toPx(w, h)
            // The margin is a fifth of the grid width but at least 12 px across, and three rows up
            // and down; a 500 px grid with 15 px rows grows by 100 px and 45 px.
            val cropPx = px
                .expand(dx = maxOf(px.width / 5, 12), dy = pitch * 3)
                .clampTo(w, h)
            // Pitch 15 gives ceil(40/15) = 3, pitch 21 gives 2, pitch 6 gives 7 clamped to 5.
            val k = ceil(TARGET_ROW_PX / pitch.toDouble()).coerceIn(2.0, 5.0)
            val png = BacsImage.png(BacsImage.scale(BacsImage.crop(shot.image, cropPx), k))
            val (rsp, c) = call(client, model, prompt(crop = true), png, "image/png", effort)
            passes++; cost = sum(cost, c)
            // The crop's grid is matched by normalised label, else taken when it is the only one;
            // if neither works, the first-pass grid is kept.
            val hit = rsp.strings.firstOrNull { label(it.label) == label(s.label) }
                ?: rsp.strings.singleOrNull()
            strings += if (hit != null) {
                // Keep the first pass's label; take the bar colour from it only when the crop has none.
                fromCrop(hit, cropPx, w, h).copy(
                label = s.label, enlarged = true,
                barColor = hit.barColor.ifBlank { s.barColor })
            } else s
        }
        // With small rows, the info table is re-read from its own enlarged crop.
        val ib = infoBox
        /**
         * The info table is re-read only after at least one enlarged grid, and only when the first
         * pass placed it.
         */
        if (small && ib != null) {
            val cropPx = ib.toPx(w, h).expand(dx = 12, dy = 12).clampTo(w, h)
            // A smallest pitch of 12 gives ceil(40/12) = 4; without any pitch the factor is 3.
            val k = if (minPitch in 1..<Int.MAX_VALUE) ceil(TARGET_ROW_PX / minPitch.toDouble()).coerceIn(2.0, 4.0) else 3.0
            val png = BacsImage.png(BacsImage.scale(BacsImage.crop(shot.image, cropPx), k))
            val (rsp, c) = call(client, model, prompt(crop = true), png, "image/png", effort)
            passes++; cost = sum(cost, c)
            // The crop's answer replaces the first pass only when it yields fields; its box is
            // mapped back to the whole shot, else the old box stays.
            if (rsp.info.isNotEmpty()) {
                info = rsp.info; infoComplete = rsp.infoComplete
                infoBox = rsp.infoBox?.let { mapBox(it, cropPx, w, h) } ?: infoBox
            }
        }
        val elapsed = System.currentTimeMillis() - t0
        /**
         * Page, lines, overlays and notes stay as the first pass read them; a row pitch of 0 means
         * none was measured.
         */
        return first.copy(
            strings = strings, info = info, infoBox = infoBox, infoComplete = infoComplete,
            rowPitchPx = if (minPitch == Int.MAX_VALUE) 0 else minPitch,
            passes = passes, millis = elapsed, costUsd = cost)
    }

    /**
     * Null only when both costs are unknown; 0.01 and null give 0.01.
     */
    private fun sum(a: Double?, b: Double?): Double? =
        if (a == null && b == null) null else (a ?: 0.0) + (b ?: 0.0)

    /**
     * "String 1" and "STRING-1" both become "string1", so spelling and case differences still
     * match.
     */
    fun label(s: String) = s.lowercase().filter(Char::isLetterOrDigit)

    /** Row pitch in pixels: median height of the rows, else grid height / (rows + 4). */
    fun pitchPx(s: BacsStringRead, h: Int): Int {
        // Row heights in pixels: y0 0.354 and y1 0.38 on a 1000 px tall shot give 26.
        val gaps = s.rows.mapNotNull { r ->
            val top = r.y0; val bottom = r.y1
            if (top != null && bottom != null && bottom > top) (bottom - top) * h else null
        }.sorted()
        // With three or more heights, the middle one (the upper middle for an even count) is used.
        if (gaps.size >= 3) return gaps[gaps.size / 2].toDouble().toInt()
        val b = s.box
        // A box from 0.3 to 0.6 on a 1000 px shot with 11 rows gives 300 / 15 = 20; without a box
        // or rows the result is 0, which read skips.
        return if (b != null && s.rows.isNotEmpty()) ((b.y1 - b.y0) * h / (s.rows.size + 4)).toInt() else 0
    }

    /** Maps a y position normalised to the crop back to one normalised to the whole shot. */
    private fun fromCropY(crop: PxRect, ih: Int, v: Double?) = v?.let { (crop.top + it * crop.height) / ih }

    /**
     * Only y positions are mapped, as rows carry no x; the grid box is mapped on both axes.
     */
    private fun fromCrop(s: BacsStringRead, crop: PxRect, iw: Int, ih: Int): BacsStringRead =
        s.copy(
            rows = s.rows.map { it.copy(y0 = fromCropY(crop, ih, it.y0), y1 = fromCropY(crop, ih, it.y1)) },
            box = s.box?.let { mapBox(it, crop, iw, ih) })

    /**
     * A crop at left 100 and 400 px wide with x0 0.5 on a 1000 px wide shot gives (100 + 200) /
     * 1000 = 0.3.
     */
    private fun mapBox(b: NormBox, crop: PxRect, iw: Int, ih: Int) = NormBox(
        (crop.left + b.x0 * crop.width) / iw,
        (crop.top + b.y0 * crop.height) / ih,
        (crop.left + b.x1 * crop.width) / iw,
        (crop.top + b.y1 * crop.height) / ih)
}
