package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

/**
 * Fetch the current work order for this visit from the server. If it belongs
 * to a different unit, the visit is re-targeted to that unit (fetching the
 * unit first when it is not stored yet) and saved. On any failure the local
 * visit is kept.
 */
internal class CurrentWorkOrderFetch(
    private val local: Visit,
    private val client: ServerClient,
    private val model: AppViewModel,
) {
    /**
     * Any failure, including the unit fetch, returns the local visit; a unit already saved stays
     * saved.
     */
    suspend operator fun invoke(): Visit = runCatching {
        var visit = local
        // Only taken when it is for this same visit and names a unit.
        client.visit(local.id).takeIf { it.id == local.id && it.unitId.isNotBlank() }?.let { fresh ->
            if (fresh.unitId != local.unitId) {
                // The unit is stored before the visit, so a saved visit never names an absent
                // unit.
                if (model.repo.listUnits().none { it.unit.id == fresh.unitId }) {
                    model.repo.saveUnit(client.unit(fresh.unitId))
                }
                model.repo.saveVisit(fresh)
                visit = fresh
            }
        }
        visit
    }.getOrElse { local }
}
