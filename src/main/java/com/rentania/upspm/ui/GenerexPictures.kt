package com.rentania.upspm.ui

import android.graphics.Bitmap
import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.util.ArgbBitmaps
import java.io.File

/**
 * Bitmaps kept alongside the raw pictures; info may be null.
 */
class GenerexPictures(
    val tables: List<Bitmap>,
    val info: Bitmap?,
    val problems: List<String>,
    val raw: GenerexScreens.Pictures
) {
    companion object {
        /**
         * The [review]'s table and info pictures, cut from the kept screenshots [shots] under [dir];
         * when they can't be made, no pictures and the reason as the one problem.
         */
        fun build(dir: File, shots: List<String>, review: GenerexScreens.Review): GenerexPictures = try {
            val read = shots.take(review.reads.size).map { f ->
                ArgbBitmaps.shot(File(dir, f)) ?: error("${f.substringAfterLast('/')} is no longer a picture")
            }
            val pictures = GenerexScreens.pictures(review, read)
            GenerexPictures(pictures.tables.map(ArgbBitmaps::toBitmap), pictures.info?.let(ArgbBitmaps::toBitmap), pictures.problems, pictures)
        } catch (e: Exception) {
            GenerexPictures(emptyList(), null, listOf("The pictures could not be made: ${e.message ?: e.javaClass.simpleName}"),
                GenerexScreens.Pictures(emptyList(), null, emptyList()))
        }
    }
}
