/*
 * Describes one battery installation as an immutable value record that kotlinx.serialization can
 * encode and decode.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with fields left out; only ampHours is
 * nullable, keeping an absent value distinct from 0.0.
 */
@Serializable
data class BatterySystem(
    val make: String = "",
    val model: String = "",
    val strings: Int = 0,
    val jarsPerString: Int = 0,
    val totalQuantity: Int = 0,
    val dateCode: String = "",
    val installedOn: String = "",
    val connectionType: String = "",
    val monitor: Boolean = false,
    val jumpers: String = "",
    val referenceImpedanceMilliOhm: List<Double> = emptyList(),
    val ampHours: Double? = null,
    val nominalVolts: Double = 12.0,
    val chemistry: String = "",
    val location: String = "",
)
