package com.rentania.upspm.ui

import android.webkit.JavascriptInterface

/** JavaScript bridge that hands the page's captured entries to [CaptureRecorder]. */
internal class CaptureBridge(private val recorder: CaptureRecorder) {
    /**
     * Without this annotation the method is not callable from the page's JavaScript.
     */
    @JavascriptInterface
    fun log(json: String) {
        recorder.append(json)
    }

    companion object { const val NAME = "UpsPmCapture" }
}
