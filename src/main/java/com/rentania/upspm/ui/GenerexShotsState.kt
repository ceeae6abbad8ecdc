/*
 * Each value is one stage: nothing running, a read under way, a failure or wait carrying a count
 * and text, or a finished review.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.GenerexScreens

/** States of reading the Generex screenshots. */
sealed interface GenerexShotsState {
    data object Idle : GenerexShotsState
    /**
     * Only index, total and again must be given; adding starts false and seconds 0.
     */
    data class Reading(
        val index: Int,
        val total: Int,
        val again: Boolean,
        val adding: Boolean = false,
        val seconds: Int = 0,
    ) : GenerexShotsState

    data class Failed(val count: Int, val message: String, val adding: Boolean = false) :
        GenerexShotsState

    data class Waiting(val count: Int, val reason: String, val adding: Boolean = false) :
        GenerexShotsState

    /** A finished reading, with its review. */
    data class Ready(val review: GenerexScreens.Review) : GenerexShotsState
}
