package com.rentania.upspm

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.runtime.simulateHotReload
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.refreshLists
import kotlinx.coroutines.launch
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app as the host starts it: MainActivity under Robolectric, with the activity's own view
 * model. [before] runs ahead of the start (files, settings, saved visits the app finds on start).
 * Use as `@get:Rule val app = AppRun()`.
 */
class AppRun(private val before: (Context) -> Unit = {}) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    override fun apply(base: Statement, d: Description): Statement = RuleChain.outerRule { s, _ ->
        object : Statement() {
            // The view model factory keeps the Application it was first given (a static): the app
            // of an earlier run, with that run's files. Each run starts with its own and leaves none.
            fun forgetApp() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)

            override fun evaluate() {
                forgetApp()
                try { before(ApplicationProvider.getApplicationContext()); s.evaluate() } finally { forgetApp() }
            }
        }
    }.around(compose).apply(base, d)

    /** Runs the main looper until [ok] holds, as the view model's work lands (30 s at most). */
    fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "still waiting for $what; the screen shows: ${texts()}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /** Waits until the screen shows [text]. */
    fun until(text: String) = until("\"$text\"") { shows(text) }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Clicks the first clickable node showing [text], scrolled into view where it scrolls. */
    fun click(text: String, substring: Boolean = false) {
        until(text) { compose.onAllNodes(hasText(text, substring = substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(hasText(text, substring = substring) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Scrolls the screen's list (a lazy one composes only what shows) to [text]. */
    fun scrollTo(text: String) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
    }

    /** Types [text] into the field labelled [label], scrolled into view in the list that holds it. */
    fun type(label: String, text: String) {
        scrollTo(label)
        compose.onAllNodes(hasText(label)).onFirst().performTextInput(text)
        compose.waitForIdle()
    }

    /** Clicks the first icon described as [description] ("More", "Back", ...). */
    fun press(description: String) {
        until(description) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * Hands [intent] to the running activity, as Android does for a link, a share or a USB attach.
     * The start intent is put back after, as the test rule knows the activity by it when it closes it.
     */
    fun deliver(intent: Intent) = InstrumentationRegistry.getInstrumentation().runOnMainSync {
        val started = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        compose.activity.intent = started
    }

    /** The device's Back button. */
    fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Waits for the home screen once Back has left the visit. The test rule runs the screen's flow
     * collectors on the thread that emits, and when a worker thread's emission meets a redraw, the
     * home screen is at times not drawn until the next change; it is then drawn again from the
     * view model.
     */
    fun untilHome() {
        until("the home screen") { vm.current.value == null }
        if (!shows("In progress")) compose.runOnUiThread { simulateHotReload(compose.activity) }
        until("In progress")
    }

    /** Stores [visits] as a sync or an earlier run would have, and has the home lists read again (wait for them with [until]). */
    fun saved(vararg visits: Visit) {
        visits.forEach(vm.repo::saveVisit)
        compose.runOnUiThread { vm.viewModelScope.launch { vm.refreshLists() } }
    }

    /** Opens the stored visit [id] as the home screen does, then waits for the editor. */
    fun open(id: String) {
        compose.runOnUiThread { vm.openVisit(id) }
        until("visit $id to open") { vm.current.value?.id == id }
    }

    /** Shows the editor's tab [name] (Visit, Photos, Batteries, Readings, Checklist, Notes, Report). */
    fun tab(name: String) = click(name)

    /** Answers the picker the screen just started (gallery, screenshots) with [files], as the user picks them. */
    fun pick(vararg files: File) {
        val shadow = shadowOf(compose.activity)
        until("the picker") { shadow.peekNextStartedActivityForResult() != null }
        val clip = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        compose.waitForIdle()
    }

    /** Every text on screen, in order. */
    fun texts(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { n ->
        fun all(x: SemanticsNode): List<String> =
            (x.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + x.children.flatMap { all(it) }
        all(n)
    }

    /** What the screen shows, drawn (a picture needs @GraphicsMode(NATIVE) on the test class). */
    fun screen(): Bitmap {
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        return Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** Prints the texts on screen and writes what it shows to target/screens/[name].png. */
    fun shot(name: String) {
        // Without @GraphicsMode(NATIVE) only the texts print.
        runCatching {
            val bmp = screen()
            val dir = File("target/screens").apply { mkdirs() }
            File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen $name: " + texts().joinToString(" | "))
    }
}
