package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord

/** Opens a unit from a list row by fetching it fresh from the server and saving it locally. */
internal suspend fun openListedUnit(client: ServerClient, unitId: String, model: AppViewModel): UnitRecord =
    client.unit(unitId).also { model.repo.saveUnit(it) }
