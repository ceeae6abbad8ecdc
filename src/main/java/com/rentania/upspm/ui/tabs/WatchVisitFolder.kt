/*
 * Suspending helper that passes the visit's id to the view model's watchFolder.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel

internal suspend fun watchVisitFolder(model: AppViewModel, visit: Visit) { model.watchFolder(visit.id) }
