package com.rentania.upspm.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

// Reports the most visible page whenever the visible viewport rect changes.
internal suspend fun trackVisiblePage(
    viewport: ZoomViewport,
    column: PageColumn,
    onPageNow: State<(Int) -> Unit>,
) = snapshotFlow {
    // Read inside snapshotFlow, so the callback fires only when the most visible page changes.
    val r = viewport.visible()
    column.mostVisible(r.top, r.bottom)
}.collect { onPageNow.value(it) }
