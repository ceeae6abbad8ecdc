package com.rentania.upspm.core.generex

/**
 * Sanity-checks the values read off a BACS page. Adds [BacsFlag]s of kind `check`, replacing any
 * earlier `check` flags, and never changes a value.
 */
object BacsCheck {

    private val twoDecimals = Regex("""^\d{1,2}\.\d{2}$""")
    private val tempFormat = Regex("""^-?\d{1,3}(\.\d)?$""")
    private val riFormat = Regex("""^\d{1,2}(\.\d{1,3})?$""")

    // Row pitch below which the table text is flagged as too small to read reliably.
    const val LEGIBLE_ROW_PX = 16
    const val SUM_TOLERANCE_V = 0.05
    // Largest allowed gap between the target voltage and the mean unit voltage.
    const val TARGET_TOLERANCE_V = 0.2

    fun check(page: BacsPage, expectedCount: Int? = null, rowPitchPx: Int = 0): BacsPage {
        // Drops only earlier "check" flags, so running the check again does not pile up
        // duplicates, while flags of other kinds stay.
        val flags = ArrayList(page.flags.filter { it.kind != "check" })

        fun add(reason: String, string: String = "", no: Int? = null, field: String = "", review: Boolean = true) {
            flags.add(BacsFlag(reason, string, no, field, review, "check"))
        }

        if (page.strings.isEmpty()) {
            add("No battery string grid was read from the screenshots.")
        }
        page.strings.forEach { s ->
            val nos = s.rows.map { it.no }
            val maxNo = nos.maxOrNull() ?: 0
            if (s.rows.isEmpty()) add("${s.label} has no rows.", string = s.label)

            // Only gaps below the highest number read are found; with rows 1, 2 and 4 this reports
            // 3, but a missing last battery goes unreported.
            val missing = (1..maxNo).filter { it !in nos }
            if (missing.isNotEmpty()) {
                add("${s.label}: battery ${missing.joinToString()} not on the screenshots.", string = s.label)
            }

            s.rows.forEach { r ->
                val v = r.volts
                if (v == null) {
                    add("no voltage read", string = s.label, no = r.no, field = "volts")
                } else if (!v.typed && !v.value.matches(twoDecimals)) {
                    add("voltage ${v.value} is not shown with two decimals", string = s.label, no = r.no, field = "volts")
                }
                // Range check on the number, independent of the format check above.
                v?.number?.takeIf { it < 11.0 || it > 15.5 }?.let {
                    add("voltage ${v.value} V is outside 11.0 to 15.5 V", string = s.label, no = r.no, field = "volts")
                }

                // The temperature range depends on the string's unit (°C or °F).
                val t = r.temp
                if (t == null) {
                    // Unlike a missing voltage or Ri, a missing temperature is flagged without
                    // review.
                    add("no temperature read", string = s.label, no = r.no, field = "temp", review = false)
                } else if (!t.value.matches(tempFormat)) {
                    add("temperature ${t.value} is not a number", string = s.label, no = r.no, field = "temp")
                } else {
                    t.number?.let { f ->
                        val (lo, hi) = if (s.tempUnit == "C") 4.4 to 48.9 else 40.0 to 120.0
                        if (f < lo || f > hi) add(
                            "temperature ${t.value} °${s.tempUnit} is outside ${"%.0f".format(java.util.Locale.US, lo)} to ${"%.0f".format(java.util.Locale.US, hi)}",
                            string = s.label, no = r.no, field = "temp",
                        )
                    }
                }

                val ri = r.ri
                if (ri == null) {
                    add("no Ri read", string = s.label, no = r.no, field = "ri")
                } else if (!ri.value.matches(riFormat)) {
                    add("Ri ${ri.value} is not a number", string = s.label, no = r.no, field = "ri")
                } else {
                    ri.number?.takeIf { it < 0.5 || it > 60.0 }?.let {
                        add("Ri ${ri.value} mΩ is outside 0.5 to 60 mΩ", string = s.label, no = r.no, field = "ri")
                    }
                }

                // Charge gets only a range check; a missing or malformed charge raises nothing.
                r.charge?.number?.takeIf { it < 0.0 || it > 100.0 }?.let {
                    add("charge ${r.charge!!.value} % is outside 0 to 100", string = s.label, no = r.no, field = "charge")
                }
            }

            // The printed Σ Voltage against the sum of the unit voltages, checked only when every row
            // has a voltage. A missing Σ Voltage is flagged itself.
            val volts = s.rows.mapNotNull { it.volts?.number }
            val sum = s.sumVoltage?.number
            if (sum == null) {
                add("${s.label}: no Σ Voltage on the screenshots to check the voltages against.", string = s.label, field = "sum", review = false)
            } else if (volts.size == s.rows.size && volts.isNotEmpty() && kotlin.math.abs(volts.sum() - sum) > 0.050000001) {
                add(
                    "the voltages add up to ${"%.2f".format(java.util.Locale.US, volts.sum())} V but the page shows Σ Voltage ${s.sumVoltage!!.value} V",
                    string = s.label, field = "sum",
                )
            }

            // The target voltage should sit close to the mean of the unit voltages.
            val target = s.targetVoltage?.number
            // Uses whichever voltages were read, even when some rows lack one.
            if (target != null && volts.isNotEmpty()) {
                val mean = volts.average()
                // Example: mean 13.50 V and target 13.75 V differ by 0.25, so this flags.
                if (kotlin.math.abs(target - mean) > TARGET_TOLERANCE_V) {
                    add(
                        "target voltage ${s.targetVoltage!!.value} V is far from the mean ${"%.2f".format(java.util.Locale.US, mean)} V",
                        string = s.label, field = "target",
                    )
                }
            }
        }

        // The printed Number of Blocks against the number of batteries read.
        val count = page.batteryCount
        // Non-digits are dropped, so "24 blocks" reads as 24; text with no digits gives null and
        // no flag.
        page.info(BacsInfo.Key.NUMBER_OF_BLOCKS).filter { it.isDigit() }.toIntOrNull()
            ?.takeIf { it != count }
            ?.let { add("the page lists Number of Blocks $it but $count batteries were read.", field = "info:Number of Blocks") }
        // The printed Number of Strings against the string grids read.
        page.info(BacsInfo.Key.NUMBER_OF_STRINGS).filter { it.isDigit() }.toIntOrNull()
            ?.takeIf { it != page.strings.size && page.strings.isNotEmpty() }
            ?.let { add("the page lists Number of Strings $it but ${page.strings.size} string grid(s) were read.", field = "info:Number of Strings") }

        // The battery count on record against the count read off the screenshots.
        if (expectedCount != null && expectedCount > 0 && count != expectedCount) {
            add("the unit has $expectedCount batteries on record but $count were read.")
        }

        // A known row pitch this low means the table text is small in the screenshot.
        if (rowPitchPx in 1 until LEGIBLE_ROW_PX) {
            add(
                "the table's text is only about ${rowPitchPx * 5 / 12} px tall in the screenshot, too small " +
                    "to tell some digits apart (6 and 8, 0 and 8); check the values against the page, or zoom " +
                    "the browser in before the screenshot.",
            )
        }

        return page.copy(flags = flags)
    }
}
