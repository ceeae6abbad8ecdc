package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One part of a string test: the tester bank, the date tested and the jar range. */
@Serializable
data class StringPart(
    val testerBank: Int = 0,
    val testedAt: String = "",
    val firstJar: Int = 0,
    val lastJar: Int = 0,
    val label: String = "",
)
