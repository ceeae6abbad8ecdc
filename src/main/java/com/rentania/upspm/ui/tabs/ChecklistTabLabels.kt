/*
 * Holds composable lambdas for the checklist list: a spacer sized by FillRestRoom, a report-note
 * card item and a plain "Comment" label. The LazyItemScope receivers let the first two be passed
 * straight in as lazy list item content.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * List item that adds [FillRestRoom] of empty height.
 */
internal val FillRestRoomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(FillRestRoom))
}

/**
 * Adds 4dp of space below the report note card.
 */
internal val ReportNoteCardItem: @Composable LazyItemScope.() -> Unit = {
    ReportNoteCard(Modifier.padding(bottom = 4.dp))
}

internal val CommentText: @Composable () -> Unit = {
    Text("Comment")
}
