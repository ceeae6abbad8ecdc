/*
 * Supplies fixed English text labels, each a RowScope extension, so it can go straight into a
 * Row-based slot such as a Material3 button's content. Since the lambdas live in one object,
 * callers reuse the same instance on every composition.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Lambdas extracted from NumberPad.kt
object NumberPadLabels {
    internal val close: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Close")
    }
    internal val batteryOptions: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Battery options")
    }
    /**
     * Nothing here sets the order or visibility of Skip, Next and Done; the caller decides where
     * each appears.
     */
    internal val skip: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Skip")
    }
    internal val next: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Next")
    }
    internal val done: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Done")
    }
}
