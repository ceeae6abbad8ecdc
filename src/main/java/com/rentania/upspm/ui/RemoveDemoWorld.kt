package com.rentania.upspm.ui

import android.app.Application
import com.rentania.upspm.data.DemoWorld

/**
 * Removes the demo world from the device.
 */
internal suspend fun AppViewModel.removeDemoWorld() {
    // Passes the view model's Application as the context the demo world is removed from.
    DemoWorld.remove(getApplication<Application>())
}
