/*
 * Lists the meter's possible states as a sealed set, so a when over MeterState can cover every
 * case without an else.
 */
package com.rentania.upspm.ui.tabs

/** The meter's states. */
internal sealed interface MeterState {
    data object Idle : MeterState
    data object Asking : MeterState
    data class Measuring(val live: Double?, val seconds: Double) : MeterState
    data object Clipped : MeterState
    data class OutOfRange(val db: Int) : MeterState
    data object Denied : MeterState
    data object Failed : MeterState
}
