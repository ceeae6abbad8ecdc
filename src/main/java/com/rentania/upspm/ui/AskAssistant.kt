package com.rentania.upspm.ui

import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.ai.VisitAssistant
import com.rentania.upspm.core.visit.Visit

/** Asks the visit assistant [prompt] about the visit, reloaded from the repository, together with
 * the previous visit, all visits of the unit and the conversation without its last turn.
 *
 * @param model The ViewModel the ask runs against.
 * @param visit The visit asked about.
 * @param client The OpenRouter client performing the request.
 * @param prompt The question text to send.
 */
internal class AskAssistant(
    private val model: AppViewModel,
    private val visit: Visit,
    private val client: OpenRouter,
    private val prompt: String,
) {
    suspend fun run(): VisitAssistant.Turn {
        // The visit is reloaded from the repository, not taken as passed in; a load failure is
        // thrown to the caller.
        val current = model.repo.loadVisit(visit.id)
        val previous = model.repo.previousVisit(current.unitId, current.id)
        val laterVisits = model.repo.visitsOfUnit(current.unitId)
        // dropLast(1) drops the newest turn, e.g. turns [t1, t2, t3] send only [t1, t2] as
        // history.
        return VisitAssistant.ask(
            client,
            model.settings.textModel,
            current,
            previous,
            laterVisits,
            prompt,
            model._askTurns.value.dropLast(1),
            if (model.settings.demoMode) Brand.demoCompanyName else model.settings.company.name,
            model.settings.profile,
        )
    }
}
