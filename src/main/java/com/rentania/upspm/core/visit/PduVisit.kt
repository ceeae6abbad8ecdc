package com.rentania.upspm.core.visit

import com.rentania.upspm.core.legacy.PduImport
import java.time.Duration
import java.time.LocalDateTime

/**
 * Operations on a visit that belong to PDU work: the kind, the PDUs and the photographs.
 */
object PduVisit {

    /** Photographs taken within this many minutes of one another are read as one batch. */
    const val BATCH_MINUTES = 10L

    /**
     * Switch what the visit tests.
     *
     * The checklist is re-selected with [Checklist.itemsFor]; entries already present are kept by item id
     * and missing items get a blank entry. Switching to [UnitKind.PDU] on a visit without PDU sections
     * builds them from the parameter tables, or from [Pdu.sectionsFor] when there are none, and then
     * applies the readings.
     */
    fun setKind(v: Visit, kind: UnitKind): Visit {
        // Switching to PDU again is not a no-op when the visit has no PDU sections yet: they are
        // still built.
        val sameKind = UnitKind.of(v.unit.kind) == kind
        if (sameKind && (kind != UnitKind.PDU || v.pdus.isNotEmpty())) return v
        val unit = v.unit.copy(kind = kind.id)
        // Entries for items the new checklist lacks are dropped. If item ids repeat, the last
        // entry wins.
        val have = v.checklist.associateBy { it.itemId }
        val checklist = Checklist.itemsFor(unit).map { have[it.id] ?: ChecklistEntry(it.id) }
        var out = v.copy(unit = unit, checklist = checklist)
        // Existing PDU sections are never replaced.
        if (kind == UnitKind.PDU && out.pdus.isEmpty()) {
            // Sections from the parameter tables; the built-in sections when the tables give none.
            val fromTables = PduImport.fromTablesXml(v.parameterTablesXml).map(VisitFactory::carried)
            out = out.copy(pdus = fromTables.ifEmpty {
                Pdu.sectionsFor(unit, v.jobSummary, v.dropboxSourcePath)
            })
            // A single built-in section takes the visit's filled parameters as its readings.
            if (out.pdus.singleOrNull().takeIf { fromTables.isEmpty() } != null) {
                val from = v.parameters.filterValues { it.isNotBlank() }
                if (from.isNotEmpty()) {
                    val first = PduReads.apply(out.pdus.single(),
                        PduReads.map(from, v.parameterLabels, v.unit.parameterLayout)).first
                    out = out.copy(pdus = listOf(first))
                }
            }
            // This runs whichever source the sections came from.
            out = PduReads.applyAll(out)
        }
        return out
    }

    /**
     * Keeps "yyyy-MM-ddTHH:mm:ss" and drops any fraction or offset after it. Text that does not
     * parse gives null.
     */
    private fun at(s: String): LocalDateTime? =
        runCatching { LocalDateTime.parse(s.take(19)) }.getOrNull()

    /** True when two photographs were taken within [BATCH_MINUTES] of each other. */
    fun sameBatch(a: String, b: String): Boolean {
        // A photograph with an unreadable time is never in a batch.
        val x = at(a) ?: return false
        val y = at(b) ?: return false
        // Order does not matter. Minutes are truncated, so a 10 min 59 s gap counts as the same
        // batch and 11 min does not.
        return Duration.between(x, y).abs().toMinutes() <= BATCH_MINUTES
    }

    /**
     * The PDU an infrared photograph is most likely to be of: the one of the photograph taken just
     * before it, while that PDU is still on the visit and both photographs are in the same batch.
     * Empty otherwise.
     */
    fun defaultPdu(v: Visit, kind: PhotoKind, takenAt: String): String {
        if (!v.isPdu || kind != PhotoKind.INFRARED) return ""
        // Only the last photograph in the list is consulted.
        val prev = v.photos.lastOrNull() ?: return ""
        val id = prev.pduId
        return if (id.isNotBlank() && v.pdus.any { it.id == id } && sameBatch(prev.takenAt, takenAt)) id else ""
    }

    /**
     * File a photograph against a PDU, and carry that choice to the unfiled infrared photographs
     * that follow it in the same batch.
     *
     * A blank PDU id changes only the photograph that was asked about.
     */
    fun assign(v: Visit, photoId: String, pduId: String): Visit {
        // An unknown photograph id leaves the visit unchanged.
        val at = v.photos.indexOfFirst { it.id == photoId }
        if (at < 0) return v
        val batched = HashSet<String>()
        if (pduId.isNotBlank()) {
            var prev = v.photos[at]
            for (p in v.photos.drop(at + 1)) {
                // Each photograph is compared with the one before it, so a run can span more than
                // ten minutes overall. The run stops at the first non-infrared, already-filed or
                // out-of-batch photograph.
                if (p.kind != PhotoKind.INFRARED || p.pduId.isNotBlank() || !sameBatch(prev.takenAt, p.takenAt)) break
                batched.add(p.id)
                prev = p
            }
        }
        val photoz = v.photos.map {
            // The photograph asked about is filed whatever its kind.
            if (it.id == photoId || it.id in batched) it.copy(pduId = pduId) else it
        }
        val out = v.copy(photos = photoz)
        // Readings are applied only when filing, not when clearing.
        return if (pduId.isBlank()) out else PduReads.applyPhoto(out, photoId)
    }
}
