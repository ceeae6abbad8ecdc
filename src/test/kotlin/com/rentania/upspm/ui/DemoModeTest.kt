package com.rentania.upspm.ui

import android.app.Application
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.data.ServerClient
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Demo mode entered and left through the view model, with an office server set that must hear nothing. */
@RunWith(RobolectricTestRunner::class)
class DemoModeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val office = OfficeServer(0, "token").start()
    private val vm = AppViewModel(app).apply { settings.serverUrl = office.url; settings.serverToken = "token" }

    @After fun stop() = office.stop()

    private fun <T> until(get: () -> T, done: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            get().takeIf(done)?.let { return it }
            Thread.sleep(20)
        }
        error("timed out at ${get()}; ${vm.message.value}")
    }

    @Test
    fun demoModeShowsNorthgateWithTodaysVisitAndLeavingRemovesIt() {
        vm.enterDemo()
        val listed = until({ vm.visits.value }) { l -> l.any { it.id == "demo-visit-today" } }
        assertTrue(listed.all { DemoWorld.isDemoVisit(it) })
        assertTrue(vm.repo.loadVisit("demo-visit-today").photos.all { p ->
            BitmapFactory.decodeFile(File(vm.repo.visitDir("demo-visit-today"), p.file).path) != null
        })

        // Today's work order at Riverbend opens dressed as today's visit; the virtual tester reads its strings.
        vm.startVisit(vm.units.value.first { it.unit.id == "demo-unit-2" }, vm.repo.loadVisit("imp-demo-wo-2"))
        val today = until({ vm.current.value }) { it != null }!!
        assertEquals("demo-visit-unit-2-today", today.id)
        assertEquals(DemoWorld.photosFor().map { it.file }, today.photos.map { it.file })
        assertTrue(today.stringTests.isNotEmpty())
        val read = DemoWorld.testerDataset(today.unit).banks.map { b -> b.readings.map { it.impedanceDisplay } }
        vm.readFromTester()
        until({ vm.current.value!!.stringTests.map { t -> t.jars.map { it.impedanceMilliOhm } } }) { it == read }
        vm.saveAndSend()
        assertEquals(emptyList<Any>(), ServerClient(office.url, "token").sync("", emptyList()).visits)

        vm.leaveDemo()
        until({ vm.visits.value }) { l -> l.none { DemoWorld.isDemoVisit(it) } }
        assertTrue(vm.repo.listSummaries().none { DemoWorld.isDemoVisit(it) })
    }
}
