package com.rentania.upspm.ui

import com.rentania.upspm.core.ai.VisitAssistant
import com.rentania.upspm.core.visit.Visit

import kotlinx.serialization.builtins.ListSerializer

/** Writes the current ask turns as JSON to the visit's ask file; write errors are ignored.
 *
 * @param model The ViewModel whose ask turns are saved.
 * @param visit The visit whose ask file is written.
 */
internal class SaveAskTurns(
    private val model: AppViewModel,
    private val visit: Visit,
) {
    suspend fun run() {
        // Any failure, whether encoding or writing, is swallowed, so the caller can't tell if the
        // file was written.
        runCatching {
            model.askFile(visit.id).writeText(
                model.askJson.encodeToString(ListSerializer(VisitAssistant.Turn.serializer()), model._askTurns.value),
            )
        }
    }
}
