package com.rentania.upspm.data

import com.rentania.upspm.ui.HomeIndex
import java.io.File

/**
 * Previous-report PDFs cached in [dir], one file per visit, kept within
 * [capBytes].
 */
class PreviousReports(
    private val dir: File,
    private val capBytes: Long = CAP_BYTES,
) {
    /**
     * A zero-length file counts as not cached, so a failed or empty write is never handed out.
     */
    fun file(visitId: String): File? = fileFor(visitId).takeIf { it.isFile && it.length() > 0 }

    /** Stores a fetched PDF for [visitId] and returns its file. */
    fun put(visitId: String, bytes: ByteArray): File {
        dir.mkdirs()
        val f = fileFor(visitId)
        // Write to a temporary file first, then rename it into place.
        val tmp = File(dir, f.name + ".part").also { it.writeBytes(bytes) }
        // If the first rename fails, for example because the target already exists, the old file
        // is deleted and the rename retried once.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        return f
    }

    fun remove(visitId: String) { fileFor(visitId).delete() }

    /**
     * These are sanitised names, so they may differ from the visit ids originally passed in.
     */
    fun ids(): Set<String> =
        (dir.listFiles { f -> f.name.endsWith(".pdf") } ?: emptyArray())
            .map { it.name.removeSuffix(".pdf") }.toSet()

    fun totalBytes(): Long =
        (dir.listFiles { f -> f.name.endsWith(".pdf") } ?: emptyArray())
            .sumOf { it.length() }

    /** How much more the cache may hold before it reaches the cap. */
    fun room(): Long = (capBytes - totalBytes()).coerceAtLeast(0)

    /**
     * Deletes leftover `.part` files and every cached PDF not named in [keep],
     * then, while still over the cap, deletes kept PDFs starting from the end
     * of [keep]. Returns the number of files deleted.
     */
    @Suppress("ReturnCount")
    fun keepOnly(keep: List<String>): Int {
        var n = 0
        // Ids are sanitised the same way as file names, so the comparison matches what is on disk.
        val wanted = keep.map(::safe).toSet()
        dir.listFiles()?.forEach { f ->
            val stray = f.name.endsWith(".part") ||
                (f.name.endsWith(".pdf") && f.name.removeSuffix(".pdf") !in wanted)
            if (stray && f.delete()) n++
        }
        // keep is ordered most-valued-first: evict in reverse so the most
        // valued reports survive.
        keep.asReversed().forEach { id ->
            if (totalBytes() <= capBytes) return@forEach
            // The total is measured again before each deletion, so eviction stops once the cache
            // fits under the cap.
            val f = fileFor(id)
            if (f.isFile && f.delete()) n++
        }
        return n
    }

    private fun fileFor(visitId: String) = File(dir, safe(visitId) + ".pdf")

    companion object {
        // 150 MiB, that is 157,286,400 bytes.
        const val CAP_BYTES: Long = 150L * 1024 * 1024
        // 5 MiB, that is 5,242,880 bytes.
        const val METERED_MAX_BYTES: Long = 5L * 1024 * 1024

        // Characters outside letters, digits, dot, underscore and hyphen become "_", so "a/b" and
        // "a:b" share the file "a_b.pdf".
        private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")

        /**
         * The previous reports to have on hand: for each open visit (and each
         * work order, via its started visit) the report [previousOf] names for
         * its unit, newest visits first, one entry per report.
         */
        fun wanted(
            summaries: List<VisitSummary>,
            previousOf: (unit: String, before: String) -> String?,
        ): List<Want> {
            val home = HomeIndex(summaries)
            val asks = summaries.mapNotNull { v ->
                if (v.unitId.isBlank()) null
                else if (v.isDoc && v.workOrder) {
                    when (val s = home.startedFor(v)) {
                        // No started visit: ask relative to the work order itself.
                        null -> Triple(v.unitId, v.id, v.startedAt)
                        // Started visit still open: ask relative to it.
                        else -> if (!s.completed) Triple(v.unitId, s.id, v.startedAt) else null
                    }
                } else if (!v.isDoc && !v.completed) {
                    Triple(v.unitId, v.id, v.startedAt)
                } else null
            }
            val out = LinkedHashMap<String, Want>()
            // Newest asks come first, and putIfAbsent keeps the first unit seen for a report
            // shared by several visits.
            asks.sortedByDescending { it.third }.forEach { (unit, before) ->
                val prev = previousOf(unit, before) ?: return@forEach
                out.putIfAbsent(prev, Want(unit, prev))
            }
            return out.values.toList()
        }
    }

    data class Want(val unitId: String, val visitId: String)
}
