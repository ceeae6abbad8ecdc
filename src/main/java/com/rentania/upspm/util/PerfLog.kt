/*
 * Keeps one in-memory Store of frame counts per screen and timings per named step, guarded by a
 * single lock, and turns it into a plain-text report. Call load first: it sets the file that save
 * writes to, and save does nothing before that. watch attaches a listener that calls frame on a
 * background thread, keyed by the volatile screen name, while time and record add step timings
 * from any thread. Each update assigns a new Store copy rather than changing the old one, so
 * snapshot gives the report a value that later updates leave unchanged.
 */
package com.rentania.upspm.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import java.io.File
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.math.max

/**
 * Performance log. It records, for each screen, how often a frame took too
 * long to draw, and for each named step its time and whether it ran on the
 * screen thread. The numbers are saved in the app's files and written into a
 * text report.
 */
object PerfLog {

    /**
     * Totals for one screen; the report derives the average as totalMs divided by frames.
     */
    @Serializable
    data class Frames(
        val frames: Long = 0,
        val slow: Long = 0,
        val frozen: Long = 0,
        val worstMs: Double = 0.0,
        val totalMs: Double = 0.0,
    )

    /**
     * Totals for one step name; screenThreadMs adds up only the runs counted in onScreenThread.
     */
    @Serializable
    data class Step(
        val count: Long = 0,
        val totalMs: Double = 0.0,
        val worstMs: Double = 0.0,
        /** How many of these ran on the screen's own thread. */
        val onScreenThread: Long = 0,
        val screenThreadMs: Double = 0.0,
    )

    /**
     * since holds text from now(); frames is keyed by screen name and steps by step name.
     */
    @Serializable
    data class Store(
        val since: String = "",
        val frames: Map<String, Frames> = emptyMap(),
        val steps: Map<String, Step> = emptyMap(),
    )

    /**
     * ignoreUnknownKeys lets a file with extra fields still load, and encodeDefaults writes
     * zero-valued fields as well.
     */
    private val json by lazy { Json { ignoreUnknownKeys = true; encodeDefaults = true } }
    /**
     * Guards store and file.
     */
    private val lock = Any()
    private var store = Store()
    private var file: File? = null
    private var frameThread: HandlerThread? = null

    /** Name of the screen currently showing, used to key the frame counts. */
    @Volatile
    var screen: String = "Starting"

    /** Load any previously saved log; if it has no start time, counting starts now. */
    fun load(ctx: Context) {
        synchronized(lock) {
            file = File(ctx.filesDir, FILE)
            // A missing, unreadable or malformed file gives a fresh Store instead of an exception.
            store = runCatching { json.decodeFromString(Store.serializer(), file!!.readText()) }
                .getOrNull() ?: Store()
            if (store.since.isBlank()) store = store.copy(since = now())
        }
    }

    /** Write the current numbers to the file. */
    fun save() {
        val out: File
        val text: String
        synchronized(lock) {
            // Before load sets file, save returns here without writing.
            out = file ?: return
            text = json.encodeToString(Store.serializer(), store)
        }
        // The text is built under the lock, but the disk write happens outside it, so record and
        // frame are not blocked by it; write failures are dropped.
        runCatching { out.writeText(text) }
    }

    /**
     * Restarts counting from now; the file keeps the old numbers until the next save.
     */
    fun clear() = synchronized(lock) { store = Store(since = now()) }

    fun snapshot(): Store = synchronized(lock) { store }

