/*
 * Turns reviewed generex shots into a saved capture: writes table and info pictures as PNG files
 * under the visit folder, deletes generex files that are no longer referenced, then stores the
 * accepted record on disk and in memory.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.Visit
import java.io.File

internal suspend fun GenerexShots.acceptCapture(
    dir: File, read: List<String>, v: Visit, p: GenerexPending,
    review: GenerexScreens.Review, now: String,
): GenerexCapture {
    // Cached pictures are used only if they hold tables; otherwise they are rebuilt from the first
    // read.size pending shots, and a failure gives null.
    val pics = (_pictures.value?.raw?.takeIf { it.tables.isNotEmpty() }
        ?: runCatching {
            GenerexScreens.pictures(review, shots(p).take(read.size))
        }.getOrNull())
    File(dir, "generex").mkdirs()
    // Names are 1-based, so the second table becomes generex/values-2.png.
    val tables = (pics?.tables ?: emptyList<ArgbImage>()).mapIndexed { i, img ->
        "generex/values-${i + 1}.png".also { File(dir, it).writeBytes(BacsImage.png(img)) }
    }
    val chart = pics?.info?.let {
        File(dir, "generex/info.png").writeBytes(BacsImage.png(it))
        "generex/info.png"
    } ?: ""
    // Remove stale generex images that are no longer part of the capture
    val keep = (read + tables + chart).toSet()
    (v.generexCapture.files + p.shots).filter {
        it.startsWith("generex/") && it !in keep
    }.forEach { File(dir, it).delete() }
    if (chart.isBlank()) File(dir, "generex/info.png").delete()
    val acc = GenerexPending(v.id, read, p.fromPhotos, review, now)
    // A failed write is ignored, and accepted is still set below.
    runCatching {
        acceptedFile(v.id).writeText(GenerexShots.json.encodeToString(GenerexPending.serializer(), acc))
    }
    accepted = acc
    return GenerexCapture(shots = read, tables = tables, info = chart)
}
