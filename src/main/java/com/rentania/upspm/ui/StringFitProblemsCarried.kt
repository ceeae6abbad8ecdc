package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Looks up a visit by its id. */
internal class StringFitProblemsCarried(private val viewModel: AppViewModel) {
    /**
     * Null means no visit matched the id; callers must check it.
     */
    operator fun invoke(id: String): Visit? = viewModel.visitById(id)
}
