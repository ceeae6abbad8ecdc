/*
 * Binds one visit and print to AppViewModel.reportChanged as a suspend (CoroutineScope) -> Boolean
 * callback.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class ReportChangedCheck(private val vm: AppViewModel, private val v: Visit, private val print: String
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) = vm.reportChanged(v, print)
}
