/*
 * Holds shared composable lambdas for fixed English text and a Close icon, so callers pass one
 * stable instance into Compose slots.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable

// Lambdas extracted from InAppCamera.kt
object InAppCameraLabels {
    internal val close: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Close")
    }
    /**
     * The tint is fixed white rather than taken from the theme, and the description is what
     * accessibility services announce.
     */
    internal val stopIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Close, contentDescription = "Stop quick capture", tint = androidx.compose.ui.graphics.Color.White)
    }
    /**
     * Draws nothing; it fills a composable slot that must show no content.
     */
    internal val empty: @Composable () -> Unit = {
    }
}
