package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A unit's current record as the store files it: unit, site, and the time of the source it reflects. */
@Serializable
data class UnitSnapshot(
    val unit: UpsUnit,
    val site: Site = Site(),
    /** Start time of the visit or document the record was last taken from; "" when unknown. */
    val asOf: String = "",
)
