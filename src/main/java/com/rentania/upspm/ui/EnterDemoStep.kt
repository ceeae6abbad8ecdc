package com.rentania.upspm.ui

import com.rentania.upspm.data.DemoWorld

/** Removes any previous demo data first, then installs a fresh demo world for the current
 *  technician. */
internal suspend fun AppViewModel.enterDemoStep() {
    // Removing first stops data from an earlier demo mixing into the new one.
    DemoWorld.remove(getApplication())
    DemoWorld.install(getApplication(), settings.technicianName)
}
