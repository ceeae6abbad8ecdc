/*
 * Reconciles two copies of a visit's photo metadata, along with photo deletions, photo readings
 * and the generex capture. stateOf takes the exchanged subset as a State, and hash fingerprints it
 * so two copies can be compared. merge folds another State into a local visit: deletions from
 * either side win, shared photos go through newer, and readings and the capture are adopted only
 * under narrow conditions. mergeLegacy, arrived and stamp adjust incoming or edited visits before
 * merging, and the missing* helpers list referenced files that are absent or empty under a
 * directory.
 */
package com.rentania.upspm.core.visit

import com.rentania.upspm.core.time.Stamps
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Merge rules for the photo metadata of visits.
 */
object PhotoSync {

    /**
     * encodeDefaults makes default-valued fields part of the hash, and explicitNulls = false
     * leaves null fields such as devices out of the encoded text.
     */
    private val json = Json { encodeDefaults = true; explicitNulls = false }

    @Serializable
    data class State(
        val photos: List<@Serializable(with = PhotoJson::class) Photo> = emptyList(),
        val deletedPhotoIds: List<String> = emptyList(),
        val readings: List<Suggestion> = emptyList(),
        val generex: GenerexCapture? = null,
        val devices: Map<String, String>? = null,
    )

    /**
     * Keeps only readings whose source is one of this visit's photos, and drops a capture that has
     * no files, so neither is sent without what it refers to.
     */
    fun stateOf(v: Visit): State {
        val owned = v.photos.mapTo(mutableSetOf()) { it.id }
        return State(
            photos = v.photos,
            deletedPhotoIds = v.deletedPhotoIds,
            readings = v.suggestions.filter { it.kind == "readings" && it.source in owned },
            generex = v.generexCapture.takeIf { it.files.isNotEmpty() },
        )
    }

    /**
     * The hash follows encoded field and list order, so the same photos in a different order give
     * a different hash.
     */
    fun hash(s: State): String = VisitFiles.sha256(json.encodeToString(s).toByteArray())

    /**
     * Compares only user-visible content; id, takenAt, editedAt, device and the ir* fields are
     * ignored.
     */
    fun sameContent(a: Photo, b: Photo): Boolean =
        a.kind == b.kind && a.caption == b.caption && a.temperatureC == b.temperatureC &&
            a.inReport == b.inReport && a.aiReadAt == b.aiReadAt &&
            a.file == b.file && a.enhancedFile == b.enhancedFile &&
            a.useOriginal == b.useOriginal && a.aiFile == b.aiFile &&
            a.useClassic == b.useClassic

    fun merge(mine: Visit, theirs: State, assume: ZoneId = ZoneOffset.UTC): Visit {
        // Deletions are a union with local entries first, so a photo deleted on either side is
        // dropped even if the other side edited it later.
        val deleted = (mine.deletedPhotoIds + theirs.deletedPhotoIds).distinct()
        val gone = deleted.toSet()
        val theirByPhoto = theirs.photos.associateBy { it.id }
        val mineByPhoto = mine.photos.associateBy { it.id }
        val reconciled = mine.photos
            .filter { it.id !in gone }
            .map { theirByPhoto[it.id]?.let { t -> newer(it, t, assume) } ?: it }
        // Only photos new to this visit are added, and for a duplicated id the first copy in
        // theirs wins.
        val adopted = theirs.photos
            .filter { it.id !in gone && it.id !in mineByPhoto }
            .distinctBy { it.id }
        val photos = reconciled + adopted
        val photoIds = photos.mapTo(mutableSetOf()) { it.id }
        // Readings are adopted only for kept photos that have none locally
        // and have not been read yet.
        val existingSuggestionSources = mine.suggestions
            .filter { it.kind == "readings" }
            .mapTo(mutableSetOf()) { it.source }
        val existingSuggestionIds = mine.suggestions.mapTo(mutableSetOf()) { it.id }
        val adoptedReadings = theirs.readings
            .filter {
                // A reading is skipped if its id already exists locally, if its photo already has
                // a local reading, or if the local photo has aiReadAt set; photos adopted in this
                // merge have no local entry, so their readings always pass that last check.
                it.kind == "readings" &&
                    it.source in photoIds &&
                    it.id !in existingSuggestionIds &&
                    it.source !in existingSuggestionSources &&
                    mineByPhoto[it.source]?.aiReadAt.isNullOrBlank()
            }
            .distinctBy { it.source }
        val capture =
            theirs.generex?.takeIf {
                // The incoming capture replaces the local one only when its acceptedAt is strictly
                // greater; on a tie the local capture stays.
                it.files.isNotEmpty() && it.acceptedAt > mine.generexCapture.acceptedAt
            }
        // Returning the same instance when nothing changed lets callers detect a no-op merge
        // without comparing contents.
        if (
            photos == mine.photos &&
                deleted == mine.deletedPhotoIds &&
                adoptedReadings.isEmpty() &&
                capture == null
        ) return mine
        return mine.copy(
            photos = photos,
            deletedPhotoIds = deleted,
            suggestions = mine.suggestions + adoptedReadings,
            generexCapture = capture ?: mine.generexCapture,
        )
    }

