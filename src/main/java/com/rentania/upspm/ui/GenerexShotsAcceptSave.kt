/*
 * Accepting saves with null instead of a pending record.
 */
package com.rentania.upspm.ui

internal suspend fun GenerexShots.acceptSave() = save(null)
