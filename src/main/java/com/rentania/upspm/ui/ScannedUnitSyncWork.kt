package com.rentania.upspm.ui

internal class ScannedUnitSyncWork(
    private val client: com.rentania.upspm.data.ServerClient,
    private val id: String,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke(): com.rentania.upspm.data.UnitRecord {
        // Pull the unit and its visits from the server and store them locally.
        val r = client.unit(id)
        // The unit is stored before its visits; if a later fetch throws, the unit and visits
        // already saved stay stored.
        viewModel.repo.saveUnit(r)
        for (sum in client.visitsToSync(id)) {
            val v = client.visit(sum.id)
            viewModel.repo.saveVisit(v)
            // Visits with an "imp-" id are not marked as pulled.
            if (!v.id.startsWith("imp-")) viewModel.markPulled(v, 0, isSlim = false, syncedAt = "")
        }
        return r
    }
}
