package com.rentania.upspm

import android.content.Intent
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.rentania.upspm.ui.AppRoot
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.util.PerfLog
import com.rentania.upspm.util.SharedImages

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    // A redelivered intent replaces the current one; USB attach, deep links and
    // shared images are handled here as well.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, the activity's intent property would still return the intent it was
        // launched with.
        setIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) vm.refreshUsb()
        openUnitLink(intent)
        takeShared(intent)
    }

    /** Hands images shared from other apps to the view model. */
    private fun takeShared(intent: Intent) {
        val uris = SharedImages.uris(intent)
        if (uris.isNotEmpty()) vm.receiveShared(uris)
    }

    /** Pick up a scanned QR deep link (upspm://unit/{id} or upspm://setup). */
    private fun openUnitLink(intent: Intent?) {
        // A missing intent or one with no data string ends here without touching the view model.
        val uri = intent?.dataString ?: return
        if (intent.action == Intent.ACTION_VIEW &&
            (uri.startsWith("upspm://unit/") || uri.startsWith("upspm://setup"))) {
            vm.handleScannedCode(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        PerfLog.load(this)
        PerfLog.watch(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Load any crash captured from a previous run; surfaced below.
        val lastCrash = CrashLog.take(this)
        lastCrash?.let { vm.reportCrash(it) }
        // Don't auto-launch a QR link on rotation/recreation — only fresh starts.
        if (savedInstanceState == null) {
            openUnitLink(intent)
            takeShared(intent)
        }
        setContent {
            UpsPmTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // Held in Compose state so that dismissing or sharing clears the dialog, and
                    // it stays cleared across recompositions.
                    var crash by remember { mutableStateOf(lastCrash) }
                    crash?.let { report ->
                        AlertDialog(
                            onDismissRequest = { crash = null },
                            title = { Text("The app closed unexpectedly") },
                            text = { Text(report.take(1500), style = MaterialTheme.typography.bodySmall) },
                            confirmButton = {
                                TextButton(onClick = {
                                    val send = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_SUBJECT, "UPS PM app crash")
                                        putExtra(Intent.EXTRA_TEXT, report)
                                    }
                                    startActivity(Intent.createChooser(send, "Send crash details"))
                                    crash = null
                                }) { Text("Share") }
                            },
                            dismissButton = { TextButton(onClick = { crash = null }) { Text("Dismiss") } },
                        )
                    }
                    AppRoot()
                }
            }
        }
    }
}
