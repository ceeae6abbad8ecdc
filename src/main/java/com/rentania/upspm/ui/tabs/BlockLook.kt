package com.rentania.upspm.ui.tabs

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * What a readings block looks like: its two colors and its wording.
 */
@Immutable
internal data class BlockLook(
    val head: Color,
    val tint: Color,
    val word: String,
    val sub: String,
    val more: String,
)
