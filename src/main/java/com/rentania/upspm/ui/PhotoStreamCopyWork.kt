package com.rentania.upspm.ui

/** Copy an opened image stream into the pending photo's file.
 *  True only if a stream was opened, copied without error, and the file is a non-empty image. */
internal class PhotoStreamCopyWork(
    private val photo: AppViewModel.PendingPhoto,
    private val open: () -> java.io.InputStream?) {
    suspend operator fun invoke(): Boolean = runCatching {
        // A null stream or a copy exception gives false, and the image check is skipped.
        open()?.use { inp -> photo.file.outputStream().use { inp.copyTo(it) } } != null
    }.let { if (it.getOrDefault(false)) photo.file.run { length() > 0 && com.rentania.upspm.util.SharedImages.looksLikeImage(this) } else false }
}
