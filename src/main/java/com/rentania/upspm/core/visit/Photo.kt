package com.rentania.upspm.core.visit

import kotlinx.serialization.KeepGeneratedSerializer
import kotlinx.serialization.Serializable

/**
 * One photo on a job: id, kind, source file, caption and capture context.
 *
 * [inReport] null means the kind's default applies (every kind except
 * DISPLAY and UNSORTED is printed). [enhancedFile] and [aiFile] are
 * alternate renders kept beside the untouched [file]; [useOriginal]
 * forces the original, and [useClassic] turns the AI render off for
 * this photo. [irMaxC], [irMinC], [irSpotC], [irCamera] and
 * [irEmissivity] are the infrared camera's own readings, null when
 * absent. [pduId] links the photo to a PDU record, "" when unlinked.
 */
@KeepGeneratedSerializer
@Serializable(with = PhotoJson::class)
data class Photo(
    val id: String,
    val kind: PhotoKind,
    val file: String,
    val caption: String = "",
    val temperatureC: Double? = null,
    val takenAt: String = "",
    val aiReadAt: String = "",
    val inReport: Boolean? = null,
    val editedAt: String = "",
    val device: String = "",
    val enhancedFile: String? = null,
    val useOriginal: Boolean? = null,
    val aiFile: String? = null,
    val useClassic: Boolean? = null,
    val irMaxC: Double? = null,
    val irMinC: Double? = null,
    val irSpotC: Double? = null,
    val irCamera: String? = null,
    val irEmissivity: Double? = null,
    val pduId: String = ""
) {
    /**
     * An explicit inReport, false included, overrides the kind default.
     */
    val printed: Boolean get() = inReport ?: (kind != PhotoKind.DISPLAY && kind != PhotoKind.UNSORTED)
    /** The AI render is shown unless the original or the classic look is
     *  chosen, and only for kinds that support AI enhancement. */
    val showsAi: Boolean get() = aiFile != null && useOriginal != true &&
        useClassic != true && kind in AiPhotoEnhance.KINDS
    /**
     * AI wins over enhanced, so an enhanced render shows only when the AI one is not shown.
     * useClassic does not block it, so choosing classic falls back to the enhanced file when
     * present.
     */
    val showsEnhanced: Boolean get() = enhancedFile != null && useOriginal != true &&
        !showsAi && kind in PhotoEnhance.KINDS
    /**
     * Priority is AI render, then enhanced, then the original; useOriginal true always yields
     * file.
     */
    val printPath: String get() = when {
        // showsAi already required aiFile non-null, so the !! cannot throw.
        showsAi -> aiFile!!
        showsEnhanced -> enhancedFile!!
        else -> file
    }

}
