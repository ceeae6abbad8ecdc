package com.rentania.upspm.ui

import java.io.File

/** Deletes the given shared files; the result of each delete is ignored. */
internal suspend fun dropSharedFiles(files: List<File>) {
    // delete() returns false rather than throwing, so one failed delete never stops the rest.
    for (f in files) f.delete()
}
