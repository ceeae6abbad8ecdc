package com.rentania.upspm.ui

import com.rentania.upspm.data.VisitSummary

internal suspend fun loadFolderFiles(
    folderFiles: List<VisitSummary>?,
    current: HomeTab,
    vm: AppViewModel
) {
    // A null list loads nothing for any tab.
    val l = folderFiles ?: return
    // Refresh only the data the current tab shows: Customers loads the unit
    // visits of its cards; Reports Sent checks whether each completed visit
    // with a report is filed.
    when (current) {
        HomeTab.CUSTOMERS -> vm.loadUnitVisits(l.map { it.unitId })
        // Incomplete visits and those with a blank reportPath are never checked.
        HomeTab.SENT -> vm.checkFiledReports(
            l.filter { it.completed && it.reportPath.isNotBlank() }.map { it.id }
        )
        else -> {}
    }
}
