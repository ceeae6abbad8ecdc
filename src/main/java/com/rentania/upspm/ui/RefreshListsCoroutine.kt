package com.rentania.upspm.ui

import com.rentania.upspm.data.CustomerIndex
import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.data.VisitSummary
import com.rentania.upspm.util.PerfLog

/**
 * Show one batch of visit summaries: a provisional one while the list is still loading, then the
 * full one. Demo mode keeps only demo visits, and removed visits are always hidden. Each call
 * re-checks its run token so a superseded load never writes over a newer one.
 */
private fun showLists(
    r: AppViewModel,
    token: Long,
    isDemo: Boolean,
    dismissed: Set<String>,
    idx: CustomerIndex.Saved,
    baseList: List<VisitSummary>,
    provisional: Boolean,
) {
    if (r.listsRun.get() != token) return
    // Both batches get the same filter, so a removed visit never appears in the provisional list.
    val list = baseList.filter { (!isDemo || DemoWorld.isDemoVisit(it)) && !dismissed.contains(it.id) }
    // Building the home data is timed so its cost shows up in the performance log.
    val started = System.nanoTime()
    val home = try {
        HomeData(
            visits = list,
            listed = if (isDemo) emptyList() else CustomerIndex.rows(idx, baseList),
            partial = provisional,
        )
    } finally {
        // Recorded in finally, so a failed build is still timed.
        PerfLog.record("Home lists", (System.nanoTime() - started) / 1e6)
    }
    // Checked again after the build, since a newer refresh may have started while it ran.
    if (r.listsRun.get() != token) return
    r._visits.value = list
    r._home.value = home
    if (provisional && list.isNotEmpty()) r._loaded.value = true // first real content
}

/**
 * Reload the visit and equipment lists (each overlaid with the demo world). Visits come back in
 * two phases (above); units load once.
 */
internal suspend fun AppViewModel.refreshLists() {
        // Each refresh takes a new token; showLists drops any batch whose token is no longer
        // current.
        val token = listsRun.incrementAndGet()
        val isDemo = demo.value
        val dismissed = refreshListsRemoved()
        val idx = refreshListsSaved()
        // Partial results are shown as they arrive, then the complete list.
        val quick = repo.listSummaries { showLists(this, token, isDemo, dismissed, idx, it, provisional = true) }
        showLists(this, token, isDemo, dismissed, idx, quick, provisional = false)
        _units.value = repo.listUnits().filter { u -> !isDemo || DemoWorld.isDemo(u.unit.id) }
    }
