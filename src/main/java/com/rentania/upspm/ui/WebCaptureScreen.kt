/*
 * Shows a page in an embedded WebView with an address bar, a button that draws the view into a
 * bitmap for the caller, and an optional request recorder whose log can be shared. The WebView is
 * built once by AndroidView and kept in a state holder, so the buttons and the address bar reach
 * it only through that holder and do nothing while it is null. Every loadUrl call here is preceded
 * by PageFallback.start with the same target, and the fallback reports problems back through
 * onLine into a visible notice. Turning recording on starts the recorder, attaches a CaptureBridge
 * under the name UpsPmCapture and reloads the page, and the recorder's callback drives the count
 * that enables Share.
 */
package com.rentania.upspm.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.generex.CardCheck
import com.rentania.upspm.core.generex.CardWeb
import java.io.File
import kotlin.collections.listOfNotNull

/**
 * Renders the live board page inside a WebView and offers a "Snapshot" that hands
 * the rendered page bitmap to [onCapture].
 *
 * Credentials are never injected: you sign in and reach the target page yourself
 * in this WebView, and only then tap Snapshot.
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebCaptureScreen(
    url: String,
    caption: String,
    onCapture: (Bitmap) -> Unit,
    onClose: () -> Unit,
    badge: @Composable () -> Unit = {},
    factsFor: ((String) -> CardCheck.Facts?)? = null,
) {
    // Holds the WebView that the AndroidView factory creates; it stays null until that factory has
    // run, which is why the click handlers check it first.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val context = LocalContext.current
    // A visible notice of any page problem reported by the fallback,
    // so a blank WebView is explained instead of looking broken.
    val notice = remember { mutableStateOf<String?>(null) }
    // Built once from the host of the initial url only; if CardWeb.hostOf returns null the host
    // list is empty, and later addresses typed by the user do not change it.
    val fallback = remember { PageFallback(listOfNotNull(CardWeb.hostOf(url))) }
    // These two assignments run on every recomposition, so the fallback always sees the latest
    // factsFor passed in by the caller.
    fallback.factsFor = factsFor
    // The lambda is remembered so the same instance is handed over each time; any message it
    // receives replaces the notice shown under the address bar.
    fallback.onLine = remember { { message: String -> notice.value = message } }

    // Optional recording of the page's requests through the capture bridge.
    // Off by default.
    val recording = remember { mutableStateOf(false) }
    // Counts recorder callbacks for the current recording; it sets the label text and enables
    // Share only when above zero.
    val recorded = remember { mutableIntStateOf(0) }
    // The log file returned by the last recorder.start, kept after recording stops so the finished
    // log can still be shared.
    val logFile = remember { mutableStateOf<File?>(null) }
    // Remembered with the composable so one recorder outlives recompositions; its callback
    // increments the count each time the recorder invokes it.
    val recorder = remember { CaptureRecorder { recorded.intValue++ } }
    // Keyed on the remembered recorder, so this runs once and closes the recorder when the screen
    // leaves composition.
    DisposableEffect(recorder) { onDispose { recorder.close() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            caption,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            url,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, "Back") }
                },
                actions = {
                    badge()
                    Text("Record requests", style = MaterialTheme.typography.labelLarge)
                    Switch(
                        checked = recording.value,
                        onCheckedChange = { on ->
                            val wv = webView.value
                            if (on) {
                                // A fresh start replaces the file to share and resets the count,
                                // so Share reflects only this recording.
                                logFile.value = recorder.start(
                                    File(context.filesDir, "visits/captures"),
                                )
                                recorded.intValue = 0
                                // The WebView exposes a newly added interface to page scripts only
                                // after the next page load, hence the reload right after it.
                                wv?.addJavascriptInterface(CaptureBridge(recorder), "UpsPmCapture")
                                wv?.reload()
                            } else {
                                // Stopping leaves logFile and the count in place, which keeps
                                // Share usable for the log just written.
                                recorder.stop()
                                wv?.removeJavascriptInterface("UpsPmCapture")
                            }
                            recording.value = on
                        },
                        modifier = Modifier.padding(horizontal = 8.dp),
                        colors = tcSwitchColors(),
                    )
                    Text("${recorded.intValue} recorded", style = MaterialTheme.typography.labelMedium)
                    TextButton(
                        enabled = recorded.intValue > 0,
                        onClick = {
                            logFile.value?.let { file ->
                                val share = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    // FileProvider.getUriForFile needs a provider declared with
                                    // the authority packageName plus ".files" whose paths cover
                                    // the capture directory; otherwise it throws.
                                    putExtra(
                                        Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.files",
                                            file,
                                        ),
                                    )
                                    putExtra(Intent.EXTRA_SUBJECT, "Generex request capture ${file.name}")
                                    // Lets the app chosen in the chooser read the content URI
                                    // without needing access to this app's files.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                context.startActivity(Intent.createChooser(share, "Share request log"))
                            }
                        },
                    ) { Text("Share") }
                },
            )
        },
    ) { pad ->
        Column(modifier = Modifier.padding(pad).fillMaxSize()) {
            // The bitmap height is the page's content height times the zoom, kept between the view
            // height and 6000; for example contentHeight 1500 at scale 2.0 gives 3000, a short
            // page of 500 with an 1800 px view gives 1800, and 4000 at scale 2.0 is cut to 6000.
            // Width is the view width, at least 1.
            Button(
                onClick = {
                    val wv = webView.value ?: return@Button
                    val width = wv.width.coerceAtLeast(1)
                    val cssHeight = (wv.contentHeight * wv.scale).toInt()
                        .coerceIn(wv.height.coerceAtLeast(1), 6000)
                    val bmp = Bitmap.createBitmap(width, cssHeight, Bitmap.Config.ARGB_8888)
                    wv.draw(Canvas(bmp))
                    onCapture(bmp)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TcColors.blue,
                    contentColor = Color.White,
                ),
            ) { Text("Snapshot current page") }

            // Starts with the initial url only; later changes to the url argument do not reset
            // what the user typed.
            val address = remember { mutableStateOf(url) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = address.value,
                    onValueChange = { address.value = it },
                    label = { Text("Address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(
                        onGo = {
                            val target = address.value.trim()
                            notice.value = null
                            fallback.start(target)
                            webView.value?.loadUrl(target)
                        },
                    ),
                    modifier = Modifier.weight(1f),
                )
                // Same steps as the keyboard Go action: clear the old notice, arm the fallback,
                // then load the trimmed address.
                TextButton(onClick = {
                    val target = address.value.trim()
                    notice.value = null
                    fallback.start(target)
                    webView.value?.loadUrl(target)
                }) { Text("Go") }
            }
            // Shown in the error colour until the next navigation clears it or the fallback
            // reports another message.
            notice.value?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
            if (recording.value) {
                Text(
                    "Sign in, open Services then Modbus, press Apply, then share the log.",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }

            // The factory runs once for this view, so settings, client and the first load are set
            // up a single time; onRelease destroys the WebView when it leaves the layout.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.loadWithOverviewMode = true
                        // Together with overview mode, this lays the page out at its own viewport
                        // width and zooms out to fit the screen, which also affects the width and
                        // height seen by Snapshot.
                        settings.useWideViewPort = true
                        // The client gets both the recorder and the fallback, so page loads can
                        // reach both of them.
                        webViewClient = CaptureClient(recorder, fallback)
                        // Started before loadUrl, matching the order used for typed addresses.
                        fallback.start(url)
                        loadUrl(url)
                        webView.value = this
                    }
                },
                onRelease = { it.destroy() },
            )
        }
    }
}
