package com.rentania.upspm.ui

import android.os.Handler
import android.os.Looper

import com.rentania.upspm.core.generex.RequestCapture

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import kotlin.text.Charsets

/**
 * Writes captured wire events to a JSONL file off the main thread, and tells the screen when a
 * line lands.
 *
 * Writes go through a single-thread executor, so lines land in order and file IO stays off the
 * main thread.
 */
class CaptureRecorder(private val onLine: () -> Unit) {
    private val writer: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var file: File? = null

    @Volatile
    var on: Boolean = false
        private set

    /** Opens a fresh file under [dir] and turns capture on. Returns the new file. */
    fun start(dir: File): File {
        dir.mkdirs()
        // Locale.US keeps the digits ASCII. The stamp has one-second resolution, so a second start
        // within the same second gets a -2, -3, … suffix below.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        var target = File(dir, "generex-$stamp.jsonl")
        var n = 2
        while (target.exists()) {
            target = File(dir, "generex-$stamp-$n.jsonl")
            n++
        }
        target.createNewFile()
        // The file is set before capture is switched on, so append never pairs on with an earlier
        // file.
        file = target
        on = true
        return target
    }

    fun stop() {
        // Only new lines are refused. Lines already queued are still written.
        on = false
    }

    /** Redacts each line before it is written. */
    fun append(line: String) {
        if (!on) return
        val target = file ?: return
        // Once close has run, lines are dropped here instead of being handed to the executor.
        if (writer.isShutdown) return
        try { writer.execute {
            val ok = runCatching {
                // The file is opened in append mode for each line and closed again, so every line
                // is on disk before the next one is written.
                FileOutputStream(target, true).use { stream ->
                    stream.write(("${RequestCapture.redact(line)}\n").toByteArray(Charsets.UTF_8))
                    stream.flush()
                }
            }.isSuccess
            // Report the line only if its file is still the current one.
            if (ok) main.post { if (target == file) onLine() }
        } } catch (e: RejectedExecutionException) {
            // close ran after the check above, so the line is dropped.
        }
    }

    fun close() {
        on = false
        writer.shutdown()
    }
}
