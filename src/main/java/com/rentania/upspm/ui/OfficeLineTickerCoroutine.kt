package com.rentania.upspm.ui

import kotlinx.coroutines.delay

/**
 * Keep the office line's time labels current as the clock moves: every 30 seconds `officeNow`
 * is re-stamped while an office line is set.
 */
internal suspend fun AppViewModel.officeLineTicker() {
        while (true) {
            // Waits before stamping, so the first re-stamp comes 30 seconds after start.
            delay(30_000)
            if (_officeLine.value != null) _officeNow.value = clock.millis()
        }
    }
