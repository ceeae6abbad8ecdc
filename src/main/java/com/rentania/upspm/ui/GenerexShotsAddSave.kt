/*
 * Saves the base record with the new paths appended; photo IDs not already in fromPhotos are also
 * marked unread, and both ID lists drop duplicates.
 */
package com.rentania.upspm.ui

internal suspend fun GenerexShots.addSave(
    base: GenerexPending, paths: List<String>, photoIds: List<String>,
) = save(
    base.copy(
        shots = base.shots + paths,
        fromPhotos = (base.fromPhotos + photoIds).distinct(),
        unreadPhotos = (base.unreadPhotos +
            photoIds.filterNot { it in base.fromPhotos })
            .distinct(),
    ),
)
