package com.rentania.upspm.ui

import java.io.File

/** Deletes the given files, ignoring whether each delete succeeds.
 *
 * @param files The files to delete.
 */
internal class DeleteSharedFiles(
    private val files: List<File>,
) {
    suspend fun run() {
        // A false return from delete doesn't stop the loop; later files are still tried.
        files.forEach { it.delete() }
    }
}
