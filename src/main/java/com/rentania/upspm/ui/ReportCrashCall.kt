/*
 * Posts crash text to the server, prefixed by a fixed version string and device details.
 */
package com.rentania.upspm.ui

import android.os.Build

import com.rentania.upspm.data.ServerClient

/** The `runCatching` body of [AppViewModel.reportCrash]. */
internal suspend fun AppViewModel.reportCrashCall(client: ServerClient, text: String) {
    // The Result is discarded, so a failed post is dropped silently.
    runCatching {
        client.postCrash("version 262 (code 1150), " +
            "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n\n$text")
    }
}
