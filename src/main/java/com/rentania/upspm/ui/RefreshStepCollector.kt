package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the "next step" lookup each time the current|previous visit pair is emitted.
 *
 * @param model The ViewModel whose next step is refreshed on each pair.
 */
internal class RefreshStepCollector(
    private val model: AppViewModel,
) : FlowCollector<Pair<Visit?, Visit?>> {
    /**
     * The pair's contents are ignored; every emission, even two nulls, triggers a refresh.
     */
    override suspend fun emit(value: Pair<Visit?, Visit?>) {
        model.refreshNextStep()
    }
}
