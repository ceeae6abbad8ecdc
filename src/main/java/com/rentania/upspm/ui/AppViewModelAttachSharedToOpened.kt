package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends until _current holds visitId; returns null after five seconds without a match.
 */
internal suspend fun AppViewModel.openedVisit(visitId: String): Visit? {
    // Bounded: a visit that never reaches _current must not hang the caller.
    return withTimeoutOrNull(5_000) { _current.first { it?.id == visitId } }
}
