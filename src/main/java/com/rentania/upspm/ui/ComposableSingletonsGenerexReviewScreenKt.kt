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
     * Object fields are built once, so each recomposition passes the same lambda instance. The
     * RowScope receiver lets these fill row-based content slots such as a button's.
     */
    internal val `lambda$691049587`: @Composable RowScope.() -> Unit = {
        Text("Replace them")
    }
    internal val `lambda$2090003189`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val `lambda$66375610`: @Composable () -> Unit = {
        Text("Replace the strings on this visit?")
    }
    /**
     * Uses the theme's error colour, unlike the other labels, which marks this choice as
     * destructive.
     */
    internal val `lambda$-1768074862`: @Composable RowScope.() -> Unit = {
        Text("Discard", color = MaterialTheme.colorScheme.error)
    }
    internal val `lambda$-369121260`: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }
    /**
     * Kept to one line so a narrow bar clips the title rather than wrapping it.
     */
    internal val `lambda$2034524928`: @Composable () -> Unit = {
        Text("Generex screenshots", maxLines = 1, style = MaterialTheme.typography.titleMedium)
    }
    /**
     * The icon carries no text, so this description is what screen readers announce.
     */
    internal val `lambda$1140029791`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back to the visit")
    }
    /**
     * Centred so that a label wrapping onto several lines stays aligned.
     */
    internal val `lambda$968741829`: @Composable RowScope.() -> Unit = {
        Text("Add a screenshot", textAlign = TextAlign.Center)
    }
    internal val `lambda$-334990532`: @Composable RowScope.() -> Unit = {
        Text("Accept and use these values", textAlign = TextAlign.Center)
    }
    internal val `lambda$-185899532`: @Composable RowScope.() -> Unit = {
        Text("Later", textAlign = TextAlign.Center)
    }
    internal val `lambda$-1453775253`: @Composable RowScope.() -> Unit = {
        Text("Discard", textAlign = TextAlign.Center)
    }
    internal val `lambda$-582704059`: @Composable RowScope.() -> Unit = {
        Text("Looks right")
    }
    internal val `lambda$1209528346`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    internal val `lambda$-1130905682`: @Composable RowScope.() -> Unit = {
        Text("Looks right")
    }
    internal val `lambda$-1491507977`: @Composable RowScope.() -> Unit = {
        Text("Try now")
    }
    internal val `lambda$1359761661`: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }
    /**
     * Emits no UI, so any slot given this lambda stays empty.
     */
    internal val `lambda$1183560849`: @Composable () -> Unit = {
    }
    internal val `lambda$-765643888`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val `lambda$1887469895`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
