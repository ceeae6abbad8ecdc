package com.rentania.upspm.ui

import androidx.compose.ui.graphics.Color

/** A status label with its count and color. */
data class StatusCount(val label: String, val count: Int, val color: Color)
