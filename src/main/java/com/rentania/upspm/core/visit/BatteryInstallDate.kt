package com.rentania.upspm.core.visit

/**
 * Shared rule for the battery install date. The field pre-fills from the unit
 * record, so the date counts as confirmed only once the tech has reviewed or
 * typed it. A new-battery visit doesn't need the review.
 */
object BatteryInstallDate {
    /** headerFlags key recording the date the tech reviewed. */
    const val KEY = "batt_installed_ok"

    const val WARNING = "Battery installed date is not filled in."

    /**
     * Trimmed so surrounding spaces never break the match against the stored flag.
     */
    fun value(v: Visit): String = v.unit.battery.installedOn.trim()

    /** A date is entered and either the visit's job type puts in new batteries,
     * or the tech reviewed the date and it matches what's entered now. */
    fun confirmed(v: Visit): Boolean {
        val cur = value(v)
        if (cur.isEmpty()) return false
        // New-battery jobs skip the review, but an empty date has already failed above.
        if (JobType.of(v).newBatteries) return true
        // The stored flag must equal the current trimmed date. Editing the field after confirming
        // unconfirms it until it is confirmed or typed again.
        return v.headerFlags[KEY]?.trim() == cur
    }

    /** Prefilled but not yet confirmed. */
    fun carried(v: Visit): Boolean = value(v).isNotEmpty() && !confirmed(v)

    /** True until the date is confirmed. */
    fun needsValue(v: Visit): Boolean = !confirmed(v)

    /** Record the current date as reviewed. */
    fun confirm(v: Visit): Visit {
        val cur = value(v)
        // An empty date has nothing to acknowledge, so the visit is returned unchanged.
        if (cur.isEmpty()) return v
        return v.copy(headerFlags = v.headerFlags + (KEY to cur))
    }

    /** A date getting entered is a change by definition -- record it reviewed.
     * Clearing the field clears the acknowledgement too. */
    fun typed(v: Visit, s: String): Visit = v.copy(
        unit = v.unit.copy(battery = v.unit.battery.copy(installedOn = s)),
        headerFlags = if (s.isBlank()) v.headerFlags - KEY else v.headerFlags + (KEY to s.trim()),
    )

    /** Warning text, or null if the date is confirmed. */
    fun warning(v: Visit): String? = when {
        confirmed(v) -> null
        value(v).isEmpty() -> "$WARNING (Visit tab)"
        else -> "$WARNING ${value(v)} is the last report's; tap Confirm if it still " +
            "holds, or type today's (Visit tab)"
    }
}
