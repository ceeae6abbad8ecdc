/*
 * Caches a list of server unit summaries as JSON with a fetch timestamp and turns them into
 * placeholder visit rows. save writes to a temporary ".part" file and then renames it over the
 * target. load falls back to an empty Saved on any read or parse failure. rows tags each unit's id
 * with PREFIX so that isIndexed and unitOf can recognize and strip it later.
 */
package com.rentania.upspm.data

import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CustomerIndex(private val file: File) {
    @Serializable
    data class Saved(
        val fetchedAt: Long = 0L,
        val units: List<ServerClient.UnitSummary> = emptyList(),
    )

    /**
     * Extra keys in the file are ignored on load, and default-valued fields are still written on
     * save.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * A missing or corrupt file yields Saved() with fetchedAt 0 and no units.
     */
    fun load(): Saved = try { json.decodeFromString(Saved.serializer(), file.readText()) } catch (_: Throwable) { Saved() }

    fun save(units: List<ServerClient.UnitSummary>, now: Long) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".part")
        tmp.writeText(json.encodeToString(Saved.serializer(), Saved(now, units)))
        // If the rename fails, the existing file is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    companion object {
        /** Index-row ids carry this prefix. */
        const val PREFIX = "idx-"

        fun isIndexed(id: String) = id.startsWith(PREFIX)

        /**
         * unitOf("idx-A7") gives "A7"; an id without the prefix comes back unchanged.
         */
        fun unitOf(id: String) = id.removePrefix(PREFIX)

        /**
         * The rows in the index, minus every unit that a local row already covers.
         * Local rows that are work-order documents don't count as coverage.
         */
        fun rows(saved: Saved, local: List<VisitSummary>): List<VisitSummary> {
            val local = local.filter { !it.isDoc || !it.workOrder }.map { it.unitId }.toSet()
            // Units with blank ids are skipped, and unit "A7" becomes a row with id "idx-A7".
            return saved.units.filter { it.id.isNotBlank() && it.id !in local }.map { it.toSummary() }
        }

        private fun ServerClient.UnitSummary.toSummary() =
            VisitSummary(
                id = PREFIX + id,
                unitId = id,
                startedAt = lastVisitAt,
                site = Site(customerName = customer),
                unit = UpsUnit(
                    id = id,
                    nickname = nickname,
                    make = make,
                    series = series,
                    model = model,
                    serialNumber = serial,
                ),
            )
    }
}
