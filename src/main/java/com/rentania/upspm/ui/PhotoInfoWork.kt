package com.rentania.upspm.ui

import com.rentania.upspm.core.thermal.FlirJpeg

/** Parse the FLIR metadata of a pending photo; files over 40 MiB are skipped, failures give null. */
internal class PhotoInfoWork(private val photo: AppViewModel.PendingPhoto) {
    suspend operator fun invoke(): FlirJpeg.Info? = runCatching {
        // Size is checked before reading, so larger files are never loaded; the limit is
        // 41,943,040 bytes.
        if (photo.file.length() > 40L * 1024 * 1024) null else FlirJpeg.read(photo.file.readBytes())
    }.getOrNull()
}
