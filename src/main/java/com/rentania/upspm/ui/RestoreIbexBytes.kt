package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Raw bytes of a saved Ibex file, for restoring it. */
suspend fun AppViewModel.restoreIbexBytes(visit: Visit, name: String) =
    savedIbexBytes(visit, name)
