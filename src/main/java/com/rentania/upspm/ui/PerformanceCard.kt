package com.rentania.upspm.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.rentania.upspm.util.PerfLog

/**
 * Records which screen the app is showing, so the timings in the report can
 * be read against the screen that was on. Runs after every successful
 * composition.
 */
@Composable
fun PerfScreen(name: String) {
    SideEffect { PerfLog.screen = name }
}

/**
 * Shows the performance report with buttons to send, share, refresh and
 * clear it. [report] supplies the text; by default it reads the view model's
 * report. The shown text is read again only when refreshed or cleared.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PerformanceCard(
    vm: AppViewModel,
    modifier: Modifier = Modifier,
    report: () -> String = remember(vm) { vm::performanceReport },
) {
    val ctx = LocalContext.current
    // A counter used only as the key above; its value has no meaning, and each bump forces one
    // fresh read.
    var shown by remember { mutableIntStateOf(0) }
    // The text is read only when shown changes, not on every recomposition, so a new report
    // appears only after Refresh or Clear.
    val text = remember(shown) { report() }
    TcCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Performance", style = MaterialTheme.typography.titleMedium)
            Text(
                "How smoothly the app runs on this tablet. Use it for a day as usual, then send this to the server. Only the device, screen names and times are in it, never a customer or a visit.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Raw report text in monospace.
            Text(
                text,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Checked during composition, so the Send button shows only while the view model
                // allows sending.
                if (vm.canSendPerformance()) {
                    GlowButton(onClick = { vm.sendPerformanceReport() }, content = PerformanceCardLabels.sendToServer)
                }
                TcOutlinedButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "UPS PM app performance")
                        // Shares a fresh read of the report, which can differ from the text on
                        // screen if timings were added since the last refresh.
                        putExtra(Intent.EXTRA_TEXT, report())
                    }
                    // No app to share with must not crash the screen.
                    runCatching { ctx.startActivity(Intent.createChooser(send, "Share performance report")) }
                }, content = PerformanceCardLabels.share)
                TcOutlinedButton(onClick = { shown++ }, content = PerformanceCardLabels.refresh)
                // Clears first, then bumps the key, so the re-read shows the report after
                // clearing.
                TcOutlinedButton(onClick = {
                    vm.clearPerformance()
                    shown++
                }, content = PerformanceCardLabels.clearCounts)
            }
        }
    }
}
