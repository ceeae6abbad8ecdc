/*
 * Groups numeric tuning values and a list of UnitLoss entries into one immutable settings object,
 * every field defaulted so the no-argument constructor yields a complete configuration.
 */
package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, any field absent from decoded input takes the default shown here.
 */
@Serializable
data class RuntimeSettings(
    val noLoadLoss: Double = 0.028,
    val linearLoss: Double = 0.032,
    val squareLoss: Double = 0.030,
    val unitLosses: List<UnitLoss> = listOf(UnitLoss("g9000", 0.42)),
    val newCapacity: Double = 1.00,
    val endOfLifeCapacity: Double = 0.90,
    val unknownAgeCapacity: Double = 0.95,
    val capacityFloor: Double = 0.75,
    val limitMinutes: Double = 300.0,
    val limitToleranceMinutes: Double = 2.0,
    val limitLoadRatio: Double = 2.0,
    val longestMinutes: Double = 24 * 60.0,
    val checkRatio: Double = 1.5
)
