/*
 * Shows whether the server holds the user's data as a single status row. OfficeLineView collects
 * the view model's line and clock flows and passes them to OfficeLineRow, which picks an icon and
 * tint for the state and renders the text from officeLineText. Each clock tick recomposes the row,
 * so the relative "ago" text stays current.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

/**
 * The office line: whether the server has your data. It has its own test tag
 * and no click.
 */
@Composable
fun OfficeLineView(vm: AppViewModel, modifier: Modifier = Modifier) {
    val line = vm.officeLine.collectAsState().value
    // Re-read as the clock moves, so the "ago" text keeps up.
    val nowMs = vm.officeNow.collectAsState().value
    // No line yet: nothing is shown.
    if (line == null) return
    // nowMs is in epoch milliseconds; for example, 90 minutes after sentAt, ago yields "1 h ago".
    OfficeLineRow(line, Instant.ofEpochMilli(nowMs), modifier)
}

@Composable
fun OfficeLineRow(line: OfficeLine, now: Instant, modifier: Modifier = Modifier) {
    val ds = Brand.palette.design
    // This when covers all four OfficeCopy values, so a new state needs a branch here and in
    // officeLineText.
    val (icon, tint) =
        when (line.state) {
            OfficeCopy.LATEST -> OhmeeIcons.checkCheck to ds.green
            OfficeCopy.SENDING -> OhmeeIcons.upload to ds.cyan
            OfficeCopy.WAITING_FOR_SIGNAL -> OhmeeIcons.wifi to ds.amber
            OfficeCopy.NOT_SENT -> OhmeeIcons.clock to ds.textMuted
        }
    Row(
        modifier.testTag("office-line").padding(top = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null description leaves the icon unlabelled for accessibility, so the text below
        // carries the meaning.
        Icon(icon, null, Modifier.size(14.dp), tint)
        Spacer(Modifier.width(6.dp))
        // The text stays muted in every state; only the icon tint changes.
        Text(
            text = officeLineText(line, now),
            color = ds.textMuted,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, lineHeight = 16.sp),
        )
    }
}
