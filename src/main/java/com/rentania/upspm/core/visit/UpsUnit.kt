package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One UPS unit.
 */
@Serializable
data class UpsUnit(
    val id: String,

    val nickname: String = "",
    val make: String = "",
    val series: String = "",
    val model: String = "",
    val serialNumber: String = "",

    val kva: Double? = null,
    val kw: Double? = null,

    val inputVoltage: String = "",
    val outputVoltage: String = "",
    val phases: Int = 0,
    val configuration: String = "",

    val manufacturedOn: String = "",
    val installedOn: String = "",
    val locationInSite: String = "",

    val battery: BatterySystem = BatterySystem(),

    val airFilterSize: String = "",
    val airFilterQuantity: Int = 0,

    val notes: String = "",

    /**
     * Which parameter chart layout to render for this unit; "generic" by default.
     */
    val parameterLayout: String = "generic",

    /**
     * The unit's own network port settings, keyed by setting name.
     */
    val network: Map<String, String> = emptyMap(),

    /**
     * Number of batteries per battery chart.
     */
    val batteriesPerChart: Int = 0,

    /**
     * The unit's class as a raw string; see [unitKind].
     */
    val kind: String = ""
) {
    /**
     * Computed from kind on every read rather than stored, so it has no backing field, is left out
     * of serialization, and always agrees with kind after copy().
     */
    val unitKind: UnitKind get() = UnitKind.of(kind)
    /**
     * Follows whatever UnitKind.of returns for kind, so it changes whenever kind does.
     */
    val isPdu: Boolean get() = unitKind == UnitKind.PDU
}
