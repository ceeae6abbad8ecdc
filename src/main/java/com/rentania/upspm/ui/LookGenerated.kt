package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/**
 * Asks the server what was generated for this visit. `null` when the request fails.
 */
internal suspend fun lookGenerated(client: ServerClient, id: String): ServerClient.Generated? = runCatching { client.generated(id) }.getOrNull()
