package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

/** Fetch the delivered folder for [visit]. Returns success with the folder,
 *  or failure with the error instead of throwing it. */
internal suspend fun fetchDeliveredFolder(
    client: ServerClient,
    visit: Visit,
): Result<ServerClient.Folder> = runCatching { client.deliveredFolder(visit.id) }
