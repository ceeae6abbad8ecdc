/*
 * Adds to a visit's base capture by reopening that visit.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

internal suspend fun GenerexShots.addBase(v: Visit) = reopen(v)
