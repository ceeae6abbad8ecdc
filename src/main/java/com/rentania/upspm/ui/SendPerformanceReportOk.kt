package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** Posts the performance report text through the crash-report call. Returns true when
 *  the post succeeded, false on any failure; the caller decides what to tell the user.
 */
internal class SendPerformanceReportOk(
    private val client: ServerClient,
    private val text: String,
) {
    /**
     * The postCrash result is ignored: returning normally counts as success, any exception as
     * false.
     */
    suspend operator fun invoke(): Boolean =
        runCatching { client.postCrash(text); true }.getOrDefault(false)
}
