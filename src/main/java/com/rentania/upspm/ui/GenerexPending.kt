package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.GenerexScreens
import kotlinx.serialization.Serializable

/**
 * The pending Generex run for one Finished visit.
 *
 * Serializable with a stable shape.
 */
@Serializable
data class GenerexPending(
    val visitId: String,
    /** The captured survey-screen shot URIs. */
    val shots: List<String>,
    /** Site photo URIs included with the run. */
    val fromPhotos: List<String> = emptyList(),
    /** Review output; null until it is available. */
    val review: GenerexScreens.Review? = null,
    /** When the run was created. */
    val createdAt: String = "",
    /** Whether this pending run was reopened. */
    val reopened: Boolean = false,
    /** Photo URIs not yet read. */
    val unreadPhotos: List<String> = emptyList(),
) {
    /** Number of shots that have no read in [review] yet. */
    val unread: Int get() = shots.size - (review?.reads?.size ?: 0)
}
