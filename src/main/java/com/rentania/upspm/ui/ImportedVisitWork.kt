/*
 * Saves an imported visit or just its unit record, then creates, saves and returns a fresh visit
 * for that unit and site.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord

internal class ImportedVisitWork(
    private val existing: Visit?,
    private val hasMeasurements: Boolean,
    private val viewModel: AppViewModel,
    private val imported: Visit,
) {
    suspend operator fun invoke(): Visit {
        // The imported visit is kept only if no local one exists and it has measurements.
        if (existing == null && hasMeasurements) {
            viewModel.repo.saveVisit(imported)
        } else {
            viewModel.repo.saveUnit(UnitRecord(imported.unit, imported.site))
        }
        // Start a new visit for the imported unit and site.
        val visit = viewModel.repo.newVisit(imported.unit, imported.site)
        viewModel.repo.saveVisit(visit); return visit
    }
}
