package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/**
 * Fetches the server's visits for each unit id; units whose request fails are left out.
 */
internal suspend fun fetchUnitVisits(ids: List<String>, client: ServerClient): Map<String, List<ServerClient.VisitSummary>> = ids.mapNotNull { id -> runCatching { id to client.visitsFor(id) }.getOrNull() }.toMap()
