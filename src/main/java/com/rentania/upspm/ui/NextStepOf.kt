package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** The visit's next step, or null when it cannot be worked out. */
private suspend fun nextStepOf(model: AppViewModel, v: Visit): Pair<String, Int>? =
    runCatching { model.nextStepTimed(v) }.getOrNull()
