package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable

// Lambdas extracted from ReportPreviewScreen.kt
object ReportPreviewLabels {
    /**
     * The description is the back icon's screen-reader label. AutoMirrored flips the arrow in
     * right-to-left layouts.
     */
    internal val `lambda$_1156971400`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
    /**
     * RowScope receivers let these labels fill Button-style content slots.
     */
    internal val `lambda$1436767851`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Share report")
    }
    internal val `lambda$_524291326`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Try again")
    }
}
