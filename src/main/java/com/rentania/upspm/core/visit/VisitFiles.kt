package com.rentania.upspm.core.visit

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Lists, hashes and compares the files a visit references. */
object VisitFiles {
    const val SHA_HEADER = "X-Content-Sha256"

    private val PATH = Regex("^(?:photos/|ibex/|generex/)[A-Za-z0-9_.-]+$|^signature\\.png$")
    /**
     * The regex allows dots, so a separate check is needed; it also rejects names merely
     * containing "..".
     */
    fun validPath(path: String) = PATH.matches(path) && !path.contains("..")

    /** Relative paths (photos/, ibex/, generex/, signature.png) referenced by [visit]. */
    fun paths(visit: Visit): List<String> = buildList {
        for (p in visit.photos) { add(p.file); p.enhancedFile?.let(::add); p.aiFile?.let(::add) }
        // Bare ibex names get the folder prefix so they can pass validPath.
        for (f in visit.ibexImageFiles) add(if (f.contains('/')) f else "ibex/$f")
        for (f in visit.generexCapture.files) add(f)
        if (visit.signature.imageFile.isNotBlank()) add(visit.signature.imageFile)
    }.filter(::validPath).distinct()

    /** Files in [dir] referenced by [visit] that exist and are > 0 bytes → (path, size, sha256).
     *  Only paths that pass [validPath] are looked up. */
    fun present(dir: File, visit: Visit): List<VisitFileInfo> =
        paths(visit).mapNotNull { p ->
            val f = File(dir, p)
            // Zero-byte files are skipped here, unlike onDisk, which lists them.
            if (f.isFile && f.length() > 0) VisitFileInfo(p, f.length(), sha256(f)) else null
        }

    /** Every file physically present under [dir] (photos/, ibex/, generex/, signature.png)
     *  with size + sha256. */
    fun onDisk(dir: File): List<VisitFileInfo> =
        buildList {
            for (sub in listOf("photos", "ibex", "generex"))
                // listFiles returns null for an absent folder, which is skipped; sorting by name
                // keeps the order stable.
                File(dir, sub).listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach {
                    add(VisitFileInfo("$sub/${it.name}", it.length(), sha256(it)))
                }
            val sig = File(dir, "signature.png")
            if (sig.isFile) add(VisitFileInfo("signature.png", sig.length(), sha256(sig)))
        }

    /** SHA-256 hex digest of [f]. */
    fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { s -> val b = ByteArray(64 * 1024); while (true) { val n = s.read(b); if (n < 0) break; d.update(b, 0, n) } }
        // The 32-byte digest becomes 64 lowercase hex characters.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /** SHA-256 hex digest of [bytes]. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Entries from [local] that are absent from [remote] or whose sha256 differs there. */
    fun missing(local: List<VisitFileInfo>, remote: List<VisitFileInfo>): List<VisitFileInfo> {
        val have = remote.associateBy { it.path }
        // A path absent from remote gives null, which never equals a digest, so it counts as
        // missing.
        return local.filter { have[it.path]?.sha256 != it.sha256 }
    }

    /**
     * What to move for one visit, given the remote inventory [remote].
     *
     * Local files whose digest already matches the remote copy are skipped. A differing file
     * that exists remotely and belongs to a photo taken on another device (both device ids
     * non-blank) is taken from the remote side; every other differing file is sent.
     *
     * [failedBefore] = paths that already failed; they are moved behind the others in the
     * send list (a stable partition — the original order is kept on both sides).
     */
    fun plan(
        visit: Visit,
        local: List<VisitFileInfo>,
        remote: List<VisitFileInfo>,
        device: String,
        failedBefore: Collection<String> = emptyList(),
    ): Plan {
        val have = remote.associateBy { it.path }
        val photoDevice = visit.photos.associate { it.file to it.device }
        val send = mutableListOf<VisitFileInfo>()
        val take = mutableListOf<VisitFileInfo>()
        for (l in local) {
            if (have[l.path]?.sha256 == l.sha256) continue
            val dev = photoDevice[l.path].orEmpty()
            when {
                // Taken only when a remote copy exists and both device ids are set and differ.
                // photoDevice holds only each photo's main file, so enhanced and AI files always
                // fall through to send.
                have[l.path] != null && device.isNotBlank() && dev.isNotBlank() && dev != device -> take += have[l.path]!!
                else -> send += l
            }
        }
        val deferred = failedBefore.toSet()
        // Sorting on a Boolean puts false before true, and sortedBy is stable, so deferred paths
        // go last while both groups keep their order.
        return Plan(send.sortedBy { it.path in deferred }, take)
    }

    data class Plan(val send: List<VisitFileInfo>, val take: List<VisitFileInfo>)
}
