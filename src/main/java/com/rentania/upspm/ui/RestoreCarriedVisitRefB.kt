package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** The second bound `visitById` reference of [AppViewModel.restoreCarriedStrings]. */
internal class RestoreCarriedVisitRefB(private val vm: AppViewModel) : (String) -> Visit? {
    /**
     * Each lookup goes straight to the view model; no result is kept.
     */
    override fun invoke(id: String): Visit? = vm.visitById(id)
}
