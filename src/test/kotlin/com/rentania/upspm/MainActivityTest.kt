package com.rentania.upspm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the host does: MainActivity under Robolectric. Each run writes a screenshot of
 * what the screen shows to target/screens/ and prints the texts on it (README: "Start the app").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /** A crash kept from the last run, written before the activity starts when a test asks. */
    private var crashBefore: String? = null

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(object : TestRule {
        override fun apply(base: Statement, d: Description) = object : Statement() {
            override fun evaluate() {
                crashBefore = if (d.methodName.contains("Crash")) "java.lang.IllegalStateException: boom\n\tat Test" else null
                crashBefore?.let {
                    File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "last-crash.txt").writeText(it)
                }
                base.evaluate()
            }
        }
    }).around(compose)

    private fun shot(name: String) {
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { n ->
            fun all(x: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                (x.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + x.children.flatMap { all(it) }
            all(n)
        }
        println("Screen $name: " + texts.joinToString(" | "))
    }

    @Test
    fun startsOnTheHomeScreenWithEmptyLists() {
        compose.onNodeWithText("In progress").assertExists()
        compose.onNodeWithText("No visits in progress.").assertExists()
        shot("home")
    }

    @Test
    fun startAfterACrashShowsItOnceAndDismissClearsIt() {
        compose.onNodeWithText("The app closed unexpectedly").assertExists()
        compose.onNodeWithText("boom", substring = true).assertExists()
        shot("crash")
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("The app closed unexpectedly").assertDoesNotExist()
        compose.onNodeWithText("In progress").assertExists()
    }
}