    /** Merges against the state of another visit. */
    fun merge(mine: Visit, theirs: Visit, assume: ZoneId = ZoneOffset.UTC): Visit =
        merge(mine, stateOf(theirs), assume)

    /**
     * On equal or unordered edit stamps a, the local copy, wins; takenAt and device keep a's value
     * unless it is blank.
     */
    private fun newer(a: Photo, b: Photo, assume: ZoneId): Photo {
        val w = if (later(b.editedAt, a.editedAt, assume)) b else a
        return w.copy(
            aiReadAt = latest(a.aiReadAt, b.aiReadAt, assume),
            takenAt = a.takenAt.ifBlank { b.takenAt },
            editedAt = latest(a.editedAt, b.editedAt, assume),
            device = a.device.ifBlank { b.device },
            // File paths and readings fields fall back field-by-field
            // when the winning copy lacks them.
            enhancedFile = w.enhancedFile ?: a.enhancedFile ?: b.enhancedFile,
            aiFile = w.aiFile ?: a.aiFile ?: b.aiFile,
            irMaxC = w.irMaxC ?: a.irMaxC ?: b.irMaxC,
            irMinC = w.irMinC ?: a.irMinC ?: b.irMinC,
            irSpotC = w.irSpotC ?: a.irSpotC ?: b.irSpotC,
            irCamera = w.irCamera ?: a.irCamera ?: b.irCamera,
            irEmissivity = w.irEmissivity ?: a.irEmissivity ?: b.irEmissivity,
        )
    }

    /** Strict instant ordering; falls back to string order when neither stamp parses. */
    fun later(a: String, b: String, assume: ZoneId): Boolean {
        // An unparseable stamp is never later than a parseable one, so a blank local stamp loses
        // to any readable incoming stamp.
        val ia = Stamps.instant(a, assume)
        val ib = Stamps.instant(b, assume)
        // With neither stamp parseable, plain string order decides, which is only meaningful for
        // stamps in the same text format.
        if (ia == null && ib == null) return a > b
        if (ia == null) return false
        if (ib == null || ia > ib) return true
        // Equal instants give false in both directions, which latest relies on to detect a tie.
        return false
    }

    /**
     * Example: a zoneless stamp read in assume and a zoned stamp naming the same instant tie in
     * both later calls, so the zoned one is returned.
     */
    private fun latest(a: String, b: String, assume: ZoneId): String =
        when {
            later(b, a, assume) -> b
            // When neither is later, a zoned stamp wins over a zoneless one.
            later(a, b, assume) -> a
            !a.zoned() && b.zoned() -> b
            else -> a
        }

    /**
     * A stamp counts as zoned when Stamps can read it but plain ISO LocalDateTime parsing fails,
     * meaning it carries an offset or zone.
     */
    private fun String.zoned(): Boolean =
        Stamps.instant(this) != null && runCatching { LocalDateTime.parse(trim()) }.isFailure

    /**
     * Converts zoneless edit stamps of incoming photos from [zone] to UTC,
     * unless the stored copy already carries the same stamp.
     */
    fun arrived(
        incoming: List<Photo>,
        stored: List<Photo>,
        zone: ZoneId,
    ): List<Photo> {
        // Stored copies are looked up by id to detect stamps that were already converted on an
        // earlier arrival.
        val storedById = stored.associateBy { it.id }
        return incoming.map { photo ->
            if (photo.editedAt.isBlank() || photo.editedAt.zoned()) return@map photo
            val unchanged = storedById[photo.id]?.editedAt == photo.editedAt
            // An unchanged zoneless stamp is left as stored, which stops it from being shifted by
            // the zone offset again on every arrival.
            if (unchanged) return@map photo
            val converted = Stamps.toUtc(photo.editedAt, zone)
            // When conversion yields an empty string, the photo is kept as it arrived.
            if (converted.isEmpty()) photo else photo.copy(editedAt = converted)
        }
    }

