package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/**
 * The visit's next step, timed.
 * Never lets a failed read block the visit: errors resolve to no hint, not a crash.
 */
internal suspend fun AppViewModel.refreshNextStep(v: Visit): Pair<String, Int?>? =
        runCatching { nextStepTimed(v) }.getOrNull()
