/*
 * Reads a visit's pending and accepted records as a pair from their own JSON files.
 */
package com.rentania.upspm.ui

internal suspend fun GenerexShots.loadPair(
    visitId: String,
): Pair<GenerexPending?, GenerexPending?> =
    runCatching {
        // A read or decode failure gives null for that side alone.
        GenerexShots.json.decodeFromString(GenerexPending.serializer(), file(visitId).readText())
    }.getOrNull() to
        runCatching {
            GenerexShots.json.decodeFromString(
                GenerexPending.serializer(), acceptedFile(visitId).readText(),
            )
        }.getOrNull()
