package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.FileStore

import java.io.File

/** Deletes the AI copy of a photo from the visit's directory.
 *
 * @param dir The visit's on-disk photo directory.
 * @param path Relative path of the AI copy.
 */
internal class RemoveAiPhoto(
    private val dir: File,
    private val path: String,
) {
    /**
     * Null when photoFile gives no file for the path; false when the delete fails.
     */
    suspend fun run(): Boolean? = FileStore.photoFile(dir, path)?.delete()
}
