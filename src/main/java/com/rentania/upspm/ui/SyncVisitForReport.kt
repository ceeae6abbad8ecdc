package com.rentania.upspm.ui

import com.rentania.upspm.data.PhotoSyncer

/** Runs the photo sync for visit [id] as part of generating its report. */
internal suspend fun AppViewModel.syncVisitForReport(id: String): PhotoSyncer.Outcome =
    photoSyncer.syncVisit(id, true)
