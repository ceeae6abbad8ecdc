package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.time.LocalDateTime

/**
 * Claims the files already saved in the visit folder, without changing those files, and saves
 * them as a reviewed pending read. Returns false if any of those files is missing.
 */
internal suspend fun GenerexShots.rebuildOk(v: Visit): Boolean {
    val dir = repo.visitDir(v.id)
    val capture = v.generexCapture
    // Every file is checked before anything is written, so a missing file leaves the visit and
    // pending read untouched.
    if (capture.shots.any { !File(dir, it).isFile }) return false
    // A failed write here does not stop the rebuild.
    runCatching { rereadFile(v.id).writeText(capture.acceptedAt) }
    // Photo ids are kept only when the accepted shots list matches exactly, including order.
    val saved = accepted?.takeIf { it.shots == capture.shots }
    save(GenerexPending(
        v.id, capture.shots, saved?.fromPhotos.orEmpty(), null,
        LocalDateTime.now().withNano(0).toString(), reopened = true,
    ))
    return true
}
