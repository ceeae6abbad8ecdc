package com.rentania.upspm.data

import android.content.Context
import com.rentania.upspm.core.ai.DisplayReader
import com.rentania.upspm.core.ai.NotesPolisher
import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Suggestion
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.Brand
import com.rentania.upspm.util.Images
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Queue of AI jobs, persisted to ai-queue.json in the app's files directory. Kinds:
 * "notes" (draft the service notes) and "readings" (read one photo). Results land as
 * [Suggestion]s on the visit.
 */
class AiQueue(
    private val context: Context,
    private val repo: VisitRepository,
    private val settings: AppSettings,
    /** In-memory copy of the visit being worked on, preferred over the copy on disk.
     *  Null = always read disk. */
    private val live: ((String) -> Visit?)? = null,
    /** Where finished work is delivered, as a change to apply to the visit.
     *  Null = load, change and save through the repository. */
    private val sink: ((String, (Visit) -> Visit) -> Unit)? = null,
    /** Fired after every finished job, successful or failed. */
    private val onJobDone: (() -> Unit)? = null,
) {
    private val file = File(context.filesDir, "ai-queue.json")
    /**
     * ignoreUnknownKeys lets the file hold keys that AiJob doesn't declare.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    private val lock = Any()

    /**
     * An unreadable or malformed file reads as empty, and the next save then overwrites it. The
     * lock is reentrant, so callers already holding it can call this.
     */
    fun list(): List<AiJob> = synchronized(lock) {
        if (!file.exists()) emptyList()
        else runCatching { json.decodeFromString(ListSerializer(AiJob.serializer()), file.readText()) }
            .getOrDefault(emptyList())
    }

    private fun save(jobs: List<AiJob>) = synchronized(lock) {
        file.writeText(json.encodeToString(ListSerializer(AiJob.serializer()), jobs))
    }

    /** Adds a job; duplicates (same kind+visit+photo) replace the earlier one. */
    fun enqueue(kind: String, visitId: String, photoId: String = ""): AiJob = synchronized(lock) {
        // The read, change and write happen under one lock, so parallel reads finishing together
        // don't overwrite each other's queue changes.
        val jobs = list().toMutableList()
        jobs.removeAll { it.kind == kind && it.visitId == visitId && it.photoId == photoId }
        val job = AiJob(
            id = "j" + UUID.randomUUID().toString().take(8),
            kind = kind, visitId = visitId, photoId = photoId,
            createdAt = LocalDateTime.now().withNano(0).toString(),
        )
        jobs += job
        save(jobs)
        job
    }

    fun remove(id: String) = synchronized(lock) {
        save(list().filterNot { it.id == id })
    }

    private fun removeMatching(job: AiJob) = synchronized(lock) {
        save(list().filterNot {
            it.kind == job.kind && it.visitId == job.visitId && it.photoId == job.photoId
        })
    }

    private fun markFailed(job: AiJob, error: String) = synchronized(lock) {
        val jobs = list().toMutableList()
        // Matches by id, so a job already removed or replaced leaves nothing to update.
        val i = jobs.indexOfFirst { it.id == job.id }
        if (i >= 0) {
            jobs[i] = jobs[i].copy(attempts = jobs[i].attempts + 1, lastError = error)
            save(jobs)
        }
    }

    /** Processes queued jobs into the visit as Suggestions. Returns (ok, failed). */
    fun processAll(kind: String? = null): Pair<Int, Int> {
        // No client means no job is touched and onJobDone is not fired.
        val client = settings.aiClient() ?: return 0 to 0 // no client: jobs stay queued
        // Jobs that have failed MAX_ATTEMPTS times stay in the file but are skipped. Only
        // remove(), or enqueuing the same kind, visit and photo again, clears them.
        val jobs = list().filter { (kind == null || it.kind == kind) && it.attempts < MAX_ATTEMPTS }
        var ok = 0
        var failed = 0
        // Readings jobs are independent of each other, so a batch runs over a few threads;
        // the other jobs run one at a time afterwards.
        val reads = jobs.filter { it.kind == "readings" }
        if (reads.isNotEmpty()) {
            // One thread per job, capped at PARALLEL_READS: 2 reads use 2 threads, 7 reads use 3.
            // The non-empty check above keeps the count from being 0, which the pool rejects.
            val pool = Executors.newFixedThreadPool(PARALLEL_READS.coerceAtMost(reads.size))
            try {
                // invokeAll blocks until every read has finished. attempt catches every Exception,
                // so get() only throws for an Error.
                pool.invokeAll(reads.map { job -> Callable { attempt(client, job) } })
                    .forEach { if (it.get()) ok++ else failed++ }
            } finally {
                pool.shutdown()
            }
        }
        jobs.filter { it.kind != "readings" }.forEach { job ->
            if (attempt(client, job)) ok++ else failed++
        }
        return ok to failed
    }

    /** Runs one job: writes the suggestion, drops the job on success, records the error
     *  on failure. Returns whether it succeeded. */
    private fun attempt(client: OpenRouter, job: AiJob): Boolean = try {
        val change = run(client, job)
        // Removes by kind, visit and photo, not by id, so a copy of this job enqueued while it ran
        // is dropped as well. This happens after delivery, so if deliver throws, the job stays
        // queued and markFailed records the error for a retry.
        deliver(job.visitId, change)
        removeMatching(job)
        true
    } catch (e: Exception) {
        markFailed(job, e.message ?: e.toString())
        false
    } finally {
        // Runs after success and after failure alike.
        onJobDone?.invoke()
    }

    /** The visit as the app currently holds it, else as saved on disk. */
    private fun current(visitId: String): Visit = live?.invoke(visitId) ?: repo.loadVisit(visitId)

    /** Applies the change through the sink when given one, else loads, changes and saves
     *  the visit through the repository. */
    private fun deliver(visitId: String, change: (Visit) -> Visit) {
        val s = sink
        // Without a sink, the visit is reloaded from disk here rather than taken from the live
        // copy.
        if (s != null) s(visitId, change)
        else synchronized(lock) { repo.saveVisit(change(repo.loadVisit(visitId))) }
    }

    /** Computes the job's result against the freshest visit and returns a PURE change to
     *  apply to whatever the visit is by then — [deliver] applies it. */
    private fun run(client: OpenRouter, job: AiJob): (Visit) -> Visit {
        val visit = current(job.visitId)
        // Second precision. The suggestion and the photo's editedAt share this one timestamp.
        val now = LocalDateTime.now().withNano(0).toString()
        val suggestion = when (job.kind) {
            "notes" -> {
                val previous = repo.previousVisit(visit.unitId, visit.id)
                val history = repo.visitsOfUnit(visit.unitId)
                // A forecast that throws is treated as no forecast, and the notes are still
                // drafted.
                val forecast = runCatching {
                    BatteryForecast.forVisit(
                        visit, history,
                        profile = settings.profile,
                    )
                }.getOrNull()
                // The visit this one was carried over from, if it is among the unit's visits.
                val carriedFrom = history.firstOrNull {
                    // The blank check stops an empty carried-over id from matching a visit with an
                    // empty id, and the self check stops the visit matching itself.
                    it.id == visit.carriedOverFromVisitId && it.id.isNotBlank() && it.id != visit.id
                }
                val draft = Narrative.draft(
                    visit, previous, profile = settings.profile, outlook = forecast,
                    carriedFrom = carriedFrom,
                ).copy(
                    // Keep the outlook the technician already wrote.
                    outlook = visit.serviceNotes.outlook,
                )
                val polished = NotesPolisher.polish(
                    client, visit, draft, previous?.serviceNotes, settings.textModel,
                    companyName = if (settings.demoMode) Brand.demoCompanyName
                    else settings.company.name,
                    previous = previous,
                )
                Suggestion(
                    id = "s" + job.id,
                    kind = "notes",
                    source = if (polished.usedModel) "ai" else "data",
                    values = mapOf(
                        "inspection" to polished.notes.inspection,
                        "measurements" to polished.notes.measurements,
                        "batteries" to polished.notes.batteries,
                        "checklist" to polished.notes.checklist,
                        "outlook" to polished.notes.outlook,
                        "events" to polished.notes.events,
                        "recommendations" to polished.recommendations,
                        "actionRequired" to polished.actionRequired,
                        // The instructions that were sent, plus the model's note on how it applied them.
                        "instructionsSent" to visit.aiInstructions.trim(),
                        "instructionsApplied" to polished.instructionsNote,
                        "problem" to polished.notes.problem,
                        "diagnosis" to polished.notes.diagnosis,
                        "work" to polished.notes.work,
                        "departure" to polished.notes.departure,
                        "chartSplit" to polished.chartSplit,
                        "chartAsk" to polished.chartAsk,
                        "chartQuestion" to polished.chartQuestion,
                    ),
                    notes = polished.rejectedReason.orEmpty(),
                    createdAt = now,
                )
            }

            "readings" -> {
                val photo = visit.photos.find { it.id == job.photoId }
                    ?: error("photo ${job.photoId} no longer on the visit")
                val file = FileStore.photoFile(repo.visitDir(visit.id), photo.file)
                    ?: error("photo file name not valid")
                // A missing or empty file fails the job, so it is retried on later runs until
                // MAX_ATTEMPTS is reached.
                if (!file.isFile || file.length() == 0L) error("the photo file is not on this tablet yet")
                // Resize for upload only; fall back to a smaller image if the provider
                // refuses the first one.
                val (jpeg, _) = Images.forReport(file, 1600, 85) ?: error("could not read photo")
                val context = listOf(visit.aiInstructions.trim(),
                    photo.caption.trim().takeIf { it.isNotBlank() }?.let { "Caption the technician gave this photo: $it" } ?: "")
                    .filter { it.isNotBlank() }.joinToString("\n")
                val expectTotal = LegacyTables.thirdIsTotal(visit)
                val singlePhase = visit.unit.phases == 1
                val read = try {
                    DisplayReader.read(client, visit.unit.parameterLayout, jpeg,
                        settings.visionModel, context, thirdIsTotal = expectTotal,
                        singlePhase = singlePhase)
                } catch (e: IOException) {
                    if (OpenRouter.providerRefused(e)) {
                        // The retry uses a smaller, lower-quality image and only applies to a
                        // provider refusal. If that image can't be produced, the original error is
                        // rethrown.
                        val (small, _) = Images.forReport(file, 1024, 80) ?: throw e
                        DisplayReader.read(client, visit.unit.parameterLayout, small,
                            settings.visionModel, context, thirdIsTotal = expectTotal,
                            singlePhase = singlePhase)
                    } else throw e
                }
                if (photo.kind == PhotoKind.UNSORTED) {
                    // Sort the photo by what the model said it shows.
                    val named = when (read.kind) {
                        "battery cabinet" -> PhotoKind.BATTERY_CABINET
                        "ups" -> PhotoKind.UPS_UNIT
                        "nameplate" -> PhotoKind.NAMEPLATE
                        "display" -> PhotoKind.DISPLAY
                        "battery_cabinet" -> PhotoKind.BATTERY_CABINET
                        "batteries" -> PhotoKind.BATTERY_CABINET
                        "ups_unit" -> PhotoKind.UPS_UNIT
                        "whole_ups" -> PhotoKind.UPS_UNIT
                        "ups unit" -> PhotoKind.UPS_UNIT
                        "issue" -> PhotoKind.ISSUE
                        "infrared" -> PhotoKind.INFRARED
                        "thermal" -> PhotoKind.INFRARED
                        else -> PhotoKind.OTHER
                    }
                    // A photo with readings on it is a display.
                    val promoted = if (!read.isEmpty) PhotoKind.DISPLAY else named
                    // An unsorted photo with nothing readable is only reclassified. This counts as
                    // a success, adds no suggestion and leaves any earlier suggestion for the
                    // photo in place. Sorted photos with an empty read fail below instead.
                    if (read.isEmpty) return@run { v ->
                        v.copy(photos = v.photos.map {
                            if (it.id == photo.id) it.copy(kind = promoted, editedAt = now) else it
                        })
                    }
                }
                if (read.isEmpty) {
                    error("no readings found in photo" +
                        if (read.notes.isNotBlank()) ": ${read.notes}" else "")
                }
                // Group the read jar results into one StringTest per string,
                // sorted by string letter and jar number.
                val strings = read.jars
                    .groupBy { it.string.uppercase() }
                    .toSortedMap()
                    .map { (letter, jars) ->
                        StringTest(
                            letter,
                            0,
                            now,
                            0.0,
                            jars.sortedBy { it.jar }.map {
                                // A missing impedance or voltage is stored as 0.0.
                                JarResult(it.jar, it.impedanceMilliOhm ?: 0.0, it.voltage ?: 0.0)
                            },
                        )
                    }
                Suggestion(
                    id = "s" + job.id,
                    kind = "readings",
                    source = job.photoId,
                    values = buildMap {
                        // If two readings share an id, the later one wins. The same applies to
                        // confidence and labels.
                        read.readings.forEach { put(it.id, it.value) }
                    },
                    confidence = buildMap {
                        read.readings.forEach { put(it.id, it.confidence) }
                    },
                    // The label the model gave each reading, where it gave one.
                    labels = buildMap {
                        read.readings.filter { it.label.isNotBlank() }
                            .forEach { put(it.id, it.label) }
                    },
                    // The model's notes, plus any event log lines it read.
                    notes = listOfNotNull(
                        read.notes,
                        read.events.takeIf { it.isNotEmpty() }
                            ?.let { "Event log lines:\n" + it.joinToString("\n") },
                    ).filter { it.isNotBlank() }.joinToString("\n"),
                    batteryTest = read.batteryTest?.copy(updatedAt = now),
                    strings = strings,
                    createdAt = now,
                )
            }

            else -> error("unknown job kind ${job.kind}")
        }
        // Pure change: drop the job's previous suggestion, append this one, and — for a
        // readings job — promote the photo out of UNSORTED to DISPLAY, all applied to the
        // visit as it is by then, not the snapshot read above.
        val photoId = job.photoId
        return { v ->
            val fresh = v.suggestions.filterNot {
                // Replaces an earlier suggestion with the same kind and source. Notes suggestions
                // use "ai" or "data" as source, so one from each can sit side by side. Readings
                // are keyed by photo id.
                it.kind == suggestion.kind && it.source == suggestion.source
            }
            val photos = if (job.kind == "readings") {
                v.photos.map {
                    // Only UNSORTED becomes DISPLAY. A kind the technician already set is kept.
                    if (it.id == photoId) it.copy(
                        kind = if (it.kind == PhotoKind.UNSORTED) PhotoKind.DISPLAY else it.kind,
                        editedAt = now,
                    ) else it
                }
            } else v.photos
            // The new suggestion goes last.
            v.copy(photos = photos, suggestions = fresh + suggestion)
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 5

        /** Readings jobs run at most this many at once. */
        const val PARALLEL_READS = 3
    }
}
