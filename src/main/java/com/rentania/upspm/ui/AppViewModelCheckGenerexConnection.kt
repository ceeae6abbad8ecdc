/*
 * Runs the card check for h on the IO dispatcher without the auto probe. If an id is given, it
 * stores the result on that visit with a timestamp cut to whole seconds, then publishes the
 * Checked state.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.CardCheck
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runGenerexCheck(id: String?, h: String) {
    val report = withContext(Dispatchers.IO) { CardCheck.report(h, cardFacts(h, skipAutoProbe = true)) }
    val now = LocalDateTime.now().withNano(0).toString()
    if (id != null) {
        applyToVisit(id) { it.copy(generexCheck = CardCheck.record(h, report, now)) }
    }
    _generex.value = GenerexState.Checked(h, report)
}
