package com.rentania.upspm.ui

import android.graphics.Bitmap
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

// High-zoom overlay: when zoomed past 1.15x, render just the visible page regions at
// viewport resolution. Waits for gestures to settle and debounces before rendering;
// below that zoom the overlay is cleared.
internal suspend fun updateTiles(
    vp: ZoomViewport,
    tiles: SnapshotStateMap<Int, Tile>,
    column: PageColumn,
    doc: PageSource,
) = snapshotFlow { if (vp.moving) null else Triple(vp.scale, vp.x, vp.y) }
    .collectLatest { at ->
        if (at == null) return@collectLatest // mid-gesture: wait for it to settle
        if (at.first < 1.15f) { tiles.clear(); return@collectLatest }
        // collectLatest cancels this wait on any newer viewport, so rapid changes render once.
        delay(120) // settle debounce
        // Tiles are built aside and swapped in whole, so old tiles stay shown until rendering
        // finishes or is cancelled.
        val made = HashMap<Int, Tile>()
        for (r in sharpRegions(column, vp.visible(), vp.scale)) {
            val bmp: Bitmap? = try {
                doc.region(r.page, r.src, r.w, r.h)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            bmp?.let {
                // One tile per page; a later region for the same page replaces an earlier one.
                made[r.page] = Tile(it.asImageBitmap(), r.rect)
            }
        }
        tiles.clear(); tiles.putAll(made)
    }
