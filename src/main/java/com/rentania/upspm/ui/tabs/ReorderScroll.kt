package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Rect

/**
 * The list scrolled during a reorder drag, together with its viewport.
 */
class ReorderScroll(
  val list: LazyListState,
  /** Supplies the bounds of the viewport. */
  val viewport: () -> androidx.compose.ui.geometry.Rect,
)