    /** Time a step and add its result to the log. */
    inline fun <T> time(name: String, block: () -> T): T {
        // The finally block records the time even when block throws, so a step that fails after 12
        // ms still adds 12 ms.
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            // Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5 ms.
            val ms = (System.nanoTime() - start) / 1_000_000.0
            record(name, ms)
        }
    }

    /**
     * The default is evaluated on the calling thread. Example: a 30 ms main-thread call and a 10
     * ms background call give count 2, totalMs 40, onScreenThread 1, screenThreadMs 30.
     */
    fun record(name: String, ms: Double, mainThread: Boolean = Looper.myLooper() == Looper.getMainLooper()) {
        synchronized(lock) {
            val s = store.steps[name] ?: Step()
            store = store.copy(
                steps = store.steps + (name to s.copy(
                    count = s.count + 1,
                    totalMs = s.totalMs + ms,
                    worstMs = max(s.worstMs, ms),
                    onScreenThread = s.onScreenThread + if (mainThread) 1 else 0,
                    screenThreadMs = s.screenThreadMs + if (mainThread) ms else 0.0,
                ))
            )
        }
    }

    /**
     * With a budget of 16.7 ms, a 40 ms frame is slow (over 33.4) but not frozen, and an 800 ms
     * frame is both.
     */
    fun frame(where: String, ms: Double, budgetMs: Double) {
        synchronized(lock) {
            val f = store.frames[where] ?: Frames()
            store = store.copy(
                frames = store.frames + (where to f.copy(
                    frames = f.frames + 1,
                    // Slow: more than twice the frame budget; frozen: over 700 ms.
                    slow = f.slow + if (ms > budgetMs * 2) 1 else 0,
                    frozen = f.frozen + if (ms > 700) 1 else 0,
                    worstMs = max(f.worstMs, ms),
                    totalMs = f.totalMs + ms,
                ))
            )
        }
    }

    /**
     * Count the frames of the activity's window, keyed by the current screen.
     */
    fun watch(activity: Activity) {
        // Frame metrics are delivered on a separate thread.
        if (frameThread == null) {
            // Created once and shared by every watched window.
            frameThread = HandlerThread("perf-frames").also { it.start() }
        }
        val window = activity.window
        // Used when the frame reports no deadline; falls back to 60 if the lookup fails or gives 1
        // or less.
        val hz = runCatching {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.refreshRate
        }.getOrDefault(60f).takeIf { it > 1f } ?: 60f

        val listener = Window.OnFrameMetricsAvailableListener { _, m, _ ->
            // The first frame a window draws is not counted.
            if (m.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1L) return@OnFrameMetricsAvailableListener
            val totalMs = m.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000_000.0
            // From API 31, the frame's own DEADLINE is the budget; before that it is one refresh
            // period, e.g. 11.1 ms at 90 Hz.
            val budgetMs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                m.getMetric(FrameMetrics.DEADLINE) / 1_000_000.0
            } else 1000.0 / hz
            // A budget of 1 ms or less falls back to the refresh period. screen is read when the
            // metrics arrive, so a frame is counted under whatever name is set at that moment.
            frame(screen, totalMs, budgetMs.takeIf { it > 1.0 } ?: 1000.0 / hz)
        }
        // The Handler makes callbacks run on frameThread; a failure to attach is ignored.
        runCatching { window.addOnFrameMetricsAvailableListener(listener, Handler(frameThread!!.looper)) }
    }

    // ----- Device details for the report -----

    fun device(ctx: Context): List<String> {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Bytes to gigabytes, e.g. 4,294,967,296 bytes gives "4.0 GB".
        val gb = { b: Long -> "%.1f GB".format(b / (1024.0 * 1024 * 1024)) }
        val dm = ctx.resources.displayMetrics
        val cfg = ctx.resources.configuration
        return listOf(
            "Device: ${Build.MANUFACTURER} ${Build.MODEL}" +
                if (Build.HARDWARE.isNotBlank()) " (${Build.HARDWARE})" else "",
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "Memory: ${gb(mem.totalMem)} total, ${gb(mem.availMem)} free now" +
                (if (am.isLowRamDevice) ", marked low-RAM" else "") +
                ", app limit ${am.memoryClass} MB",
            "Processor cores: ${Runtime.getRuntime().availableProcessors()}",
            "Screen: ${cfg.screenWidthDp} x ${cfg.screenHeightDp} dp at ${dm.densityDpi} dpi",
        )
    }

    /** The full text of the report. */
    fun report(
        ctx: Context,
        appVersion: String,
        extra: List<String> = emptyList(),
        writtenAt: String = now(),
    ): String {
        // Works from one snapshot so every section reflects the same moment.
        val s = snapshot()
        return buildString {
            appendLine("Performance report, app version $appVersion")
            appendLine("Counting since ${s.since.ifBlank { "this start" }}, written $writtenAt")
            device(ctx).forEach { appendLine(it) }
            extra.forEach { appendLine(it) }
            appendLine()
            appendLine("Frames by screen (slow: more than twice the refresh time; frozen: over 700 ms)")
            // Screens with the most frames come first.
            val byFrames = s.frames.entries.sortedByDescending { it.value.frames }
            if (byFrames.isEmpty()) appendLine("  none counted yet")
            for ((name, f) in byFrames) {
                appendLine(
                    "  $name: ${f.frames} frames, ${pct(f.slow, f.frames)} slow, " +
                        "${f.frozen} frozen, worst ${ms(f.worstMs)}, average " +
                        ms(if (f.frames > 0) f.totalMs / f.frames else 0.0)
                )
            }
            appendLine()
            appendLine("Slowest steps (worst time first; screen thread: runs where it holds up the screen)")
            // Only the 15 steps with the highest worst time are listed.
            val bySteps = s.steps.entries.sortedByDescending { it.value.worstMs }.take(15)
            if (bySteps.isEmpty()) appendLine("  none counted yet")
            for ((name, st) in bySteps) {
                appendLine(
                    "  $name: worst ${ms(st.worstMs)}, average " +
                        ms(st.totalMs / st.count.coerceAtLeast(1)) +
                        ", ${st.count} time${if (st.count == 1L) "" else "s"}" +
                        if (st.onScreenThread > 0)
                            ", ${st.onScreenThread} on the screen thread (${ms(st.screenThreadMs)} in all)"
                        else ""
                )
            }
        }.trimEnd()
    }

    /**
     * pct(3, 200) gives "1.5%"; a denominator of zero or less gives "0%".
     */
    private fun pct(n: Long, of: Long) =
        if (of <= 0) "0%" else "%.1f%%".format(n * 100.0 / of)

    /**
     * ms(250.4) gives "250 ms" and ms(12.34) gives "12.3 ms".
     */
    private fun ms(v: Double): String = if (v >= 100) "%.0f ms".format(v) else "%.1f ms".format(v)

    /**
     * Local time to whole seconds, with the 'T' separator replaced by a space.
     */
    private fun now(): String =
        LocalDateTime.now().withNano(0).toString().replace('T', ' ')

    private const val FILE = "perf.json"
}
