package com.rentania.upspm.core.battery

/**
 * ChemistryDecision shows label in parentheses after "Lithium-ion", except for OTHER.
 */
enum class LithiumFamily(val label: String) {
    /** Samsung SDI. */
    SAMSUNG_SDI("Samsung SDI"),

    /** Toshiba SCiB. */
    TOSHIBA_SCIB("Toshiba SCiB"),

    /** Lithium-ion evidence less specific than a named vendor. */
    OTHER("other lithium-ion"),
}
