/*
 * Copies the chosen pictures on the IO dispatcher and warns when some fail; only if one or more
 * copied does it drop the old pending read, save the new one and read it.
 */
package com.rentania.upspm.ui

import android.net.Uri
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the chosen pictures into the visit, saves them as a new pending read and reads them.
 */
internal suspend fun GenerexShots.startReading(
    uris: List<Uri>,
    photoIds: List<String>,
    v: Visit,
) {
    val (paths) = withContext(Dispatchers.IO) { copyIn(v, uris, photoIds, emptyList()) }
    val asked = uris.size + photoIds.size
    if (paths.isEmpty()) {
        say("None of the ${count(asked)} could be opened as a picture.")
        return
    }
    // URIs and photo ids are counted together: 3 URIs plus 2 ids giving 4 paths reports 1 failed
    // and reads 4.
    if (paths.size < asked) {
        say("${asked - paths.size} of the pictures could not be opened; reading the other ${paths.size}.")
    }
    dropPending()
    save(
        GenerexPending(
            visitId = v.id, shots = paths, fromPhotos = photoIds,
            review = null, createdAt = LocalDateTime.now().withNano(0).toString(),
        ),
    )
    read()
}
