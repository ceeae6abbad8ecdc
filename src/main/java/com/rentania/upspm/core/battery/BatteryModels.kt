/*
 * Maps UPS battery model names to per-cell power ratings. identify runs an ordered series of
 * regexes over the upper-cased name to produce a (family, number) key, entry looks that key up in
 * TABLE, and rating merges profile data, the table and values parsed from the name into a Rating
 * that records its source. The FromName helpers pull watts, amp-hours and volts from free text
 * when no table row matches. All state is the fixed TABLE and family set.
 */
package com.rentania.upspm.core.battery

/**
 * Published discharge tables and a model-number decoder for common UPS
 * replacement batteries. Watts are at the 15-min end voltage (the datasheet
 * rating point); 30/60-minute points are recorded where they are known.
 */
object BatteryModels {

    /**
     * One published row: w15 is required, w30 and w60 may be absent, and volts defaults to 12.
     */
    data class Entry(
        val family: String,
        val number: String,
        val w15: Double,
        val w30: Double?,
        val w60: Double?,
        val ampHours: Double? = null,
        val volts: Double = 12.0,
    ) {
        /**
         * Rebuilt on each read, with null points dropped, so the list holds one to three points in
         * minute order; HX 25 yields (15, 23), (30, 13), (60, 8).
         */
        val discharge: List<DischargePoint>
            get() = listOfNotNull(
                DischargePoint(15.0, w15),
                w30?.let { DischargePoint(30.0, it) },
                w60?.let { DischargePoint(60.0, it) },
            )
    }

    /**
     * basis is "profile", "table" or "name", and discharge stays empty unless a profile curve or
     * table row supplied it.
     */
    data class Rating(
        val wattsPerCellAt15Min: Double?,
        val ampHours: Double?,
        val volts: Double,
        val basis: String,
        val discharge: List<DischargePoint> = emptyList(),
    )

    // Values are W/cell at the 15-min end voltage.
    val TABLE: List<Entry> = listOf(
        // CSB HX Series
        Entry("HX", "25", 23.0, 13.0, 8.0),
        Entry("HX", "35", 36.0, 21.0, 12.0),
        Entry("HX", "80", 80.0, 47.0, 27.0),
        Entry("HX", "100", 104.0, 63.0, 37.0),
        Entry("HX", "135", 136.0, 82.0, 47.0),
        Entry("HX", "150", 160.0, 97.0, 57.0),
        Entry("HX", "205", 205.0, 119.0, 67.0),
        Entry("HX", "300", 284.0, 174.0, 102.0),
        Entry("HX", "330", 336.0, 206.0, 120.0),
        Entry("HX", "400", 381.0, 232.0, 136.0),
        Entry("HX", "505", 506.0, 301.0, 173.0),
        Entry("HX", "540", 540.0, 326.0, 186.0),
        Entry("HX16", "550", 550.0, 332.0, 191.0, volts = 16.0),
        Entry("HX16", "800", 800.0, 515.0, 301.0, volts = 16.0),
        // CSB CD Series
        Entry("CD", "150", 148.0, 89.0, 51.0, 34.6),
        Entry("CD", "210", 206.0, 125.0, 73.0, 53.8),
        Entry("CD", "300", 300.0, 179.0, 105.0, 78.6),
        Entry("CD", "350", 350.0, 217.0, 122.0, 93.2),
        Entry("CD", "370", 376.0, 234.0, 144.0, 102.0),
        Entry("CD", "400", 400.0, 237.0, 136.0, 103.0),
        Entry("CD", "490", 488.0, 317.0, 189.0, 141.0),
        Entry("CD", "540", 537.0, 344.0, 198.0, 149.0),
        Entry("CD", "615", 615.0, 393.0, 238.0, 172.0),
        Entry("CD", "1000", 1000.0, 616.0, 357.0, 254.0),
        // CSB NPX Series
        Entry("NPX", "25", 23.3, 13.7, 7.58, 5.0),
        Entry("NPX", "35", 34.7, 19.8, 11.1, 8.0),
        Entry("NPX", "100", 95.8, 57.5, 32.8, 26.2),
        Entry("NPX", "150", 161.8, 99.2, 56.8, 43.0),
        // CSB HighRate / HiRate Lite
        Entry("HR", "34", 34.3, 19.8, 11.5),
        Entry("HR", "90", 90.0, 51.2, 30.3),
        Entry("HRL", "34", 35.5, 20.7, 11.8),
        Entry("HRL", "200", 218.0, 135.0, 79.0),
        Entry("HRL", "280", 284.0, 180.0, 106.0),
        Entry("HRL", "540", 542.0, 334.0, 202.0),
        Entry("PWHR", "34", 34.0, 19.0, 11.0, 8.5),
        Entry("PWHR", "280", 283.0, 180.0, 106.0, 70.0),
        Entry("PWHR", "500", 503.0, 312.0, 182.0, 125.0),
        Entry("CSBUPS", "580", 43.5, 24.8, 14.0),
        // Other replacement batteries
        Entry("GP", "1272", 28.7, 17.2, 10.0, 7.2),
        Entry("DEKAHR", "3000", 310.0, 188.0, 106.0),
        Entry("DEKAHR", "31-4000", 377.0, 230.0, 132.0),
        Entry("DEKAHR", "4000", 420.0, 254.0, 143.0),
        Entry("DEKAHR", "5000", 475.0, 301.0, 177.0),
        Entry("DEKAHR", "7000", 700.0, 445.0, 258.0),
        Entry("FLX", "200", 225.0, 140.0, 83.0, 60.5),
        Entry("FLX", "400", 415.0, 262.0, 156.0, 110.0),
        Entry("FLX", "500", 502.0, 318.0, 181.0, 132.0),
        Entry("SPRINTER", "285", 285.0, 169.0, 96.0),
        Entry("SPRINTER", "300", 306.0, 180.0, 105.0),
    )

