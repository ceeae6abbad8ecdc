package com.rentania.upspm.data

import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFiles
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.locks.Lock

/**
 * Abgleich der Fotos eines Besuchs mit dem Buero-Server: Fotostand ueber
 * [ServerClient.photoSync] und [PhotoSync.merge], Dateien nach [VisitFiles.plan].
 */
class PhotoSyncer(
    private val repo: VisitRepository,
    private val server: () -> ServerClient?,
    /** Das aktuelle Abbild des Datensatzes im Speicher, `null` wenn keins vorliegt. */
    private val live: (String) -> Visit?,
    /** Wendet eine Aenderung auf den Datensatz an. @return ob geschrieben wurde. */
    private val apply: (visitId: String, change: (Visit) -> Visit) -> Boolean,
    private val onFile: (visitId: String) -> Unit = {},
    private val recordLock: () -> Lock? = { null },
    /** Kennung dieses Geraets, bei jedem Lauf neu gelesen. */
    private val device: () -> String = { "" },
) {
    /** Demo- und Import-Besuche werden nie abgeglichen; sonst nur Besuche mit Fotos,
     *  geloeschten Fotos oder Generex-Dateien. */
    fun eligible(v: Visit): Boolean =
        !v.id.startsWith("imp-") && !DemoWorld.isDemoVisit(v) &&
            (v.photos.isNotEmpty() || v.deletedPhotoIds.isNotEmpty() || v.generexCapture.files.isNotEmpty())

    /** Dieselbe Entscheidung anhand der Listenzeile. */
    fun eligible(v: VisitSummary): Boolean =
        !v.isDoc && !DemoWorld.isDemoVisit(v) && v.hasPhotoFiles

    /** Gibt es etwas zu tun? Ja, wenn der Fotostand nicht bestaetigt ist, die Dateien
     *  nicht in Ordnung sind oder beim Herunterladen noch Dateien fehlen. */
    fun needsWork(v: Visit, download: Boolean): Boolean {
        // The stored hash is compared with the hash of the visit as passed in.
        if (!eligible(v)) return false
        val st = repo.loadPhotoSync(v.id)
        val dir = repo.visitDir(v.id)
        return st.confirmedHash != PhotoSync.hash(PhotoSync.stateOf(v)) ||
            !st.filesOk ||
            (download && (PhotoSync.missingPaths(dir, v).isNotEmpty() ||
                PhotoSync.missingGenerexFiles(dir, v).isNotEmpty()))
    }

    /** [filesOk] `null` laesst den bisherigen Wert stehen. */
    fun markInSync(v: Visit, filesOk: Boolean? = null) {
        // Other fields of the earlier state are kept, and the error is cleared.
        val prior = repo.loadPhotoSync(v.id)
        repo.savePhotoSync(
            v.id,
            prior.copy(
                confirmedHash = PhotoSync.hash(PhotoSync.stateOf(v)),
                filesOk = filesOk ?: prior.filesOk, lastError = "",
            ),
        )
    }

    /** Ist der heutige Fotostand des Besuchs vom Server bestaetigt? */
    fun confirmed(v: Visit): Boolean =
        repo.loadPhotoSync(v.id).confirmedHash == PhotoSync.hash(PhotoSync.stateOf(v))

    /* Ein abgeschlossener, nie abgeglichener Besuch, dessen Fotodateien allesamt
     * auf dem Geraet fehlen, gilt als abgeglichen. */
    fun settleHistory(v: Visit): Boolean {
        // A blank hash means this visit was never confirmed.
        if (!v.completed || repo.loadPhotoSync(v.id).confirmedHash.isNotBlank()) return false
        // A completed visit without photos also passes, because zero missing files equals zero
        // photos.
        if (PhotoSync.missingFiles(repo.visitDir(v.id), v).size != v.photos.size) return false
        markInSync(v, filesOk = true)
        return true
    }

    /** Gleicht EINEN Besuch ab: Fotostand, Hochladen der Dateien und, mit [download],
     *  Holen fehlender Dateien vom Server. */
    fun syncVisit(id: String, download: Boolean = true): Outcome {
        // Without a server nothing is stored, and a retry is not suggested.
        val s = server() ?: return Outcome(error = "no office server", retry = false)
        // Local time without fractions of a second.
        val now = LocalDateTime.now().withNano(0).toString()
        val dir = repo.visitDir(id)
        val prior = repo.loadPhotoSync(id)
        return try {
            // Gegen das Abbild im Speicher, die Platte nur als Rueckfall.
            val v0 = live(id) ?: repo.loadVisit(id)
            val sent = PhotoSync.stateOf(v0)

            var state: PhotoSync.State? = null
            try {
                state = s.photoSync(id, sent)
            } catch (nf: ServerClient.NotFound) {
                // Ein noch offener Besuch wird unten erst hochgeladen.
                if (v0.completed) {
                    // A completed visit is not uploaded from here. Its photo state waits until the
                    // visit itself reaches the server.
                    val err = "the visit is not on the office server yet; it goes up with the visit"
                    repo.savePhotoSync(id, prior.copy(lastError = err, lastTriedAt = now))
                    return Outcome(error = err, retry = false)
                }
            }

            // A null state here means the server did not know this still open visit. It is
            // uploaded under the record lock, and its base and version are stored before the photo
            // state is sent again.
            if (state == null) {
                val lock = recordLock()
                lock?.lock()
                try {
                    val put = s.putVisit(v0)
                    repo.saveBase(id, v0)
                    repo.saveSync(id, repo.loadSync(id).copy(serverVersion = put.version))
                } finally {
                    lock?.unlock()
                }
            }
            val reply = state ?: s.photoSync(id, sent)

            var unchangedMeanwhile = false
            // The check runs inside the change on the current record. So it compares with what is
            // written, not with the earlier snapshot.
            apply(id) { cur ->
                unchangedMeanwhile = PhotoSync.stateOf(cur) == sent
                PhotoSync.merge(cur, reply, ZoneId.systemDefault())
            }

            // Hat sich der Fotostand zwischendurch nicht geaendert, gilt der
            // zusammengefuehrte Stand als bestaetigt, sonst nur der gesendete.
            val v = live(id) ?: repo.loadVisit(id)
            val confirmedHash = if (unchangedMeanwhile) PhotoSync.hash(PhotoSync.stateOf(v))
            else PhotoSync.hash(sent)

            // Nur gueltige Pfade unter "generex/" bzw. "photos/" werden abgeglichen.
            val generexFiles = v.generexCapture.files.filter {
                it.startsWith("generex/") && VisitFiles.validPath(it)
            }
            val generexPaths = generexFiles.toSet()
            val photoPaths = v.photos
                .flatMap { listOfNotNull(it.file, it.enhancedFile, it.aiFile) }
                .filter { it.startsWith("photos/") && VisitFiles.validPath(it) }
                .toSet() + generexPaths

            // Server and local files not referenced by this visit are left out of the plan.
            val remote = s.files(id).filter { it.path in photoPaths }
            val local = VisitFiles.present(dir, v).filter { it.path in photoPaths }
            val plan = VisitFiles.plan(v, local, remote, device(), prior.failedPaths)

            var sentFiles = 0
            var failed = 0
            val failedPaths = ArrayList<String>()
            var lastFailure = ""
            // Nach drei Fehlschlaegen in Folge wird der Rest nicht mehr versucht.
            var inARow = 0
            // Only consecutive failures count, since a success resets the counter. With results
            // fail, fail, fail, every later file is counted as failed without being tried.
            for (f in plan.send) {
                if (inARow >= 3) {
                    failed++
                    failedPaths.add(f.path)
                    continue
                }
                val ok = try {
                    val bytes = File(dir, f.path).readBytes()
                    // An empty file counts as a failure. The upload counts as done only if the
                    // hash the server returns equals the sha256 of the bytes sent.
                    bytes.isNotEmpty() && s.putFile(id, f.path, bytes) == VisitFiles.sha256(bytes)
                } catch (e: IOException) {
                    lastFailure = e.message ?: "failed"; false
                }
                if (ok) { sentFiles++; inARow = 0 }
                else { failed++; failedPaths.add(f.path); inARow++ }
            }

            val onServer = remote.map { it.path }.toSet()
            var received = 0
            fun land(path: String, bytes: ByteArray) {
                val target = File(dir, path)
                target.parentFile?.mkdirs()
                // Erst in eine Teildatei schreiben, dann atomar an ihren Platz schieben.
                val part = File(target.parentFile, target.name + ".part")
                part.writeBytes(bytes)
                Files.move(
                    part.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
                received++
                onFile(id)
            }
            for (path in (if (download) PhotoSync.missingPaths(dir, v) else emptyList())) {
                // Only paths the server lists are fetched. A NotFound or empty reply skips the
                // path and does not add to the failure count.
                if (path !in onServer) continue
                val bytes = try {
                    s.photoBytes(id, path.substringAfter("photos/"))
                } catch (nf: ServerClient.NotFound) {
                    continue
                }
                if (bytes.isEmpty()) continue
                land(path, bytes)
            }

            // Vom Server zu holende Dateien werden gegen ihren sha256 geprueft.
            for (r in plan.take) {
                val bytes = try {
                    // Photos and Generex files alike are fetched by their path in the visit.
                    s.fileBytes(id, r.path)
                } catch (nf: ServerClient.NotFound) {
                    continue
                }
                if (bytes.isNotEmpty()) {
                    // A file whose hash does not match the plan is dropped silently and not
                    // counted as received.
                    if (VisitFiles.sha256(bytes) == r.sha256) land(r.path, bytes)
                }
            }

            for (path in (if (download) PhotoSync.missingGenerexFiles(dir, v) else emptyList())) {
                if (path !in onServer) continue
                val bytes = try {
                    s.fileBytes(id, path)
                } catch (nf: ServerClient.NotFound) { continue }
                if (bytes.isNotEmpty()) land(path, bytes)
            }

            // This is counted again after the downloads, so it reports what is still absent now.
            val stillMissing = PhotoSync.missingPaths(dir, v).size +
                PhotoSync.missingGenerexFiles(dir, v).size
            // Example: two failures with last message "timeout" give "2 photo file(s) did not
            // arrive at the server: timeout".
            val error = if (failed > 0) "$failed photo file(s) did not arrive at the server" +
                lastFailure.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
            else ""
            // Fotos anderer Geraete, die noch nicht auf dem Server liegen.
            val mine = device()
            // Photos with a blank device or from this device are never listed.
            val lacks = v.photos
                .filter { it.device.isNotBlank() && it.device != mine && it.file !in onServer }
                .map { it.file }

            // Files count as in order only when no upload failed. Failed paths are passed to the
            // next plan.
            repo.savePhotoSync(id, PhotoSyncState(
                confirmedHash, failed == 0, error, now, failedPaths, lacks,
                prior.deviceNames + reply.devices.orEmpty(),
            ))
            Outcome(sentFiles, received, stillMissing, error)
        } catch (e: IOException) {
            val msg = e.message ?: "failed"
            repo.savePhotoSync(id, prior.copy(lastError = msg, lastTriedAt = now))
            Outcome(error = msg)
        } catch (e: RuntimeException) {
            val msg = e.message ?: e.javaClass.simpleName
            repo.savePhotoSync(id, prior.copy(lastError = msg, lastTriedAt = now))
            Outcome(error = msg)
        }
    }

    data class Outcome(
        val sent: Int = 0,
        val received: Int = 0,
        val stillMissing: Int = 0,
        val error: String = "",
        val retry: Boolean = true,
    )
}
