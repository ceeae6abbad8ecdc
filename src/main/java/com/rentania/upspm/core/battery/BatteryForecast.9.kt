package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate

class BatteryForecast(
    private val fill: BatterySeries,
    private val assumedPriorYears: Int = 3,
) {

    /** The temperature for a battery, read from the first non-blank reading whose name contains one
     * of [ids]. A value marked °F, or an unmarked one above 45, is taken as °F and converted; a
     * result outside -30..90 °C is dropped. Null when no usable temperature was read. */
    fun temperatureC(visit: Visit, vararg ids: String): Double? {
        // Entries are checked in the map's own iteration order, and a blank value is passed over,
        // so a later non-blank match is used instead.
        val reading = visit.parameters.entries.firstOrNull { (name, value) ->
            value.isNotBlank() && ids.any { name.contains(it, ignoreCase = true) }
        } ?: return null
        val raw = reading.value.trim()
        // Only the first number in the text is used, with an optional minus and decimal part, so
        // "77.5 °F" gives 77.5.
        val n = Regex("""-?\d+(?:\.\d+)?""").find(raw)?.value?.toDoubleOrNull() ?: return null
        // A value with no °C marker and above 45 counts as Fahrenheit, so "104" becomes 40 °C. "50
        // C" stays 50 °C because the marker blocks that rule.
        val fahrenheit = Regex("""(?i)\d\s*°?\s*f\b""").containsMatchIn(raw) ||
            (!Regex("""(?i)°?\s*c\b""").containsMatchIn(raw) && n > 45)
        // Example: 86 °F gives (86 - 32) × 5 / 9 = 30 °C. The range check that follows excludes
        // both ends, so exactly -30 or 90 °C returns null.
        val celsius = if (fahrenheit) (n - 32) * 5.0 / 9.0 else n
        // Values outside the plausible battery range are discarded.
        return celsius.takeIf { it > -30 && it < 90 }
    }

    enum class ChainSource { BATTERY, APC_UNKNOWN, TREND }

    enum class Step { PREVIOUS_SET, READINGS, SCHEDULE, IMMEDIATE }

    enum class PlanClock { LEVEL, TREND, AGE, NONE }

    enum class Chem(val living: Int) { VRLA(4), LITHIUM(8), UNKNOWN(4) }

    data class Trend(
        val deviceLabel: String,
        val serviceLifeBasis: Double?,
        val nowDays: Double?,
        val senior: Boolean,
        val lone: Boolean,
        val currentPressed: Boolean,
        val steeperRatePerDay: Double?,
        val replaceAtSteeper: LocalDate?,
        val warningAtSteeper: LocalDate?,
    )

    data class Forecast(
        val text: String,
        /** What the plan rests on. */
        val facts: List<String>,
        val planBy: LocalDate?,
        val trends: List<Trend>,
        val installed: LocalDate?,
        val ageBasedEnd: LocalDate?,
        val points: List<Point> = emptyList(),
        val previousSetPoints: List<Point> = emptyList(),
        val levelPlanBy: LocalDate? = null,
        val levelBand: LevelTable.Bin? = null,
        val levelString: String = "",
        val findings: List<PhysicalFinding> = emptyList(),
        val replaceNow: List<ReplaceNow> = emptyList(),
        val levelTestDate: LocalDate? = null,
        val planClock: PlanClock = PlanClock.NONE,
        val loneRule: Boolean = false,
        val serviceLifeYears: Double = 5.0,
        val heatFactor: Double = 1.0,
        val notTested: List<String> = emptyList(),
        val worstTrend: Trend? = null,
        val trendHeldBack: String? = null,
        /** The battery chemistry the bank resolved to. */
        val chemistry: ChemistryDecision? = null,
        /** State-of-health readings as label/value pairs. */
        val stateOfHealth: List<Pair<String, Double>> = emptyList(),
        /** Whether a state-of-health reading is due. */
        val sohDue: Boolean = false,
        /** When the next reading is due. */
        val readingsBy: LocalDate? = null,
        val readingsString: String = "",
        val setBreaks: List<SetBreak> = emptyList(),
        val swaps: List<Swap> = emptyList(),
        val planFromReadings: Boolean = false,
        val today: LocalDate? = null,
    ) {
        /** True when the resolved [chemistry] is lithium. */
        val lithium: Boolean get() = chemistry?.lithium == true

        /** The replacement date of [worstTrend] at its steeper rate. */
        val trendReplaceAt: LocalDate? get() = worstTrend?.replaceAtSteeper

        /** The warning date of [worstTrend] at its steeper rate. */
        val trendWarningAt: LocalDate? get() = worstTrend?.warningAtSteeper
    }
}
