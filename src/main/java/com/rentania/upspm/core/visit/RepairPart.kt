package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A spare part entry: name, quantity and part number. */
@Serializable
data class RepairPart(
    val part: String = "",
    val quantity: Int = 1,
    val number: String = "",
)
