package com.rentania.upspm.core.battery

/**
 * A decided battery chemistry, the lithium family when one is known, and where
 * that decision came from.
 *
 * [family] is null when nothing identified the specific lithium chemistry.
 * The label then says plain "Lithium-ion".
 */
data class ChemistryDecision(
    val chemistry: Chemistry,
    val family: LithiumFamily?,
    val source: Source,
    val reason: String,
) {
    /** Where a decided chemistry came from. */
    enum class Source {
        /** Set in the settings. */
        SETTING,
        /** Derived from the model. */
        MODEL,
        /** Text in the device's own report. */
        REPORT_TEXT,
        /** Derived from a module voltage. */
        MODULE_VOLTAGE,
        /** Nothing identified one. */
        DEFAULT,
    }

    /** True for any lithium family. */
    val lithium: Boolean get() = chemistry == Chemistry.LITHIUM_ION

    /** Human-readable name, including the family when one is known. */
    val label: String
        get() = when {
            // Non-lithium chemistries ignore family, so a stray family never shows in their label.
            !lithium -> chemistry.label
            // OTHER is labelled like null, so its label never appears in parentheses.
            family == null || family == LithiumFamily.OTHER -> "Lithium-ion"
            else -> "Lithium-ion (${family.label})"
        }
}
