package com.rentania.upspm.core.visit

/**
 * What was serviced: a UPS, a PDU, a standalone battery charger, or something else.
 */
enum class UnitKind(val id: String, val label: String) {
    UPS("ups", "UPS"),
    PDU("pdu", "PDU"),
    BATTERY_CHARGER("charger", "Battery charger"),
    OTHER("other", "Other");

    companion object {
        /** Null or blank resolves to [UPS]; text matching no id resolves to [OTHER]. */
        fun of(id: String?): UnitKind = when {
            // Null or blank defaults to UPS; other input is trimmed first, so " pdu " resolves to
            // PDU.
            id.isNullOrBlank() -> UPS
            else -> entries.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) } ?: OTHER
        }
    }
}
