package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** A reference to [AppViewModel.visitById], for looking a visit up by its id. */
internal fun visitByIdRef(viewModel: AppViewModel): (String) -> Visit? = viewModel::visitById
