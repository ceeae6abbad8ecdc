package com.rentania.upspm.ui

import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.Visit

/** Records the checklist `folder/name` as sent to the office for a demo visit. */
internal suspend fun AppViewModel.demoSendChecklistStep(v: Visit, folder: String, name: String): Boolean =
    applyToVisit(v.id) { c ->
        c.copy(officeSent = (c.officeSent ?: OfficeSent()).copy(
            checklistPath = "$folder/$name",
            folder = folder,
            checkedAt = Stamps.utcNow(clock),
        ))
    }
