package com.rentania.upspm.ui

/** Process every queued AI call through the view model's queue. */
internal suspend fun runAiQueue(model: AppViewModel) = model.aiQueue.processAll()
