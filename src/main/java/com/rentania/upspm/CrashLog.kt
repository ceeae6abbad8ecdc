package com.rentania.upspm

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

/**
 * Keeps the text of a crash for the next start: [install] writes an uncaught exception to the
 * app's files before the process dies, and [take] hands it over once.
 */
object CrashLog {
    private const val FILE = "last-crash.txt"

    /** Chains a handler in front of the current one; the app still closes as before. */
    fun install(context: Context) {
        val file = File(context.applicationContext.filesDir, FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installed once per process: a recreated activity would otherwise stack handlers.
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(file, previous))
    }

    /** The crash kept from an earlier run, or null; the file is removed so it shows once. */
    fun take(context: Context): String? {
        val file = File(context.applicationContext.filesDir, FILE)
        if (!file.isFile) return null
        val text = runCatching { file.readText() }.getOrNull()
        file.delete()
        return text?.takeIf { it.isNotBlank() }
    }

    private class Handler(
        private val file: File,
        private val next: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching {
                val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
                file.writeText(
                    "${LocalDateTime.now()} on thread ${t.name}\n" +
                        "App ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n\n$trace"
                )
            }
            next?.uncaughtException(t, e)
        }
    }
}
