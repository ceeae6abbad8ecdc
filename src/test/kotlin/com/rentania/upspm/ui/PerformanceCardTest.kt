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
        rule.onNodeWithText("Clear counts").performClick()
        rule.onNodeWithText("Home lists", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Slowest steps (worst time first; screen thread: runs where it holds up the screen)\n  none counted yet", substring = true).assertExists()
    }
}
