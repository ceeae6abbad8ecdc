/*
 * Binds the captured toDelete state so setToDelete runs as a one-argument callback on each summary
 * passed in.
 */
package com.rentania.upspm.ui

import androidx.compose.runtime.MutableState
import com.rentania.upspm.data.VisitSummary

internal class SetToDeleteA(
    private val toDelete: MutableState<VisitSummary?>
) : Function1<VisitSummary, Unit> {
    override fun invoke(it: VisitSummary) {
        setToDelete(toDelete, it)
    }
}
