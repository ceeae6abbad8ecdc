package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** Uploads the visit now and returns the resulting status line. */
internal suspend fun uploadVisitForResult(model: AppViewModel, client: ServerClient, id: String): String =
    model.uploadVisitNow(client, id)
