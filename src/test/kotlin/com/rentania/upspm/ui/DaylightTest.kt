package com.rentania.upspm.ui

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.UpsPmTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaylightTest {
    @get:Rule val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())

    /** The switch on the row of [label]. */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        val y = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val switches = rule.onAllNodes(isToggleable())
        return switches[switches.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }]
    }

    @Test
    fun daylightOnGivesTheLightSchemeWhenTheAppOpensAgain() {
        var opened by mutableIntStateOf(0)
        rule.setContent {
            key(opened) {
                UpsPmTheme {
                    Box {
                        SettingsScreen(vm)
                        Text(if (MaterialTheme.colorScheme.background == Color(0xFFF6F7FA)) "Light scheme" else "Dark scheme")
                    }
                }
            }
        }
        rule.onNodeWithText("Dark scheme").assertExists()
        switchBeside("Daylight mode").performClick()
        opened++
        rule.onNodeWithText("Light scheme").assertExists()
    }
}
