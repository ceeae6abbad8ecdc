package com.rentania.upspm.ui

import com.rentania.upspm.util.PerfLog

/** Persist the timing log. */
suspend fun savePerformance() {
    // Needs no view model; PerfLog saves its own timing data.
    PerfLog.save()
}