    /**
     * Families whose model number is itself the W/cell rating; GP, DEKAHR and CSBUPS are left out,
     * so their numbers are never read as watts.
     */
    private val NAMED_RATING = setOf(
        "HX", "HX16", "CD", "NPX", "HR", "HRL", "PWHR", "FLX", "SPRINTER",
    )

    /** Decode an APC/CSB/brand model name to a (family, number) key. */
    fun identify(model: String): Pair<String, String>? {
        val m = model.uppercase()
        // This must run before the next pattern: on "HX12-25" the next regex would take "12" as
        // the number, because the following dash satisfies its lookahead.
        Regex("""HX\s*12\s*-\s*(\d{2,3})""").find(m)?.let { return "HX" to it.groupValues[1] }
        // A "16" prefix selects HX16, so "16HX800" gives (HX16, 800); the lookahead rejects
        // "HX1000" instead of cutting it to a shorter number.
        Regex("""(\d{2})?HX\s*-?\s*(\d{2,3})(?![0-9])""").find(m)?.let { r ->
            val fam = if (r.groupValues[1] == "16") "HX16" else "HX"
            return fam to r.groupValues[2]
        }
        // Tried before the CD pattern, so a CSB UPS name without a dash after the 12 maps to
        // CSBUPS.
        Regex("""CSB\s*UPS\s*12\s*(\d{3})""").find(m)?.let { return "CSBUPS" to it.groupValues[1] }
        // "UPS12-370" gives (CD, 370); the dash after 12 is required.
        Regex("""(?:UPS|C&D|DYNASTY)\s*(?:UPS)?\s*12\s*-\s*(\d{3,4})""")
            .find(m)?.let { return "CD" to it.groupValues[1] }
        // The trailing W or N is required, so a bare "PWHR12" with no suffix falls through.
        Regex("""PWHR\s*-?\s*12\s*-?\s*(\d{2,3})\s*[WN]""").find(m)?.let { return "PWHR" to it.groupValues[1] }
        Regex("""HRL\s*-?\s*12\s*-?\s*(\d{2,3})\s*W""").find(m)?.let { return "HRL" to it.groupValues[1] }
        // The non-letter guard stops a prefixed name such as "PWHR12-34W" from being read as HR.
        Regex("""(?:^|[^A-Z])(?:HR|RH)\s*-?\s*12\s*-?\s*(\d{2,3})\s*W""").find(m)?.let { return "HR" to it.groupValues[1] }
        Regex("""NPX\s*-?\s*[LN]?\s*(\d{2,3})""").find(m)?.let { return "NPX" to it.groupValues[1] }
        Regex("""\bGP\s*(1272)""").find(m)?.let { return "GP" to it.groupValues[1] }
        // Any two-digit prefix is dropped, except that "31HR4000" becomes "31-4000" to match its
        // own table row.
        Regex("""(\d{2})?HR\s*(\d{4})""").find(m)?.let { r ->
            val num = if (r.groupValues[1] == "31" && r.groupValues[2] == "4000") "31-4000"
            else r.groupValues[2]
            return "DEKAHR" to num
        }
        Regex("""12\s*FLX\s*(\d{3})""").find(m)?.let { return "FLX" to it.groupValues[1] }
        Regex("""S\s*12\s*V\s*(\d{3})""").find(m)?.let { return "SPRINTER" to it.groupValues[1] }
        return null
    }

