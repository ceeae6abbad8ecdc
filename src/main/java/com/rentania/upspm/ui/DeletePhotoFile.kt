package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.FileStore
import java.io.File

/** Removes a photo's file. Returns null when the name does not resolve to a file in [dir],
 *  otherwise whether the delete succeeded. */
internal suspend fun deletePhotoFile(dir: File, name: String): Boolean? =
    FileStore.photoFile(dir, name)?.delete()
