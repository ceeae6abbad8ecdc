package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.data.UnitRecord

/** Save the unit record for the given unit and site. */
suspend fun AppViewModel.saveUnitRecord(unit: UpsUnit, site: Site) {
    // Unit and site are stored together as one UnitRecord.
    repo.saveUnit(UnitRecord(unit, site))
}
