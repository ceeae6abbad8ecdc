package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Lambdas extracted from NumberPad.kt
object NumberPadLabels {
    /**
     * Each val is one shared RowScope label lambda, built once with the object, so recompositions
     * reuse the same instance.
     */
    internal val `lambda$761954269`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Close")
    }
    internal val `lambda$1924151954`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Battery options")
    }
    internal val `lambda$1678520981`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Skip")
    }
    internal val `lambda$_2086216465`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Next")
    }
    internal val `lambda$1546412614`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Done")
    }
}
