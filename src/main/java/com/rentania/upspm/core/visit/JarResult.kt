package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One jar of a string test: its number, impedance (mOhm) and voltage (V); 0 means not read. */
@Serializable
data class JarResult(
    val jar: Int,
    val impedanceMilliOhm: Double,
    val voltage: Double,
)
