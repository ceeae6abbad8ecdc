/*
 * Binds the captured toReopen state so setToReopen runs as a one-argument callback on each summary
 * passed in.
 */
package com.rentania.upspm.ui

import androidx.compose.runtime.MutableState
import com.rentania.upspm.data.VisitSummary

internal class SetToReopenA(
    private val toReopen: MutableState<VisitSummary?>
) : Function1<VisitSummary, Unit> {
    override fun invoke(it: VisitSummary) {
        setToReopen(toReopen, it)
    }
}
