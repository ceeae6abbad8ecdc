package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Lambdas extracted from PerformanceCard.kt
object PerformanceCardLabels {
    /**
     * The label lambdas live as object vals, created once on first access, so callers never
     * allocate a new lambda per recomposition.
     */
    internal val `lambda$576017939`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Send to the server")
    }
    internal val `lambda$_1905782373`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Share")
    }
    internal val `lambda$_1961450542`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Refresh")
    }
    internal val `lambda$877103699`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Clear counts")
    }
}
