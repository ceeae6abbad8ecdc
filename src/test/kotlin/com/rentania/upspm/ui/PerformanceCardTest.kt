package com.rentania.upspm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
        // In a scrolling column as Settings has it: the report can run past the screen.
        rule.setContent { MaterialTheme { Column(Modifier.verticalScroll(rememberScrollState())) { PerformanceCard(vm) } } }
        vm.clearPerformance()
        vm.goHome()
        rule.waitUntil(10_000) { "Home lists" in vm.performanceReport() }
        rule.onNodeWithText("Refresh").performScrollTo().performClick()
        rule.onNodeWithText("  Home lists: worst", substring = true).assertExists()
        // Other view models of the run may still be counting; the clear is seen in the counts
        // falling back, whatever comes in after it.
        val before = vm.performanceReport().lines().first { "Home lists:" in it }
        rule.onNodeWithText("Clear counts").performScrollTo().performClick()
        org.junit.Assert.assertFalse("the counts before the clear stay", before in vm.performanceReport().lines())
    }
}
