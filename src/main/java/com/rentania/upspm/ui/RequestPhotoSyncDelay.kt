package com.rentania.upspm.ui

import kotlinx.coroutines.delay

/** The `viewModelScope.launch` body of [AppViewModel.requestPhotoSync]. */
internal suspend fun AppViewModel.requestPhotoSyncDelay(delayMs: Long) {
    // If the coroutine is cancelled during the wait, the passes never run.
    delay(delayMs)
    runPhotoPasses()
}
