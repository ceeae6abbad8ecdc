package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.HoursChecklist

/**
 * The engineer names on the report and the names on the labor hours should agree. This compares
 * them by name and can rebuild the report's engineer block from the hours.
 */
object Engineers {

    /** The engineers who actually worked on the visit — the ones with hours billed. Deduped by
     *  name, in billing order. A blank or zero-hour row never counts. */
    private fun worked(v: Visit): List<String> =
        v.laborHours.filter { it.hours > 0 && it.name.isNotBlank() }
            .map { it.name.trim() }
            .fold(emptyList<String>()) { acc, n ->
                if (acc.any { HoursChecklist.sameName(it, n) }) acc else acc + n
            }

    fun mismatch(v: Visit): Mismatch {
        val worked = worked(v)
        // No billed hours means nothing to compare, so report names are not flagged as missing
        // hours.
        if (worked.isEmpty()) return Mismatch(emptyList(), emptyList())
        val named = v.engineers.map { it.trim() }.filter { it.isNotBlank() }
        return Mismatch(
            // In the hours but not on the report.
            notNamed = worked.filterNot { w -> named.any { HoursChecklist.sameName(it, w) } },
            // On the report but not in the hours.
            noHours = named.filterNot { n -> worked.any { HoursChecklist.sameName(it, n) } },
        )
    }

    /** Rebuild the report's engineer block from the hours. The first engineer on the report — or
     *  else [me] — stays first when they have hours, then the rest in billing order. */
    fun fromHours(v: Visit, me: String = ""): List<String> {
        val worked = worked(v)
        if (worked.isEmpty()) return v.engineers
        // The report's first name is tried before [me]; a candidate counts only if it matches
        // someone with hours, and the hours spelling is kept.
        val lead = listOfNotNull(
            v.engineers.firstOrNull { it.isNotBlank() }, me.ifBlank { null },
        ).firstNotNullOfOrNull { candidate ->
            worked.firstOrNull { HoursChecklist.sameName(it, candidate) }
        }
        // The lead is filtered from the rest so it is not listed twice; with no lead the hours
        // order stands.
        return listOfNotNull(lead) + worked.filterNot { lead != null && HoursChecklist.sameName(it, lead) }
    }

    data class Mismatch(val notNamed: List<String>, val noHours: List<String>) {
        val any get() = notNamed.isNotEmpty() || noHours.isNotEmpty()
    }
}
