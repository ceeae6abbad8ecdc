package com.rentania.upspm.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord
import java.io.FileInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import officeserver.OfficeServer
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The app started as the host starts it ([AppRun]), online, with Settings pointed at the stand-in
 * office server on 127.0.0.1. [office] is the office's own side, [client] another tablet.
 * [before] runs ahead of the start with the test's name. Use as `@get:Rule val run = OfficeRig()`.
 */
private fun pages(pdf: String) = Regex("/Type /Page ").findAll(pdf).count()

class OfficeRig(private val before: (Context, String) -> Unit = { _, _ -> }) : TestRule {
    val server = OfficeServer(0, "token").start()
    val office get() = server.office
    val client = ServerClient(server.url, "token")
    private var test = ""
    val app = AppRun { ctx ->
        AppSettings(ctx).apply { serverUrl = server.url; serverToken = server.token }
        online(ctx)
        before(ctx, test)
    }
    val vm get() = app.vm

    override fun apply(base: Statement, d: Description): Statement {
        test = d.methodName
        return app.apply(object : Statement() {
            override fun evaluate() {
                val vm = vm
                // The update check after a sync asks the stand-in, which has no version file.
                vm.updateBases = listOf(server.url + "/app/")
                // Android's PDF renderer does not run here: a PDF's pages are its page objects, drawn blank.
                previewPagesForTests = { (vm.preview.value as? PreviewState.Ready)?.let { BlankPages(pages(it.file)) } }
                try { base.evaluate() } finally { previewPagesForTests = null; server.stop() }
            }
        }, d)
    }

    /** Lets the message on screen time out, so the next one shows. */
    fun messageSeen() = app.compose.mainClock.advanceTimeBy(10_000)

    /** The home screen's Sync, to the end of the pass; returns how it went. */
    fun sync(): String {
        app.until("the home screen") { app.compose.onAllNodesWithContentDescription("Sync").fetchSemanticsNodes().isNotEmpty() }
        app.press("Sync")
        app.until("the sync") { !vm.syncRunning.get() }
        return vm.sync.value
    }

    fun loadUnits(vararg units: UnitRecord) = office.loadUnits(JsonArray(units.map { Json.encodeToJsonElement(UnitRecord.serializer(), it) }))

    fun loadWorkOrders(vararg visits: Visit) = office.loadWorkOrders(JsonArray(visits.map { Json.parseToJsonElement(VisitJson.encode(it)) }))

    private fun pages(f: java.io.File) = pages(f.readText(Charsets.ISO_8859_1))

    /** Android's PDF renderer where it does not run: its page count is the file's page objects. */
    @Implements(PdfRenderer::class)
    class PdfPages {
        private var count = 0
        @Implementation protected fun __constructor__(fd: ParcelFileDescriptor) {
            count = pages(FileInputStream(fd.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1))
        }
        @Implementation protected fun getPageCount() = count
        @Implementation protected fun close() {}
    }

    private class BlankPages(override val pageCount: Int) : PageSource {
        override val aspects = List(pageCount) { 842f / 595f }
        override suspend fun page(index: Int, width: Int): Bitmap? = null
        override suspend fun region(index: Int, src: Rect, w: Int, h: Int): Bitmap? = null
        override fun close() {}
    }

    companion object {
        val acme = Site("Acme Data", "1 Main St")
        val ups1 = UpsUnit("u1", nickname = "UPS-1")
        const val JOB = "06-01-26 Acme Data"
        const val REPORT = "Acme Data - UPS-1 - J-100.docx"

        /** A visit of [unit] at Acme, finished unless [completed] is false. */
        fun visit(id: String, unit: UpsUnit = ups1, startedAt: String = "2026-06-01T08:00:00", completed: Boolean = true) =
            Visit(id, unit.id, jobNumber = "J-100", startedAt = startedAt, site = acme, unit = unit, completed = completed,
                finishedAt = if (completed) startedAt else "")
    }
}
