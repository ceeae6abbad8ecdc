/*
 * Enumerates two battery chemistries, each paired with a readable label.
 */
package com.rentania.upspm.core.battery

enum class Chemistry(val label: String) {
    LEAD_ACID("Lead-acid (VRLA)"),
    LITHIUM_ION("Lithium-ion"),
}
