package com.rentania.upspm.ui

import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.CancellationException
import kotlin.math.abs

// Keeps a bitmap for every page in `band`, evicting the rest. Pages nearest the
// band's centre load first so the visible page paints first; failed loads are skipped.
internal suspend fun loadBand(
    pages: SnapshotStateMap<Int, ImageBitmap>,
    band: IntRange,
    doc: PageSource,
    column: PageColumn,
) {
    (pages.keys - band.toSet()).forEach(pages::remove)
    // Integer midpoint: band 4..9 gives mid 6, so the load order is 6, 5, 7, 4, 8, 9.
    val mid = (band.first + band.last) / 2
    for (i in band.sortedBy { abs(it - mid) }) {
        // Pages already held are kept, so a shifted band loads only its new pages.
        if (i in pages) continue
        val bmp: Bitmap? = try {
            doc.page(i, column.bitmapW)
        } catch (e: CancellationException) {
            // Cancellation must propagate so a band change stops loading rather than counting as a
            // failed page.
            throw e
        } catch (e: Exception) {
            null
        }
        bmp?.let { pages[i] = it.asImageBitmap() }
    }
}
