package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

/** Fetches where the visit may be moved to, keeping any failure in the result. */
internal suspend fun openMoveTarget(client: ServerClient, visit: Visit): Result<ServerClient.MoveTarget> =
    runCatching { client.moveTarget(visit.id) }
