/*
 * Renders one stored Generex connection check as a composable card and offers two ways to hand its
 * text to other apps. The record drives everything: the headline is coloured by whether the card
 * answered, the optional summary and advice lines appear only when non-blank, and the per-step
 * findings show only while the details toggle is open. Share and Copy both take their text from
 * the record's shareText, so what is sent matches what is copied. The only local state is the open
 * flag.
 */
package com.rentania.upspm.ui.tabs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.visit.GenerexCheckRecord
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.ohmeeColors

/**
 * Shows what a Generex connection check found: the verdict on top, an expandable
 * step by step list of findings, and buttons to share or copy the check.
 */
@Composable
fun GenerexCheckResult(
    record: GenerexCheckRecord,
    latest: Boolean,
) {
    val c = ohmeeColors()
    val context = LocalContext.current
    // Keyed on record.at, so when a different check arrives the remembered flag is discarded and
    // the details start collapsed again.
    var open by remember(record.at) { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Earlier checks get a context label; every 'T' in the timestamp becomes a space, and the
        // card host is appended.
        if (!latest) {
            Text(
                "Last check, ${record.at.replace('T', ' ')}, card ${record.host}",
                color = c.textMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Green when the card answered and red otherwise, so the verdict reads before the detail.
        Text(
            record.headline,
            color = if (record.cardAnswers) c.green else c.red,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // Summary line of the check, shown above the step by step detail.
        if (record.result.isNotBlank()) {
            Text(record.result, color = c.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }
        // The whole row, label and arrow, is the tap target that flips open.
        Row(
            Modifier
                .clickable { open = !open }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Details", color = c.text, style = MaterialTheme.typography.labelLarge)
            Icon(
                if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                contentDescription = if (open) "Hide details" else "Show details",
                tint = c.text,
            )
        }
        if (open) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (step in record.steps) {
                    // One row per step, in the record's order, with a check or cross icon and
                    // matching colour.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(
                            if (step.ok) Icons.Outlined.Check else Icons.Outlined.Close,
                            contentDescription = if (step.ok) "OK" else "Problem",
                            tint = if (step.ok) c.green else c.red,
                            modifier = Modifier.width(18.dp).height(18.dp),
                        )
                        // weight with fill = false lets long step text wrap within the width left
                        // by the icon without stretching short lines.
                        Text(step.text, color = c.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f, fill = false))
                    }
                }
                // Advice sits inside the expanded block, so it is hidden while the details are
                // collapsed.
                if (record.advice.isNotBlank()) {
                    Text(record.advice, color = c.textMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OhmeeButton("Share", { shareCheck(context, record) }, kind = ButtonKind.Quiet)
            OhmeeButton("Copy", { copyCheck(context, record) }, kind = ButtonKind.Quiet)
        }
    }
}

/**
 * Sends the check as plain text through the system share sheet, with the host in the subject line.
 */
private fun shareCheck(context: Context, record: GenerexCheckRecord) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Generex connection check ${record.host}")
        putExtra(Intent.EXTRA_TEXT, record.shareText())
    }
    // NEW_TASK lets the chooser start from a context that may not be an Activity; runCatching
    // discards any exception, so a failed launch gives no feedback.
    runCatching { context.startActivity(Intent.createChooser(send, "Share the check").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

private fun copyCheck(context: Context, record: GenerexCheckRecord) {
    // If the service is missing or not a ClipboardManager, the safe cast yields null and nothing
    // is copied or shown.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("Generex connection check", record.shareText()))
    // The toast appears only after the clip has been set.
    Toast.makeText(context, "Check copied", Toast.LENGTH_SHORT).show()
}
