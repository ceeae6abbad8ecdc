package com.rentania.upspm.core.ibex

import java.time.LocalDateTime

/**
 * What the tester holds: its alarm profiles and its battery banks.
 *
 * [version] stamps the dataset where its maker gives one; an image read from the tester has none.
 */
data class IbexDataset(
    val version: LocalDateTime?,
    val alarms: List<AlarmProfile>,
    val banks: List<Bank>,
) {
    /** The banks that hold at least one reading, in bank order. */
    val banksWithData: List<Bank> get() = banks.filter { it.readings.isNotEmpty() }
}

/**
 * One bank of the tester: its seven label fields as typed on the tester, its alarm limits (null
 * when unset), when it was tested (null when the stamp is unset or impossible) and a reading for
 * each slot that holds one.
 */
data class Bank(
    val number: Int,
    val manufacturer: String,
    val model: String,
    val nominalRating: String,
    val measuredRating: String,
    val type: String,
    val color: String,
    val vendor: String,
    val alarm: AlarmProfile?,
    val testedAt: LocalDateTime?,
    val readings: List<JarReading>,
) {
    /** How many slots of the bank hold a reading. */
    val jarCount: Int get() = readings.size
}

/** A named set of alarm limits as the tester stores them: raw bytes, in the tester's units. */
data class AlarmProfile(
    val name: String,
    val baseOhms: Int,
    val mohmHigh: Int,
    val mohmLow: Int,
    val voltHigh: Int,
    val voltLow: Int,
    val tempWarn: Int,
)
