package com.rentania.upspm.ui

import android.app.Application

import com.rentania.upspm.data.DemoWorld

/** Removes the demo world, then installs it again with the stored technician name.
 *
 * @param model the running ViewModel; remove + install run against its application context.
 */
internal class ReinstallDemoWorld(private val model: AppViewModel) {
    /** The outcome of the install; a failed remove is ignored, a failed install is returned as a failure. */
    suspend fun run(): Result<Unit> = runCatching {
        runCatching { DemoWorld.remove(model.getApplication<Application>()) } // a half-installed world is still cleared
        // This still runs when remove throws, because the inner runCatching swallows that; only an
        // install failure reaches the Result.
        DemoWorld.install(model.getApplication<Application>(), model.settings.technicianName)
    }
}
