package com.rentania.upspm.ui

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The switch on the row of [label]. */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        val y = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val switches = rule.onAllNodes(isToggleable())
        return switches[switches.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }]
    }

    @Test
    fun theTechnicianServerAndAiSwitchAreKeptAfterARestart() {
        rule.setContent { MaterialTheme { SettingsScreen(AppViewModel(app)) } }
        rule.onNodeWithText("Technician name").performTextInput("Dana Whitfield")
        rule.onNodeWithText("Server address").performTextReplacement("http://127.0.0.1:8080")
        switchBeside("Use AI when online").performClick()
        rule.onNodeWithText("Save").performClick()

        val restarted = AppViewModel(app)
        assertEquals("Dana Whitfield" to "http://127.0.0.1:8080", restarted.settings.technicianName to restarted.settings.serverUrl)
        assertFalse(restarted.settings.aiEnabled)
        assertFalse(restarted.ai.value.ready)
    }
}
