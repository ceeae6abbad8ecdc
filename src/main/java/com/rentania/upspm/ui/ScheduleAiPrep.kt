/*
 * After waiting delayMs, takes the current visit and, when AI is on, the device is online and no
 * report is being worked on, queues a "readings" job for each display or unsorted photo that has
 * not been read yet. If any readings jobs exist for the visit, it lets the running AI pass finish,
 * runs the queue again, merges the reloaded results into the live visit and applies the reading
 * suggestions. It then drafts service notes only when no error-free readings remain queued, tests
 * are entered and the notes may be overwritten. Messages appear only if that visit is still open.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.VisitFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class ScheduleAiPrep(private val delayMs: Long, private val viewModel: AppViewModel) {
    suspend operator fun invoke() {
        delay(delayMs)
        // The visit is captured after the delay, and later steps use its id, so they act on this
        // visit even if another one is opened meanwhile.
        val cur = viewModel._current.value ?: return
        val id = cur.id
        if (viewModel._report.value is ReportState.Working) return
        if (!viewModel.settings.aiEnabled || !viewModel.isOnline()) return
        if (!viewModel.settings.aiReady) {
            // If no AI key can be fetched, nothing is queued.
            if (!viewModel.fetchAiKeyFromServer()) return
        }
        // Display/unsorted photos not yet read, without a readings suggestion, whose file is on disk.
        val toRead = cur.photos.filter { p ->
            (p.kind == PhotoKind.DISPLAY || p.kind == PhotoKind.UNSORTED) &&
                p.aiReadAt.isBlank() &&
                cur.suggestions.none { it.kind == "readings" && it.source == p.id } &&
                FileStore.photoFile(viewModel.repo.visitDir(cur.id), p.file)?.isFile == true
        }
        toRead.forEach { viewModel.aiQueue.enqueue("readings", cur.id, it.id) }
        viewModel.saveAndWaitFor(id)
        // The whole queue is checked, so readings queued earlier for this visit also start a pass,
        // even when toRead is empty.
        if (viewModel.aiQueue.list().any { it.kind == "readings" && it.visitId == cur.id }) {
            // A pass already running took its list before this read was queued: it ends first.
            viewModel.aiJob?.join()
            viewModel.processAiQueue()
            viewModel.aiJob?.join()
            val fresh = withContext(Dispatchers.IO) { viewModel.repo.loadVisit(cur.id) }
            // Only each photo's kind and aiReadAt, plus the suggestions list, come from the
            // reloaded copy, so other live edits are kept; photos missing from it stay as they
            // are.
            viewModel.applyToVisit(id) { live ->
                live.copy(photos = live.photos.map { p ->
                    fresh.photos.firstOrNull { it.id == p.id }
                        ?.let { fp -> p.copy(kind = fp.kind, aiReadAt = fp.aiReadAt) } ?: p
                }, suggestions = fresh.suggestions)
            }
            val applied = viewModel.applyReadingSuggestions(id)
            if (applied > 0 && viewModel.isOpen(id)) {
                viewModel._message.value = "AI read the photos: $applied value(s) filled in."
            }
        }
        val after = viewModel.visitById(id) ?: return
        val prev = viewModel.previousOf(id)
        // Entries with a recorded error are ignored, so a failed read does not hold back drafting.
        val readingsStillQueued = viewModel.aiQueue.list().any {
            it.kind == "readings" && it.visitId == after.id && it.lastError.isBlank()
        }
        // String tests count only once they are no longer carried over from the previous visit; a
        // battery test counts by itself.
        val testsEntered = (after.stringTests.isNotEmpty() &&
            !VisitFactory.stillCarriedOver(after, prev).strings) || after.batteryTest.isPresent
        // Notes may be drafted when automatic, empty, or unchanged from the previous visit.
        val notesSafe = after.notesAuto ||
            after.serviceNotes.inspection.isBlank() ||
            (prev != null && after.serviceNotes == prev.serviceNotes)
        if (!readingsStillQueued && testsEntered && notesSafe &&
            viewModel._report.value !is ReportState.Working
        ) {
            viewModel.writeNotes(after.id) { }
            if (viewModel.isOpen(id)) {
                viewModel._message.value = "Service notes drafted in the background; Generate when ready."
            }
        }
    }
}
