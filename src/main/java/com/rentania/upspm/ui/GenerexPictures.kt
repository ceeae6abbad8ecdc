package com.rentania.upspm.ui

import android.graphics.Bitmap
import com.rentania.upspm.core.generex.GenerexScreens

/**
 * Bitmaps kept alongside the raw pictures; info may be null.
 */
class GenerexPictures(
    val tables: List<Bitmap>,
    val info: Bitmap?,
    val problems: List<String>,
    val raw: GenerexScreens.Pictures
)
