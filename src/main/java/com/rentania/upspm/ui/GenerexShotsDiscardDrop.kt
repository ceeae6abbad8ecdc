/*
 * Discarding only drops the pending record.
 */
package com.rentania.upspm.ui

internal suspend fun GenerexShots.discardDrop() = dropPending()
