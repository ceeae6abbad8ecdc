package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** The bound `visitById` reference of [AppViewModel.reportBlockers]. */
internal class ReportBlockersVisitRef(private val vm: AppViewModel) : (String) -> Visit? {
    /**
     * Every call asks the view model again; nothing is cached here.
     */
    override fun invoke(id: String): Visit? = vm.visitById(id)
}
