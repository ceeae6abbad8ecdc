package com.rentania.upspm.ui

import android.util.Log

import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.util.Images

import java.io.File

/** Makes an AI copy of a photo through the server and writes it next to the original.
 *
 * @param dir The visit's on-disk photo directory.
 * @param photo The original photo.
 * @param path Relative path the AI copy is written to.
 * @param client The server client performing the AI call.
 */
internal class AiPhotoMaker(
    private val dir: File,
    private val photo: Photo,
    private val path: String,
    private val client: ServerClient,
) {
    /** True = the AI copy exists (already there or freshly made); false = not made (no target
     * path, no input, or the call failed); null = the original is missing or empty.
     * @return The outcome described above.
     */
    suspend fun run(): Boolean? {
        // A missing or zero-byte original returns null before the target is checked, so callers
        // can tell it apart from a failed make.
        val src = FileStore.photoFile(dir, photo.file)?.takeIf { it.isFile && it.length() > 0 } ?: return null
        val dst = FileStore.photoFile(dir, path) ?: return false
        if (dst.isFile && dst.length() > 0) return true // already made
        // Elapsed time is logged in whole milliseconds, e.g. 1_534_000_000 ns logs 1534 ms.
        val t0 = System.nanoTime()
        return runCatching {
            // return@runCatching leaves only this lambda, so a null input still reaches the timing
            // log below as false.
            val sent = Images.forAi(src) ?: return@runCatching false
            Images.writeAiCopy(client.aiPhoto(sent), dst)
        }.onFailure {
            Log.i("AiPhoto", "${photo.id}: ${it.message}")
        }.getOrDefault(false).also { landed ->
            Log.i("AiPhoto", "${photo.id}: ${if (landed) "made" else "not made"} in ${(System.nanoTime() - t0) / 1_000_000} ms")
        }
    }
}
