package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.util.ArgbBitmaps

/** Renders the review's table pictures and info picture; on failure returns empty pictures with the reason as a problem. */
internal suspend fun GenerexShots.makePictures(
    review: GenerexScreens.Review,
    pending: GenerexPending,
): GenerexPictures = try {
    // Only as many shots as the review has reads are passed on, so any extra shots are ignored.
    val pictures = GenerexScreens.pictures(review, shots(pending).take(review.reads.size))
    GenerexPictures(
        tables = pictures.tables.map { ArgbBitmaps.toBitmap(it) },
        info = pictures.info?.let { ArgbBitmaps.toBitmap(it) },
        problems = pictures.problems,
        raw = pictures,
    )
} catch (e: Throwable) {
    // Any failure, not just exceptions, still yields a complete value whose rendered pictures are
    // empty and whose single problem gives the message or class name.
    GenerexPictures(
        tables = emptyList(), info = null,
        problems = listOf("The pictures could not be made: ${e.message ?: e.javaClass.simpleName}"),
        raw = GenerexScreens.Pictures(emptyList(), null, emptyList()),
    )
}
