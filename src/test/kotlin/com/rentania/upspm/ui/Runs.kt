package com.rentania.upspm.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import officeserver.OfficeServer

/** Runs the main looper until [ok] holds, as the view model's work lands; fails after ten seconds. */
internal fun until(what: String, ok: () -> Boolean) {
    repeat(200) {
        ShadowLooper.idleMainLooper()
        if (ok()) return
        Thread.sleep(50)
    }
    error("still waiting for $what")
}

/** The tablet online, with [server] as its office server (and so its AI). */
internal fun AppViewModel.onlineWith(app: Application, server: OfficeServer) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    settings.serverUrl = server.url
    settings.serverToken = server.token
}
