package com.rentania.upspm.ui

import kotlinx.coroutines.delay

/** Fallback upload trigger: waits [delayMs] and runs the upload only when no signal
 *  has already served it.
 */
internal class SignalBackTask(private val delayMs: Long, private val viewModel: AppViewModel) {
    suspend operator fun invoke() {
        // Waiting first gives a signal the chance to serve the upload before this fallback does.
        delay(delayMs)
        // Claim the slot under the lock, but run the upload outside it.
        synchronized(viewModel.signalLock) {
            // Returning inside synchronized releases the lock; nothing else runs.
            if (viewModel.signalServed) return
            viewModel.signalStarted = true
        }
        viewModel.refreshOfficeLine()
        // Only mark served when the upload ran; a failure counts as -1 and stays retryable.
        val ran = runCatching { viewModel.uploadPending() }.getOrDefault(-1)
        if (ran >= 0) synchronized(viewModel.signalLock) { viewModel.signalServed = true }
    }
}
