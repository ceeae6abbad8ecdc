/*
 * Provides a back-arrow icon and two text labels as shared composable lambdas. The icon has no
 * RowScope receiver, so it fits plain icon slots, while the text labels need a row scope.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable

// Lambdas extracted from ReportPreviewScreen.kt
object ReportPreviewLabels {
    internal val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
    internal val shareReport: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Share report")
    }
    /**
     * Only the label; whatever is retried comes from the caller's click handler.
     */
    internal val tryAgain: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Try again")
    }
}
