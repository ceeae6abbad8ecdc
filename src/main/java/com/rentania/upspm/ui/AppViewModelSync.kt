package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.CompanyProfile
import com.rentania.upspm.data.ServerClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pulls the server's changes, pushes pending visits and queued hours up, then syncs photos. */
internal suspend fun AppViewModel.syncWithServer(manual: Boolean, extras: Boolean, client: ServerClient) {
    try {
        if (manual) _sync.value = "Syncing with the server..."

        // The AI key and the profile/company/extra data are fetched only on an extras pass.
        if (extras) {
            // Stamped before the fetches, so a pass whose fetches fail still updates it.
            lastExtrasAt = clock.millis()
            fetchAiKeyFromServer()
            // Each extras fetch is wrapped in runCatching, so a failed or blank reply keeps the
            // stored JSON and never aborts the sync. fetchAiKeyFromServer is not wrapped, so it
            // can.
            runCatching { withContext(Dispatchers.IO) { fetchProfileJson(client) } }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let { settings.profileJson = it }
            runCatching { withContext(Dispatchers.IO) { fetchCompanyJson(client) } }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let {
                settings.companyJson = it
                CompanyProfile.apply(it)
            }
            runCatching { withContext(Dispatchers.IO) { fetchSupplement(client, this@syncWithServer) } }
            runCatching { withContext(Dispatchers.IO) { fetchExtra(client, this@syncWithServer) } }
        }

        // pulled collects the ids of the items pulled in this pass; newWork counts
        // the work orders that are new to this device.
        val pulled = ConcurrentHashMap.newKeySet<String>()
        val newWork = Ref.IntRef()
        // Run the pull off the main thread. Result: [0] units updated, [1] new visits,
        // [2] open work orders, [3] old items cleared, [4] > 0 when the lists need a refresh.
        val result = withContext(Dispatchers.IO) {
            pullChanges(client, pulled, newWork)
        }
        // Push this device's pending visits up after the pull, in the same pass.
        val sentVisits = uploadPending()
        // Send buffered technician hours up.
        sendQueuedHours()
        // Only the ids pulled in this pass are handed to the photo sync.
        requestPhotoSync(pulled, 0L)

        // Read before the finally block clears syncAsked, so a requested pass reports back like a
        // manual one.
        val userTriggered = manual || syncAsked
        _sync.value = "Synced: " +
            "${result[1]} new visit(s)," +
            " ${result[0]} unit(s) updated," +
            " ${result[2]} open work order(s)" +
            (if (result[3] > 0) ", ${result[3]} old item(s) cleared" else "") +
            (if (sentVisits > 0) ", $sentVisits visit(s) sent to the server" else "")
        // Resetting only on success means the failure notice fires once per streak: at exactly the
        // third automatic failure, not the fourth or later.
        autoFails = 0
        _lastPull.value = clock.millis()
        settings.lastPullMillis = _lastPull.value
        if (userTriggered) _message.value = _sync.value // the button reports back
        else if (newWork.element > 0) _message.value =
            if (newWork.element == 1) "1 new work order" else "${newWork.element} new work orders"
        // An automatic pass refreshes the lists only when something changed.
        if (userTriggered || result[4] > 0 || sentVisits > 0 || listsDirty) refreshLists()
        listsDirty = false   // consumed
        // Each visit's standing with the office, for the home rows.
        refreshSyncStates()

        // Drain the AI queue once per sync cycle.
        processAiQueue()
        // Prefetch previous reports while online.
        prefetchPreviousReports(client)

        if (userTriggered) checkForUpdate(true) else checkForUpdateIfDue()
    } catch (e: Exception) {
        if (manual || syncAsked) {
            _sync.value = "Sync failed: ${e.message}"
            _message.value = _sync.value
        } else {
            // Automatic retries stay silent; the third failure in a row gives one notice.
            autoFails++
            if (autoFails == 3) {
                _sync.value = "Sync failed: ${e.message}"
                _message.value = "Sync with the server failed $autoFails times in a row: ${e.message}"
            }
        }
    } finally {
        // Runs even after an exception, so a failed pass never leaves the running flag set.
        syncRunning.set(false)
        syncAsked = false   // one-shot flag
    }
}
