package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** True when the saved report is older than the visit. */
suspend fun AppViewModel.isReportOlderThan(visit: Visit) = repo.reportOlderThan(visit)
