package com.rentania.upspm.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import officeserver.OfficeServer

/** The tablet with or without signal. */
internal fun online(ctx: Context, yes: Boolean = true) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { if (yes) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

/** The tablet online, with [server] as its office server (and so its AI). */
internal fun AppViewModel.onlineWith(app: Application, server: OfficeServer) {
    online(app)
    settings.serverUrl = server.url
    settings.serverToken = server.token
}
