package com.rentania.upspm.core.ibex

import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The warnings raised for a dataset read from the smart tester, checked
 * against the previous visit and the unit record.
 */
object TesterChecks {

    /**
     * Readings stamped with a year before this mean the tester's clock
     * was never set, so the bank dates carry no information.
     */
    const val CLOCK_SET_FROM = 2021

    fun check(
        dataset: IbexDataset,
        previous: Visit?,
        unit: UpsUnit,
        visitDate: LocalDate?,
        others: List<Visit> = emptyList(),
    ): List<String> {
        val out = mutableListOf<String>()
        val banks = dataset.banksWithData
        if (banks.isEmpty()) {
            out += "The tester holds no readings."
            // With no banks, none of the later checks has anything to compare, so only this
            // warning is returned.
            return out
        }
        val prevStrings = previous?.stringTests.orEmpty()
        val prevDate = previousDate(previous)

        // Clock check: collect the distinct years stamped before CLOCK_SET_FROM.
        val unsetYears = banks.mapNotNull { it.testedAt?.toLocalDate() }
            .filter(::clockNotSet)
            .map { it.year }.distinct().sorted()
        if (unsetYears.isNotEmpty()) {
            out += "The tester's clock is not set (it stamps ${unsetYears.joinToString(" and ")}), " +
                "so its dates cannot show whether a bank is today's. Check that " +
                "each bank's readings are this unit's, and set the tester's clock."
        }

        // The number of banks differs from the number of strings in the last report.
        if (prevStrings.isNotEmpty() && banks.size != prevStrings.size) {
            out += "The tester has ${banks.size} bank(s) with data; the last report had " +
                "${prevStrings.size} string(s). Attach the right banks by hand, " +
                "and clear old banks on the tester."
        }

        // Each bank is matched to the same-named string last visit, or else to the string at its position.
        banks.forEachIndexed { i, b ->
            val label = ('A' + i.coerceIn(0, 25)).toString()
            // Banks are labelled by position, so index 2 gives "C". Indexes past 25 are held at
            // "Z". The same label from the last visit is preferred, and the string at the same
            // position is the fallback.
            val prev = prevStrings.firstOrNull { it.label == label } ?: prevStrings.getOrNull(i)
            if (prev != null && b.jarCount != prev.jars.size) {
                val more = b.jarCount > prev.jars.size
                out += "Bank ${b.number} has ${b.jarCount} slots; String $label had ${prev.jars.size} batteries " +
                    if (more) {
                        "last visit. A re-test saved into a new slot instead of over " +
                            "the old one adds a slot: check the slot numbers against the batteries."
                    } else {
                        "last visit. Some batteries may not have been saved."
                    }
            }
            // A bank dated before the visit (with the clock set) may be another site's data.
            val tested = b.testedAt?.toLocalDate()
            // Dates from an unset clock were already covered by the clock warning, and such a date
            // cannot show that the data came from another site.
            if (tested != null && visitDate != null && tested.isBefore(visitDate) && !clockNotSet(tested)) {
                out += "Bank ${b.number} was tested on ${tested.format(fmt)}, not today. The tester may " +
                    "still hold another site's data."
            }
            // Reuse the BankFit checks on the bank read as a string.
            val ref = VisitFactory.referenceFor(unit, previous, label, i)
            val asString = BankFit.asString(b, label, ref)
            BankFit.problems(asString, unit, prev, others, previousDate = prevDate).forEach {
                out += "Bank ${b.number}: $it."
            }
            BankFit.notes(asString, unit, prev, previousDate = prevDate).forEach {
                out += "Bank ${b.number}: $it."
            }
            // Slots with a voltage but no impedance are reported apart from the other suspect slots.
            val voltageOnly = b.readings.filter { it.impedanceMilliOhm <= 0.0 && it.voltage >= 1.0 }.map { it.index }.toSet()
            // Voltage-only slots are removed here so a slot is never listed in both warnings.
            val open = suspectSlots(b).filter { it !in voltageOnly }
            if (open.isNotEmpty()) {
                out += "Bank ${b.number}: slots ${open.joinToString()} have no voltage " +
                    "or an off-scale impedance (clip off the post when saved). " +
                    "Re-test them or type the values."
            }
            if (voltageOnly.isNotEmpty()) {
                out += "Bank ${b.number}: slots ${voltageOnly.sorted().joinToString()} have a " +
                    "voltage but no impedance, so they are not judged. Re-test " +
                    "them for impedance or type the values."
            }
        }

        // A total different from the unit record, reported only when the bank count did not already warn.
        val total = banks.sumOf { it.jarCount }
        val qty = unit.battery.totalQuantity
        // This is skipped when the bank count already differs from the last report, so one
        // mismatch is not warned about twice. A quantity of 0 or less means the record gives no
        // total, so nothing is compared. For example, banks of 12 and 12 against a record of 24
        // raise nothing.
        if (qty > 0 && total != qty && (prevStrings.isEmpty() || banks.size == prevStrings.size)) {
            out += "The tester holds $total readings; the unit record says $qty batteries."
        }
        return out
    }

    /**
     * A missing or unparsable start time yields null rather than throwing.
     */
    fun previousDate(previous: Visit?): LocalDate? =
        previous?.startedAt?.let { runCatching { LocalDateTime.parse(it).toLocalDate() }.getOrNull() }

    /** The unset-clock test a reading's own timestamp is held to. */
    fun clockNotSet(tested: LocalDate): Boolean = tested.year < CLOCK_SET_FROM

    /** The slots the battery thresholds flag as suspect. */
    fun suspectSlots(bank: Bank): List<Int> = suspectJars(bank.readings)

    /**
     * Locale.US keeps the month abbreviation the same whatever the device language.
     */
    private val fmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
}