    /**
     * Incoming visit fields remain authoritative. Local photos missing
     * from the incoming visit are kept only when they carry a device;
     * otherwise they are treated as deleted.
     */
    fun mergeLegacy(before: Visit, incoming: Visit, now: String): Visit {
        // Local photos absent from the incoming visit become deletions unless they carry a device.
        val incomingIds = incoming.photos.mapTo(mutableSetOf()) { it.id }
        val deleted =
            (
                before.deletedPhotoIds +
                    before.photos
                        .filter { it.id !in incomingIds && it.device.isBlank() }
                        .map { it.id }
                ).distinct()
        val gone = deleted.toSet()
        val localMeta = before.photos.associateBy { it.id }
        val updated = incoming.photos.filter { it.id !in gone }.map { p ->
            val old = localMeta[p.id]
            when {
                old == null -> p
                // A local copy with a device, or with the same content, is kept whole; otherwise
                // the incoming content is taken, stamped now and left without a device.
                old.device.isNotBlank() || sameContent(p, old) -> old
                else -> p.copy(editedAt = now, device = "")
            }
        }
        // What remains are local photos with a device that the incoming visit lacks and that were
        // not already deleted.
        val keptLegacy =
            before.photos.filter { it.id !in incomingIds && it.id !in gone }
        val keptIds = keptLegacy.mapTo(mutableSetOf()) { it.id }
        val incomingSuggestionIds =
            incoming.suggestions.mapTo(mutableSetOf()) { it.id }
        // Local readings survive only for these kept photos, and only where the incoming
        // suggestions do not already hold the same id.
        val keptReadings =
            before.suggestions.filter {
                it.kind == "readings" &&
                    it.source in keptIds &&
                    it.id !in incomingSuggestionIds
            }
        return incoming.copy(
            photos = updated + keptLegacy,
            deletedPhotoIds = deleted,
            suggestions = incoming.suggestions + keptReadings,
        )
    }

    /** Stamps photos whose content changed while their edit time stayed the same. */
    fun stamp(before: Visit, after: Visit, now: String): Visit {
        // The same list instance means no photo was touched, so scanning is skipped.
        if (before.photos === after.photos) return after
        val old = before.photos.associateBy { it.id }
        var changed = false
        val photos =
            after.photos.map { p ->
                val b = old[p.id]
                // New photos, photos whose editedAt was already changed, and photos with unchanged
                // content are passed through untouched.
                if (b == null || p.editedAt != b.editedAt || sameContent(b, p)) {
                    p
                } else {
                    changed = true
                    p.copy(editedAt = now)
                }
            }
        // after is returned as the same instance when no stamp was needed.
        return if (changed) after.copy(photos = photos) else after
    }

    /**
     * Recording the id as deleted stops a later merge from re-adopting the photo from another
     * copy.
     */
    fun remove(v: Visit, id: String): Visit =
        v.copy(
            photos = v.photos.filterNot { it.id == id },
            deletedPhotoIds = (v.deletedPhotoIds + id).distinct(),
        )

    /** Photos whose original file is missing or empty, optionally printed ones only. */
    fun missingFiles(dir: File, v: Visit, printedOnly: Boolean = false): List<Photo> =
        v.photos.filter { p ->
            (!printedOnly || p.printed) &&
                FileStore.validPhotoFile(p.file) &&
                !FileStore.photoFile(dir, p.file)?.let { it.isFile && it.length() > 0 }.orFalse()
        }

    /**
     * Missing or empty photo files, including the enhanced and AI derivatives.
     */
    fun missingPaths(dir: File, v: Visit): List<String> =
        v.photos
            .flatMap { listOfNotNull(it.file, it.enhancedFile, it.aiFile) }
            .distinct()
            .filter { path ->
                path.startsWith("photos/") &&
                    FileStore.validPhotoFile(path) &&
                    !FileStore.photoFile(dir, path)?.let { it.isFile && it.length() > 0 }.orFalse()
            }

    /**
     * Capture paths are checked directly under dir, and only those that pass validPath and start
     * with "generex/".
     */
    fun missingGenerexFiles(dir: File, v: Visit): List<String> =
        v.generexCapture.files.filter { relative ->
            VisitFiles.validPath(relative) &&
                relative.startsWith("generex/") &&
                !File(dir, relative).let { it.isFile && it.length() > 0 }
        }

    /**
     * In missingFiles and missingPaths, a path photoFile cannot resolve yields null, and the
     * negated fallback to false makes it count as missing.
     */
    private fun Boolean?.orFalse(): Boolean = this ?: false
}
