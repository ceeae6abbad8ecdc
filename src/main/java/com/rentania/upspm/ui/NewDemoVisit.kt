package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.DemoWorld

/** Start a new visit for the unit at the site from the given work order.
 *  When demoDress is set, the visit gets a demo id and is dressed as a
 *  demo visit. Saved right away; the returned Visit is the saved one. */
suspend fun AppViewModel.newDemoVisit(
    unit: UpsUnit, site: Site, workOrder: Visit, demoDress: Boolean
): Visit {
    val fresh = repo.newVisit(unit, site, workOrder)
    val dressed = if (demoDress) {
        // For unit id demo-42 the visit id becomes demo-visit-42-today; ids without the prefix
        // stay whole.
        DemoWorld.dressNewVisit(
            getApplication(), repo, fresh.copy("demo-visit-${unit.id.removePrefix("demo-")}-today"))
    } else fresh
    // Saving after dressing makes the stored copy match the one returned.
    repo.saveVisit(dressed)
    return dressed
}
