/*
 * Pairs each report number with its delivered folder's liveGone flag; numbers whose lookup throws
 * are left out.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

internal fun AppViewModel.lookedUp(
    want: List<String>,
    client: ServerClient,
): List<Pair<String, Boolean>> = want.mapNotNull { reportNumber ->
    runCatching { reportNumber to client.deliveredFolder(reportNumber).liveGone }.getOrNull()
}
