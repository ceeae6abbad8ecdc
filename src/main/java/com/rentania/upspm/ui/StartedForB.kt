/*
 * Holds the home-data state and passes it, with each summary, to startedFor, returning that call's
 * summary or null.
 */
package com.rentania.upspm.ui

import androidx.compose.runtime.State
import com.rentania.upspm.data.VisitSummary

internal class StartedForB(
    private val home: State<HomeData>
) : Function1<VisitSummary, VisitSummary?> {
    override fun invoke(summary: VisitSummary): VisitSummary? =
        startedFor(home, summary)
}
