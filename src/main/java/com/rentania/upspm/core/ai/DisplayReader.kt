/*
 * Builds a prompt from the unit's layout fields, sends it with one photo to a chat model, and
 * turns the JSON reply into readings, event lines, a battery test and per-battery values. `read`
 * drives the sequence: `prompt`, then one `client.chat` call, then `parse`, and a second chat call
 * only when parsing throws `IllegalArgumentException`. For single-phase units, `singlePhaseOnA`
 * runs last. The prompt lists field ids from `ParameterLayouts.fields`, and `parse` checks each
 * reading against those same ids, so both must agree on the layout key.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.BatteryTestRecord
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Reads a photo of a UPS display through an OpenRouter model and maps what it
// shows to the layout's parameter ids, plus event logs and battery logs.
object DisplayReader {

    // Numbered menu item ids of menu-coded layouts.
    private val menuId = Regex("^m\\d{3}$")

    /**
     * Only `parseToJsonElement` is called on this instance, so the reply is walked as a tree of
     * elements and is not decoded into classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // The prompt: the unit's known parameters and the output shape.
    fun prompt(layoutKey: String, thirdIsTotal: Boolean = false, singlePhase: Boolean = false): String {
        // Every digit in a hint is masked, so the model sees a format and not a sample value. For
        // example, a hint of "486V" is shown as "###V".
        val list = ParameterLayouts.fields(layoutKey, thirdIsTotal).joinToString("\n") { f ->
            "- ${f.id}: ${f.label} (${f.group})" + if (f.hint.isNotBlank()) ", format like \"${f.hint.replace(Regex("[0-9]"), "#")}\"" else ""
        }
        // Computed once and used for the menu rule below. `parse` checks the same flag to accept
        // numbered ids that are not in the field list.
        val menuCoded = ParameterLayouts.isMenuCoded(layoutKey)
        // `singlePhase` is checked first, so it overrides `thirdIsTotal`. With both flags set, the
        // single-phase text gets an extra clause that allows `_c` only for a labelled total of L1
        // and L2. With neither flag set, no phase rule is added.
        val totalRule = when {
            singlePhase ->
                "\nThis unit is single-phase. A reading the screen shows once for the whole unit (one current, one kW, one kVA, one power factor, one load percent) goes under the _a id, never under _c. Use _b only when the screen itself shows a second phase (L2) beside the first" +
                    if (thirdIsTotal) ", and _c only for a total the screen labels as the total of L1 and L2." else "."
            thirdIsTotal ->
                "\nThis unit is split-phase (L1 and L2): ids ending _a are phase 1 (N-L1), _b phase 2 (N-L2), and _c the TOTAL of both. Put a total or whole-unit reading (\"Total load\", the unit's \"Output Power\") under the _c id, never under _a. A line-to-line voltage (L1-L2) is the _vll_a id."
            else -> ""
        }
        // The promise here that unlisted numbered items are still wanted depends on `parse`
        // accepting any id that matches `menuId` for menu-coded layouts.
        val menuRule = if (menuCoded)
            "\nThis display lists numbered menu items: each line is a three-digit item number, a label, and a value. Map item 501 to id m501, item 213 to id m213, and so on, and include the label you read in \"label\". Numbered items not in the list below are still wanted."
        else ""
        // The menu rule and phase rule are placed right after the copy-exactly sentence. The reply
        // shapes shown here name the keys that `parse` reads: readings, events, batteryTest, jars,
        // notes and kind.
        return """
You are reading a photo of a UPS (uninterruptible power supply) front-panel display or meter taken by a service technician. The photo may be rotated or at an angle; read it in whatever orientation the text is upright.
Extract every reading you can see and map each to a field id. Copy the value exactly as displayed, keeping units (e.g. "486V", "60.0 Hz", "14kW", "10%", "###  Vdc").$menuRule$totalRule
Many of these are dot-matrix LCDs: the digit zero is drawn with a diagonal slash through it, and at photo resolution that slashed zero looks like an 8. A digit with a clear diagonal inside is 0, not 8. Look at each digit's dot pattern before deciding, and compare with other digits on the same screen.
Some layouts have one set of fields per module or unit (ids ending _m1, _m2, _m3, labels with #1, #2, #3): a parallel system of several UPS modules that share one report. Put readings on the module the photo shows, from the module number on the screen or from the technician's caption; if neither says which module, use the first module's ids and say so in "notes". Do not spread one screen's readings across modules.
Known field ids:
$list

If the screen is an EVENT LOG or alarm history (lines of time, date and an event such as "UA801: I/P VOLT. OUT RNG.", "ASYNCHRONOUS", "ON BATTERY", "BATTERY TEST"), do not force those lines into the field ids. Instead fill "events" with one entry per line ({"when":"04/30/26 21:08","text":"UA801: I/P VOLT. OUT RNG."}, newest first as shown) and add one reading with id "event" whose value is a one-sentence summary for the report, in past tense, naming the kinds of event and the dates they occurred, e.g. "Input and bypass voltage out-of-range events on 04/16/26 and 04/30/26 with an asynchronous transfer on 04/30/26; no battery events." If the log shows only routine entries, say "Normal activity" and list them anyway.
The photo may instead (or also) be a battery log: a battery test summary, an event log of battery tests, or a battery monitor's table of cells. Then fill "batteryTest" with what the screen states: method "load" (transfer to battery under load), "runtime" (timed discharge), "monitor" (battery monitor readings) or "other"; minutes; loadPercent; startVolts and endVolts (the battery bus voltage at the start and end); result "pass" or "fail" if the screen says so; notes = the test date and anything else stated, in one sentence. If the screen lists individual batteries (cell / jar / block number with a resistance, impedance or voltage), fill "jars" with one entry per battery: "string" as labelled on the screen (or "A" if there is one), "jar" number, "impedanceMilliOhm" (convert µΩ or Ω to mΩ), "voltage". Leave batteryTest null and jars empty when the photo is not a battery log.

Reply with JSON only, no prose, in this shape:
{"readings":[{"id":"input_volts","value":"486V","confidence":"high","label":"Input Voltage"}],"events":[],"batteryTest":null,"jars":[],"notes":"anything unreadable or ambiguous"}
or, for an event log: {"readings":[{"id":"event","value":"Input and bypass voltage out-of-range events on 04/16/26 and 04/30/26; no battery events.","confidence":"high","label":"Event log"}],"events":[{"when":"04/30/26 21:08","text":"ASYNCHRONOUS"}],"batteryTest":null,"jars":[],"notes":"page 2 of 5"}
or, for a battery log: {"readings":[],"batteryTest":{"method":"load","minutes":15,"loadPercent":40,"startVolts":545,"endVolts":528,"result":"pass","notes":"Battery test logged 2026-09-08 09:14, passed"},"jars":[{"string":"A","jar":1,"impedanceMilliOhm":2.31,"voltage":13.42}],"notes":""}
Also say what the photo is, in "kind", one of: "display" (a UPS front panel, meter or screen with readings or a log), "nameplate" (the unit's rating label or serial plate), "battery_cabinet" (batteries, a battery cabinet or rack), "ups_unit" (a front view of the whole UPS cabinet or cabinets, not a close-up), "infrared" (a thermal camera image), "issue" (damage, a leak, corrosion, a loose or burnt connection, anything a technician would report), "other" (anything else, such as the room, a breaker panel or a general photo).
Use confidence "high", "medium" or "low". Omit values you cannot read. Never guess a number.
""".trim()
    }

    /**
     * `parse` trims and lowercases `id`, trims `value`, and fills `confidence` with "medium" when
     * the reply omits it.
     */
    data class Reading(val id: String, val value: String, val confidence: String, val label: String = "")

    // One battery read from a battery log photo.
    data class JarRead(val string: String, val jar: Int, val impedanceMilliOhm: Double?, val voltage: Double?)

    /**
     * `raw` holds the reply text exactly as received, before `unfence` is applied. Only the
     * readings are filtered against the layout.
     */
    data class Result(
        val readings: List<Reading>,
        val notes: String,
        val raw: String,
        val batteryTest: BatteryTestRecord? = null,
        val jars: List<JarRead> = emptyList(),
        val events: List<String> = emptyList(),   // "when  text" lines
        val kind: String = "",                    // what the photo shows, e.g. display or nameplate
    ) {
        /**
         * `notes` and `kind` are ignored here. A reply that carries only notes or a photo kind
         * therefore counts as empty.
         */
        val isEmpty: Boolean get() = readings.isEmpty() && batteryTest == null && jars.isEmpty() && events.isEmpty()
    }

    // Parses the model reply. readings.id must be a known field id for the
    // visit's unit; anything else is dropped. Bare "m###" ids are only
    // accepted for menu-coded layouts.
    fun parse(raw: String, layoutKey: String): Result {
        val allowed = ParameterLayouts.fields(layoutKey).map { it.id }.toSet()
        val menuCoded = ParameterLayouts.isMenuCoded(layoutKey)
        val text = OpenRouter.unfence(raw)
        // Both a parse failure and a top-level value that is not an object end up as
        // `IllegalArgumentException`, quoting at most 200 characters of the raw reply. `read`
        // depends on this exception type to decide whether to retry.
        val obj = try { json.parseToJsonElement(text).jsonObject }
        catch (e: Throwable) { throw IllegalArgumentException("Model did not return JSON: ${raw.take(200)}") }
        val readings = obj["readings"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el.jsonObject
            // An entry without an id or a value is skipped. Because of the lowercasing,
            // "Input_Volts" matches the field id "input_volts".
            val id = o["id"]?.jsonPrimitive?.content?.trim()?.lowercase() ?: return@mapNotNull null
            val value = o["value"]?.jsonPrimitive?.content?.trim() ?: return@mapNotNull null
            // For menu-coded layouts, "m501" passes even when it is not a listed field, but "m50"
            // and "m5012" fail the three-digit pattern.
            val ok = id in allowed || (menuCoded && id.matches(menuId))
            if (!ok || value.isBlank()) return@mapNotNull null
            Reading(id, value, o["confidence"]?.jsonPrimitive?.content ?: "medium", o["label"]?.jsonPrimitive?.content?.trim() ?: "")
        } ?: emptyList()
        val notes = obj["notes"]?.jsonPrimitive?.content ?: ""
        val kind = obj["kind"]?.jsonPrimitive?.content?.trim()?.lowercase() ?: ""
        // Anything that is not a digit, dot or minus sign is removed before conversion. For
        // example, "545V" gives 545.0 and "2.31 mΩ" gives 2.31. A missing or non-primitive element
        // gives null.
        fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.content?.trim()
            ?.replace(Regex("[^0-9.\\-]"), "")?.toDoubleOrNull()
        // A JSON null has the content "null", so it is mapped to an empty string here.
        fun JsonElement?.str(): String = (this as? JsonPrimitive)?.content?.trim().orEmpty()
            .let { if (it == "null") "" else it }
        // A `batteryTest` object without a method is dropped completely. A method other than load,
        // runtime or monitor becomes "other", and any result other than pass or fail becomes
        // empty.
        val bt = (obj["batteryTest"] as? JsonObject)?.let { b ->
            val method = b["method"].str().lowercase()
            if (method.isBlank()) null
            else BatteryTestRecord(
                method = if (method in setOf("load", "runtime", "monitor")) method else "other",
                durationMinutes = b["minutes"].num(),
                loadPercent = b["loadPercent"].num(),
                startVolts = b["startVolts"].num(),
                endVolts = b["endVolts"].num(),
                result = b["result"].str().lowercase().let { if (it == "pass" || it == "fail") it else "" },
                notes = b["notes"].str(),
            )
        }
        // A battery needs a jar number plus at least one of impedance or voltage. A jar of "3.7"
        // is truncated to 3, and a missing or blank string label becomes "A".
        val jars = obj["jars"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val n = o["jar"].num()?.toInt() ?: return@mapNotNull null
            val imp = o["impedanceMilliOhm"].num()
            val volts = o["voltage"].num()
            if (imp == null && volts == null) null else JarRead(o["string"].str().ifBlank { "A" }, n, imp, volts)
        } ?: emptyList()
        // Event log entries, one "when  text" line each.
        val events = obj["events"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val text = o["text"].str()
            // An event needs text, and its time is optional. For example, "04/30/26 21:08" and
            // "ASYNCHRONOUS" join as "04/30/26 21:08  ASYNCHRONOUS", while an entry with no time
            // keeps just the text.
            if (text.isBlank()) null else listOf(o["when"].str(), text).filter { it.isNotBlank() }.joinToString("  ")
        } ?: emptyList()
        // This recovery runs only when at least one event line survived and no "event" reading
        // passed the layout filter. It takes the first raw reading whose id is "event", keeps the
        // model's confidence (defaulting to "medium"), and always sets the label to "Event log".
        val outReadings = if (events.isNotEmpty() && readings.none { it.id == "event" }) {
            // The "event" summary is dropped above when it is not a layout
            // field; take it back from the raw readings.
            val summary = obj["readings"]?.jsonArrayOrEmpty()
                ?.filterIsInstance<JsonObject>()
                ?.firstOrNull { it["id"].str().lowercase() == "event" }
                ?.let { o ->
                    Reading("event", o["value"].str(), o["confidence"].str().ifBlank { "medium" }, "Event log")
                }
            // The recovered summary is appended after the layout readings.
            if (summary != null) readings + summary else readings
        } else readings
        return Result(outReadings, notes, raw, bt, jars, events, kind)
    }

    /**
     * A missing key is handled by the `?.` at each call site. A present value that is not an
     * array, such as an object or a string, gives an empty list here instead of throwing.
     */
    private fun JsonElement.jsonArrayOrEmpty(): JsonArray =
        (this as? JsonArray) ?: JsonArray(emptyList())

    // Ids of the third set (_c), with an optional module suffix.
    private val thirdId = Regex("^(.+)_c(_m\\d+)?$")

    // Ids of the second set (_b), with an optional module suffix.
    private val secondId = Regex("_b(_m\\d+)?$")

    // For single-phase units, moves readings filed under _c to the matching
    // _a id when that id is a layout field and not already read.
    fun singlePhaseOnA(result: Result, layoutKey: String): Result {
        // A reading on a _b id means the screen named a second phase.
        // Nothing to do then.
        if (result.readings.any { secondId.containsMatchIn(it.id) }) return result
        // Holds the ids already read, so a moved reading never replaces a reading the model placed
        // on `_a` itself.
        val ids = result.readings.map { it.id }.toSet()
        val allowed = ParameterLayouts.fields(layoutKey).map { it.id }.toSet()
        val moved = result.readings.map { r ->
            val m = thirdId.find(r.id) ?: return@map r
            val target = "${m.groupValues[1]}_a${m.groupValues[2]}"
            // When the `_a` id is not a layout field, or is already read, the reading stays under
            // its `_c` id.
            if (target in allowed && target !in ids) r.copy(id = target) else r
        }
        // Returns the same `Result` instance when no id changed, because list equality compares
        // the readings element by element.
        return if (moved == result.readings) result else result.copy(readings = moved)
    }

    // Reads one photo. If the reply cannot be parsed, asks once more with a
    // larger token budget and medium effort.
    fun read(client: OpenRouter, layoutKey: String, imageJpeg: ByteArray,
             model: String = "google/gemini-4-argon", instructions: String = "", effort: String? = "low",
             thirdIsTotal: Boolean = false, singlePhase: Boolean = false): Result {
        // Technician notes are appended after the prompt, with a heading, only when they are not
        // blank after trimming.
        val extra = instructions.trim().takeIf { it.isNotBlank() }
            ?.let { "\n\nNotes from the technician about this visit or photo (use them to interpret the display; still read only what is visible):\n$it" }
            ?: ""
        // The prompt text and the JPEG bytes travel together in a single user message, and the
        // retry reuses this same list.
        val messages = listOf(OpenRouter.Message("user", prompt(layoutKey, thirdIsTotal, singlePhase) + extra, imageJpeg))
        // The first attempt uses 24000 tokens and the caller's effort, which defaults to "low".
        val raw = client.chat(model, messages, maxTokens = 24000, effort = effort)
        val parsed = try {
            parse(raw, layoutKey)
        } catch (e: IllegalArgumentException) {
            // Only `IllegalArgumentException` triggers this single retry. If the second reply also
            // fails to parse, the exception propagates to the caller.
            parse(client.chat(model, messages, maxTokens = 32000, effort = "medium"), layoutKey)
        }
        // The `_c` to `_a` move runs after parsing, so it sees only readings that already passed
        // the layout filter.
        return if (singlePhase) singlePhaseOnA(parsed, layoutKey) else parsed
    }
}
