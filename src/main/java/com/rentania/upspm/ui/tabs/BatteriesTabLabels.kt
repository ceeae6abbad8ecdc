/*
 * Keeps fixed UI labels and one list spacer as top-level composable lambdas, so callers pass them
 * as slot content instead of writing the text inline. The RowScope labels fit row-shaped slots
 * such as button content, and SpacerItem fits a lazy list item; SpacerItem's height follows the
 * screen height, so an 800dp screen gives 360dp. The two Close vals and the two Cancel vals show
 * the same text but are separate values.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

internal val CloseButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}

/**
 * Unlike the labels around it, this lambda has no receiver, so it fits slots that take a plain
 * composable.
 */
internal val RestoreSavedDownloadTitle: @Composable () -> Unit = {
    Text("Restore a saved download")
}

/**
 * Trailing list item whose height is 45% of the screen height.
 */
internal val SpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height((LocalConfiguration.current.screenHeightDp * .45f).dp))
}

internal val MarkReplacedButton: @Composable RowScope.() -> Unit = {
    Text("Mark replaced")
}

internal val CancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * The error color from MaterialTheme marks the destructive choice, and it follows the active color
 * scheme.
 */
internal val DeleteAndRenumberButton: @Composable RowScope.() -> Unit = {
    Text("Delete and renumber", color = MaterialTheme.colorScheme.error)
}

internal val CancelDeleteButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val BackToKeypadButton: @Composable RowScope.() -> Unit = {
    Text("Back to the keypad")
}

internal val CloseDialogButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}
