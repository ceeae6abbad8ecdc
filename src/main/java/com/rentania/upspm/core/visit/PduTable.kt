package com.rentania.upspm.core.visit

/**
 * The layout of a PDU section, matching the sheet tab it is scanned through.
 *
 * [MONITORED] is a monitored PDU with input, output and panel boards. [RPP] is the Eaton / Powerware
 * layout, two PDUs side by side. [INVENTORY] is the nameplate list, one row per unmonitored PDU.
 * [PduLayout], [RppLayout] and [InventoryLayout] describe each shape; this says which one we hold.
 */
enum class PduTable(val id: String, val label: String, val hint: String) {

    /** The "Monitored PDU" tab: PDUs with the input / output / panel-board block. */
    MONITORED(
        id = "monitored",
        label = "Output, Input, Panel",
        hint = "Monitored PDU with panel boards: columns A B C N",
    ),

    /** The "Eaton / Powerware" tab: PDUs and RPPs, two side by side ([RppLayout]). */
    RPP(
        id = "rpp",
        label = "Eaton / Powerware",
        hint = "Eaton and Powerware PDUs and RPPs, two side by side: input, output, THD, crest and kWh rows",
    ),

    /** The "Nameplate list" tab: unmonitored PDUs (Liebert PPA) as one row each ([InventoryLayout]). */
    INVENTORY(
        id = "inventory",
        label = "Nameplate list",
        hint = "Unmonitored PDUs (Liebert PPA): one row each, rated volts and amps, notes",
    );

    /** Field catalog to report against. */
    val fields: List<Pair<String, String>>
        get() = when (this) { MONITORED -> PduLayout.fields; RPP -> RppLayout.fields; INVENTORY -> InventoryLayout.fields }

    companion object {
        /** "EMS-RPP", "Powerware", "Eaton", "RPP" and the like. */
        private val RPP_WORDS =
            Regex("(?i)EMS[- ]?RPP|\\bRPPs?\\b|\\bPowerware\\b|\\bEaton\\b|remote power panel")

        /** "Liebert PPA", "PPC", precision power units and units with no monitoring. */
        private val INVENTORY_WORDS =
            Regex("(?i)\\bPPA\\s*\\d*|\\bPPC\\b|precision power|unmonitored|no (?:meter|monitor)")

        /** Words that mean a monitored PDU, whatever else is in the string. */
        private val MONITORED_WORDS =
            Regex("(?i)\\bFDC\\b|\\bFPC\\b|\\bPDX\\b|\\bPMM\\b|monitor(?:ed|ing)|\\bMC\\d")

        /** The table with this id, ignoring case and surrounding blanks, or null. */
        fun byId(id: String?): PduTable? {
            // A null id gives null, and so does a blank one, since every entry has a non-empty id.
            val key = id?.trim() ?: return null
            return entries.firstOrNull { it.id.equals(key, ignoreCase = true) }
        }

        /**
         * Which table a PDU section belongs to: its stamped [PduSection.layout] if known, then its office
         * XML, then the keys of its filled readings, and last the words in its model, name and unit.
         */
        fun of(section: PduSection, unit: UpsUnit? = null): PduTable {
            // A stamped layout wins over every other clue, including office XML.
            byId(section.layout)?.let { return it }
            if (section.officeXml.isNotBlank()) return MONITORED
            // Blank readings are dropped so that empty cells do not vote for a layout.
            val filled = section.readings.filterValues { !it.isBlank() }.keys
            when {
                // Checked in this order, so a section holding both "inv_" and "rpp_" keys is
                // INVENTORY. Keys shared by the monitored and RPP layouts decide nothing.
                filled.any { it.startsWith("inv_") } -> return INVENTORY
                filled.any { it.startsWith("rpp_") } -> return RPP
                filled.any { it in PduLayout.ids && it !in RppLayout.ids } -> return MONITORED
            }
            // Missing parts are skipped. With no parts the text is empty, and the table falls
            // through to MONITORED.
            val text = listOfNotNull(
                section.readings["rpp_model"], section.readings["inv_model"],
                section.name, unit?.make, unit?.series, unit?.model, unit?.nickname,
            ).joinToString(" ")
            return when {
                // Monitored words are tried first, so they win over any inventory or RPP word in
                // the same text.
                MONITORED_WORDS.containsMatchIn(text) -> MONITORED
                INVENTORY_WORDS.containsMatchIn(text) -> INVENTORY
                RPP_WORDS.containsMatchIn(text) -> RPP
                else -> MONITORED
            }
        }

        /** Every column key of the three layouts. */
        val allIds: Set<String> get() = PduLayout.ids + RppLayout.ids + InventoryLayout.ids
    }
}
