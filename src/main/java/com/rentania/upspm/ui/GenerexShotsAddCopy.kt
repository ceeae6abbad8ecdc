/*
 * Copies the chosen URIs into the visit and passes the base record's existing shots along.
 */
package com.rentania.upspm.ui

import android.net.Uri
import com.rentania.upspm.core.visit.Visit

internal suspend fun GenerexShots.addCopy(
    v: Visit, uris: List<Uri>, photoIds: List<String>, base: GenerexPending,
) = copyIn(v, uris, photoIds, base.shots)
