/*
 * Holds fixed composable lambdas, each emitting one Text, one Icon or nothing, so callers can pass
 * them straight into content slots instead of writing the lambda inline. Each is a val, so every
 * read returns the same lambda instance.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

// Shared composable lambdas used as button labels, titles and icons by the Generex review screen.
object GenerexReviewScreenLabels {
    /**
     * The RowScope receiver matches button content slots of type RowScope.() -> Unit; the body
     * never uses the scope.
     */
    internal val replaceThem: @Composable RowScope.() -> Unit = {
        Text("Replace them")
    }
    internal val cancelReplace: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val replaceTitle: @Composable () -> Unit = {
        Text("Replace the strings on this visit?")
    }
    /**
     * Tinted with the theme's error color, unlike discard below, which keeps the default color and
     * centers its text.
     */
    internal val confirmDiscard: @Composable RowScope.() -> Unit = {
        Text("Discard", color = MaterialTheme.colorScheme.error)
    }
    internal val keep: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }
    /**
     * maxLines = 1 keeps the title on a single line however little width it gets.
     */
    internal val title: @Composable () -> Unit = {
        Text("Generex screenshots", maxLines = 1, style = MaterialTheme.typography.titleMedium)
    }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts; the description is what accessibility
     * services read aloud.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back to the visit")
    }
    /**
     * Center alignment shows only when the label wraps onto several lines.
     */
    internal val addScreenshot: @Composable RowScope.() -> Unit = {
        Text("Add a screenshot", textAlign = TextAlign.Center)
    }
    internal val accept: @Composable RowScope.() -> Unit = {
        Text("Accept and use these values", textAlign = TextAlign.Center)
    }
    internal val later: @Composable RowScope.() -> Unit = {
        Text("Later", textAlign = TextAlign.Center)
    }
    internal val discard: @Composable RowScope.() -> Unit = {
        Text("Discard", textAlign = TextAlign.Center)
    }
    internal val flagLooksRight: @Composable RowScope.() -> Unit = {
        Text("Looks right")
    }
    internal val close: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    internal val editLooksRight: @Composable RowScope.() -> Unit = {
        Text("Looks right")
    }
    internal val tryNow: @Composable RowScope.() -> Unit = {
        Text("Try now")
    }
    internal val tryAgain: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }
    /**
     * Emits nothing, for a () -> Unit slot that must be filled but should stay blank.
     */
    internal val empty: @Composable () -> Unit = {
    }
    internal val cancelEdit: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val cancelReading: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
