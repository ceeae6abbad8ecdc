package com.rentania.upspm.core.report

/** The Ohmee-style HTML service report, printed in one of several looks. */
object OhmeeReport {

    /** The report's look; [id] is the stored setting value. */
    enum class Variant(val id: String) {
        RENTANIA("rentania"),
        LIGHT("light"),
        DARK("dark"),
        COMPACT("compact"),
        NOTES("notes"),
        SWISS("swiss");

        companion object {
            /** The variant with this id; unknown, blank and null ids give the default, [SWISS]. */
            fun of(id: String?): Variant = entries.firstOrNull { it.id == id?.trim()?.lowercase() } ?: SWISS
        }
    }
}
