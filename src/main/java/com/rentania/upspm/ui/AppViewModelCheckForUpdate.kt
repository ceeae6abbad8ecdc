/*
 * Fetches the version file from the update bases on the IO dispatcher and parses it into
 * UpdateInfo. It then records the answering base, the file name and the server version code, and
 * sets the update flags, messages and banner. A quiet check only holds back the unreachable and
 * up-to-date messages; the availability state and the banner are still refreshed.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.time.Stamps
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun AppViewModel.runUpdateCheck(quiet: Boolean) {
    // Ask each update base for the version file; the first answer wins.
    val found = withContext(Dispatchers.IO) {
        UpdateSource.firstAnswer(updateBases, Brand.versionFile) { url ->
            val conn = URL(url).openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds, so a base gets eight seconds to connect and eight
            // to send data before the call fails.
            conn.connectTimeout = 8_000; conn.readTimeout = 8_000
            val json = try {
                Json.parseToJsonElement(conn.inputStream.bufferedReader().use { it.readText() }).jsonObject
            } finally {
                conn.disconnect()
            }
            // A missing key reads as an empty string, so absent numbers fall back to zero below.
            fun s(k: String) = json[k]?.jsonPrimitive?.content ?: ""
            AppViewModel.UpdateInfo(
                versionName = s("versionName"),
                versionCode = s("versionCode").toIntOrNull() ?: 0,
                builtAt = s("builtAt"),
                sizeMb = ((s("size").toLongOrNull() ?: 0L) / (1024 * 1024)).toInt(),
                file = s("file"),
            )
        }
    }
    if (found != null) _updateBase.value = found.first
    val info = found?.second
    val mine = 1150
    // A blank file name leaves the known one in place.
    info?.file?.takeIf { it.isNotBlank() }?.let { _updateFile.value = it }
    // Recorded even on a quiet check.
    if (info != null) settings.lastServerVersionCode = info.versionCode
    if (info == null) {
        if (!quiet) _update.value = "Could not reach the download server."
    } else if (info.versionCode > mine) {
        _updateAvailable.value = true
        updateCode = info.versionCode
        _updateVersion.value = "Version ${info.versionName} (${info.sizeMb} MB)"
        _update.value = "Version ${info.versionName} is on the server " +
            "(${info.sizeMb} MB, published ${Stamps.fromServer(info.builtAt)}). " +
            "This phone has version 262."
    } else {
        _updateAvailable.value = false
        updateCode = 0
        if (!quiet) _update.value = "Version 262 is the current version."
    }
    refreshUpdateBanner()
}
