package com.rentania.upspm.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import officeserver.OfficeServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The stand-in office server on 127.0.0.1 and the app's view model with Settings pointed at it.
 * [office] is the office's own side; [client] another tablet.
 */
internal class OfficeRig {
    val server = OfficeServer(0, "token").start()
    val office get() = server.office
    val client = ServerClient(server.url, "token")
    val app: Application = ApplicationProvider.getApplicationContext()
    val vm: AppViewModel

    init {
        AppSettings(app).apply { serverUrl = server.url; serverToken = "token" }
        // The tablet has signal.
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        vm = AppViewModel(app)
        // Android's PDF renderer does not run here: the stand-in's PDFs are counted by their page objects.
        vm.pdfPagesForTests = { f -> Regex("/Type /Page ").findAll(f.readText(Charsets.ISO_8859_1)).count() }
    }

    fun stop() = server.stop()

    /** Runs the main thread's queue until [done] holds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The snackbar message [action] leads to. */
    fun messageAfter(action: () -> Unit): String {
        vm.messageShown()
        action()
        var text: String? = null
        until { vm.message.value?.also { text = it } != null }
        return text!!
    }

    /** A Sync button press, to the end of the pass; returns what it said. */
    fun sync(): String = messageAfter { vm.syncFromServer() }.also { until { !vm.syncRunning.get() } }

    /** Opens a stored visit in the editor. */
    fun open(id: String) {
        vm.openVisit(id)
        until { vm.current.value?.id == id }
    }

    fun loadUnits(vararg units: UnitRecord) = office.loadUnits(JsonArray(units.map { Json.encodeToJsonElement(UnitRecord.serializer(), it) }))

    fun loadWorkOrders(vararg visits: Visit) = office.loadWorkOrders(JsonArray(visits.map { Json.parseToJsonElement(VisitJson.encode(it)) }))

    companion object {
        val acme = Site("Acme Data", "1 Main St")
        val ups1 = UpsUnit("u1", nickname = "UPS-1")

        /** A visit of [unit] at Acme, finished unless [completed] is false. */
        fun visit(id: String, unit: UpsUnit = ups1, startedAt: String = "2026-06-01T08:00:00", completed: Boolean = true) =
            Visit(id, unit.id, jobNumber = "J-100", startedAt = startedAt, site = acme, unit = unit, completed = completed,
                finishedAt = if (completed) startedAt else "")
    }
}
