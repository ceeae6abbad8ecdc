package com.rentania.upspm.data

import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import kotlinx.serialization.Serializable

/** A UPS unit on a customer site, with the last visit recorded for it. */
@Serializable
data class UnitRecord(
    val unit: UpsUnit,
    val site: Site,
    val lastVisitId: String = "",
    val lastVisitAt: String = "",
)
