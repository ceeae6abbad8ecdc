package com.rentania.upspm.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PerformanceCardTest {
    @get:Rule val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())

    @Test
    fun thePerformanceLogShowsTimingsAfterAScreenAndClears() {
        rule.setContent { MaterialTheme { PerformanceCard(vm) } }
        vm.clearPerformance()
        vm.goHome()
        rule.waitUntil(10_000) { "Home lists" in vm.performanceReport() }
        rule.onNodeWithText("Refresh").performClick()
        rule.onNodeWithText("  Home lists: worst", substring = true).assertExists()
        // Other view models of the run may still be counting; the clear is seen in the counts
        // falling back, whatever comes in after it.
        val before = vm.performanceReport().lines().first { "Home lists:" in it }
        rule.onNodeWithText("Clear counts").performClick()
        org.junit.Assert.assertFalse("the counts before the clear stay", before in vm.performanceReport().lines())
    }
}
