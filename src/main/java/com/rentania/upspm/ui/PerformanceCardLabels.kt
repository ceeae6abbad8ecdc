/*
 * Gathers action labels as RowScope text composables that a Row-based slot, such as a button's
 * content, takes unchanged. Each field only draws text; sending, sharing, refreshing and clearing
 * run wherever the caller wires the click.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Lambdas extracted from PerformanceCard.kt
object PerformanceCardLabels {
    internal val sendToServer: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Send to the server")
    }
    internal val share: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Share")
    }
    internal val refresh: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Refresh")
    }
    /**
     * Drawing this label clears nothing by itself.
     */
    internal val clearCounts: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Clear counts")
    }
}