    /**
     * Returns null when the name does not decode or when the decoded key has no row, for example
     * "HX12-99".
     */
    fun entry(model: String): Entry? {
        val (fam, num) = identify(model) ?: return null
        return TABLE.firstOrNull { it.family == fam && it.number == num }
    }

    /**
     * Best available capability for a model, attributed to its source.
     * Preference order: profile model with measured discharge data >
     * published table > profile ratings > name-embedded rating.
     */
    fun rating(model: String, profile: AssessmentProfile = AssessmentProfile.DEFAULT): Rating? {
        if (model.isBlank()) return null
        val mp = profile.modelFor(model)
        // Only a profile with at least two discharge points takes precedence
        // over the published table.
        if (mp != null && mp.discharge.size >= 2) return Rating(
            mp.wattsPerCellAt15Min, mp.ampHours, mp.nominalVolts, "profile", mp.discharge,
        )
        // Amp-hours come from the table row, then from the name, then from the profile.
        entry(model)?.let { e ->
            return Rating(e.w15, e.ampHours ?: ampHoursFromName(model) ?: mp?.ampHours,
                e.volts, "table", e.discharge)
        }
        // A profile with fewer than two discharge points still outranks name parsing, as long as
        // it supplies watts or amp-hours.
        if (mp != null && (mp.wattsPerCellAt15Min != null || mp.ampHours != null)) {
            return Rating(mp.wattsPerCellAt15Min, mp.ampHours, mp.nominalVolts, "profile")
        }
        val w = wattsPerCellFromName(model)
        val ah = ampHoursFromName(model)
        if (w == null && ah == null) return null
        // Falls back to 12 V when the name carries no voltage.
        return Rating(w, ah, voltsFromName(model) ?: 12.0, "name")
    }

    /**
     * For a rating family the decoded number is the answer, so "HX12-205" gives 205.0; otherwise a
     * literal "NNN W/CELL" is accepted.
     */
    fun wattsPerCellFromName(model: String): Double? {
        identify(model)?.let { (fam, num) ->
            if (fam in NAMED_RATING) return num.toDoubleOrNull()
        }
        Regex("""(\d{2,3})\s*W\s*/\s*CELL""").find(model.uppercase())
            ?.let { return it.groupValues[1].toDouble() }
        return null
    }

    fun ampHoursFromName(model: String): Double? {
        // (?i) is used because this helper does not upper-case the name, and \b keeps "AH" from
        // matching inside a longer word.
        val r = Regex("""(?i)(\d+(?:\.\d+)?)\s*AH\b""").find(model) ?: return null
        // Values outside 1 to 3000 Ah are discarded as null.
        return r.groupValues[1].toDoubleOrNull()?.takeIf { it in 1.0..3000.0 }
    }

    fun voltsFromName(model: String): Double? {
        val m = model.uppercase()
        // Checked before the generic pattern so that "16HX" reports 16 V even without a V suffix.
        if (Regex("""16\s*HX""").containsMatchIn(m)) return 16.0
        Regex("""\b(2|4|6|8|12|16)\s*V\b""").find(m)?.let { return it.groupValues[1].toDouble() }
        // A "UPS6-" prefix with three digits counts as 6 V when no explicit voltage was found.
        if (Regex("""UPS\s*6\s*-\s*\d{3}""").containsMatchIn(m)) return 6.0
        return null
    }
}
