package com.rentania.upspm.data

import com.rentania.upspm.core.ai.ReportReview
import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Reviews an exported visit report with the AI model and writes the review
 * back to the visit. One review runs per visit at a time; a newer export that
 * arrives meanwhile is reviewed right after.
 */
class ReportReviewer(
    private val repo: VisitRepository,
    private val chat: () -> ReportReview.Chat?,
    private val online: () -> Boolean,
    private val enabled: () -> Boolean,
    private val profile: () -> AssessmentProfile,
    /** The open view's copy of a visit, if any, and the way to change it. */
    private val current: (String) -> Visit?,
    private val apply: (String, (Visit) -> Visit) -> Unit,
    private val clock: () -> String = { Stamps.utcNow() },
    private val model: () -> String = { "anthropic/claude-opus-5.5" },
) {
    private val _runs = MutableStateFlow<Map<String, ReviewRun>>(emptyMap())
    val runs: StateFlow<Map<String, ReviewRun>> = _runs

    // Visits with a review running; its lock also guards `queued`.
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    // A report exported while its visit is being reviewed waits here; only
    // the latest file per visit is kept.
    private val queued = HashMap<String, File>()

    // How many times the model was called in this process.
    val calls = AtomicInteger()

    // The only writer of the run map; null clears the visit's entry.
    private fun set(id: String, run: ReviewRun?) = _runs.update {
        if (run == null) it - id else it + (id to run)
    }

    fun reportOlder(id: String) = set(id, ReviewRun.ReportOlder)

    // OFF means AI use is off; BUSY means the report was queued behind a running review.
    enum class Outcome { DONE, UNCHANGED, OFFLINE, FAILED, OFF, BUSY }

    fun review(visitId: String, docx: File): Outcome {
        if (!enabled()) {
            // With AI use off, a review made for a different report is shown as stale.
            set(visitId, if (reviewedEarlier(visitId, docx)) ReviewRun.Stale else null)
            return Outcome.OFF
        }
        synchronized(inFlight) {
            // The caller gets BUSY at once; the call already running reviews the queued file
            // before it returns.
            if (!inFlight.add(visitId)) { queued[visitId] = docx; return Outcome.BUSY }
        }
        var file = docx
        var stored = false
        // Each pass reviews one file, and queued exports are taken one at a time until none is
        // left.
        while (true) {
            val got = try {
                reviewOnce(visitId, file)
            } catch (raised: Throwable) {
                // Release the visit and drop what was queued behind it, then rethrow.
                synchronized(inFlight) { inFlight.remove(visitId); queued.remove(visitId) }
                throw raised
            }
            // Once a review was stored during this call, the call reports DONE.
            if (got == Outcome.DONE) stored = true
            // Checking the queue and releasing the visit happen under one lock, so a report
            // exported in between is either picked up by this loop or starts a review of its own.
            val again = synchronized(inFlight) {
                queued.remove(visitId) ?: run { inFlight.remove(visitId); null }
            } ?: return if (stored) Outcome.DONE else got
            file = again
        }
    }

    // True when the stored review was made for a different report than this
    // file; no review, or any failure, counts as false.
    private fun reviewedEarlier(visitId: String, docx: File): Boolean = runCatching {
        val stored = (current(visitId) ?: repo.loadVisit(visitId)).aiReview
            ?: return@runCatching false
        stored.reportHash != ReportReview.hash(ReportReview.reportText(docx.readBytes()))
    }.getOrDefault(false)

    private fun reviewOnce(visitId: String, docx: File): Outcome {
        // A file of zero length is treated as missing.
        val report = docx.takeIf { it.isFile && it.length() > 0 }
            ?: return failed(visitId, "the report file is not on this phone")
        val bytes = report.readBytes()
        val text = runCatching { ReportReview.reportText(bytes) }
            .getOrElse { return failed(visitId, "could not read the report") }
        val hash = ReportReview.hash(text)

        // The open view's copy is used when there is one, else the stored visit.
        val visit: Visit = current(visitId)
            ?: runCatching { repo.loadVisit(visitId) }.getOrElse {
                return failed(visitId, "the visit is not on this phone")
            }
        // The hash is of the extracted text, so a re-export with the same text is not sent again
        // and any shown state is cleared.
        if (visit.aiReview?.reportHash == hash) { set(visitId, null); return Outcome.UNCHANGED }
        // Being offline is checked only after the hash, so an unchanged report needs no
        // connection.
        if (!online()) { set(visitId, ReviewRun.Offline); return Outcome.OFFLINE }
        val chat = chat() ?: return failed(visitId, "AI is not set up")

        set(visitId, ReviewRun.Reviewing)
        // If there is no previous visit, or it cannot be loaded, the review runs without a
        // comparison.
        val previous = runCatching { repo.previousVisit(visit.unitId, visit.id) }.getOrNull()

        // The previous visit's report, if any, is sent along for comparison.
        val result = try {
            // This counts attempts, including ones that fail or find the phone offline. A timeout
            // is not treated as offline; it becomes a failure with a short message.
            calls.incrementAndGet()
            ReportReview.review(chat, text, ReportReview.dataSummary(visit, profile()), previous?.let(::previousText), clock(), model())
        } catch (offline: UnknownHostException) { set(visitId, ReviewRun.Offline); return Outcome.OFFLINE
        } catch (offline: ConnectException) { set(visitId, ReviewRun.Offline); return Outcome.OFFLINE
        } catch (problem: Exception) { return failed(visitId, shortError(problem)) }

        // Only the aiReview field changes, and it is written through the view's updater.
        apply(visitId) { it.copy(aiReview = result) }
        set(visitId, null)
        return Outcome.DONE
    }

    private fun failed(id: String, message: String): Outcome {
        set(id, ReviewRun.Failed(message)); return Outcome.FAILED
    }

    // A short message for the engineer instead of a stack trace.
    private fun shortError(problem: Exception): String = when (problem) {
        is ReportReview.BadReply -> problem.message ?: "the reply was not readable"
        is SocketTimeoutException -> "no answer in time"
        else -> if ((problem.message ?: "").contains("429")) "the AI limit for this hour is reached"
        else (problem.message ?: problem::class.simpleName ?: "error").take(120)
    }

    // The previous visit's Word report: the file named by VisitJson, else the
    // newest .docx in its folder. Without a readable one, the text is written
    // from the visit's record, leaving out empty entries.
    private fun previousText(prev: Visit): String {
        val dir = repo.visitDir(prev.id)
        val named = File(dir, VisitJson.reportBaseName(prev) + ".docx")
        val file = named.takeIf { it.isFile && it.length() > 0 }
            ?: dir.listFiles { f -> f.isFile && f.name.endsWith(".docx", true) }?.maxByOrNull { it.lastModified() }
        // Extracted text that is blank counts as unreadable, and the record is used instead.
        file?.let { runCatching { ReportReview.reportText(it.readBytes()) }.getOrNull() }?.takeIf { it.isNotBlank() }?.let { return it }
        val n = prev.serviceNotes
        return listOf(
            "Report of ${prev.startedAt.take(10)} (from the record; the Word file is not on this phone)",
            "Inspection: ${n.inspection}", "Measurements and adjustments: ${n.measurements}", "Batteries: ${n.batteries}",
            "Battery outlook: ${n.outlook}", "Checklist: ${n.checklist}", "Event log: ${n.events}",
            "Customer recommendations: ${prev.customerRecommendations}", "Action required: ${prev.actionRequired}",
        ).filterNot { it.endsWith(": ") }.joinToString("\n")
    }
}
