package com.rentania.upspm.ui

import java.io.File

/** Names of the non-empty regular files in a directory; empty when the directory can't be listed.
 *
 * @param dir The directory to list.
 */
internal class StrayPhotoNames(
    private val dir: File,
) {
    /**
     * listFiles is null when the directory can't be listed; zero-byte files and subdirectories are
     * skipped.
     */
    suspend fun run(): List<String> = dir.listFiles()
        ?.filter { it.isFile && it.length() > 0 }?.map { it.name }.orEmpty()
}
