/*
 * Holds one shell tab's label, icon, optional count and icon size, which defaults to 24 dp.
 */
package com.rentania.upspm.ui

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class ShellTab(
    val label: String,
    val icon: ImageVector,
    val count: Int? = null,
    /** Per-tab glyph size. Defaults to 24.dp. */
    val iconSize: Dp = 24.dp,
)
