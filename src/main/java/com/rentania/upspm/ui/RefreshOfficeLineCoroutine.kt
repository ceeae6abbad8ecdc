package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/**
 * The office line for this visit.
 */
internal suspend fun AppViewModel.refreshOfficeLine(v: Visit): OfficeLine? = officeLineFor(v)
