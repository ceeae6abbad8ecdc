package com.rentania.upspm.core.visit

import java.util.Locale

/**
 * The battery-monitor question's answer + brand vocabulary.
 *
 * A string (not numeric) - no range, no unit. The card offers a fixed set of
 * brands + Other so picks land on a single canonical spelling.
 */
object BatteryMonitor {

    /**
     * system() compares by exact spelling and case after trimming, so a stored brand must match
     * this spelling to count as a known brand.
     */
    val BRANDS = listOf("Generex BACS", "Vertiv Alb\u00e9r", "Eagle Eye", "Cellwatch", "PowerShield")
    const val OTHER = "Other"

    /** Answer options in display order; a brand picked shows itself, "Other" reveals a free-text name. */
    val OPTIONS = listOf("Yes", "No", "N/A") + BRANDS + OTHER

    /**
     * Normalise a stored monitor value: Y/YES -> "Yes", N/NO -> "No",
     * NA/N/A/NONE -> "N/A", blank -> "". Any other value (a brand or a
     * free-typed name) is returned trimmed but otherwise as-is.
     */
    fun pick(raw: String): String {
        val t = raw.trim()
        // Upper-casing is only for the comparisons below; a brand or typed name comes back with
        // its original case.
        val u = t.uppercase()
        return when {
            u.isEmpty() -> ""
            u == "Y" || u == "YES" -> "Yes"
            u == "N" || u == "NO" -> "No"
            // "NONE" means not applicable, not "No".
            u == "NA" || u == "N/A" || u == "NONE" -> "N/A"
            else -> t
        }
    }

    /** The Y/N vocabulary (Yes/No/N/A) for the word row. */
    fun word(raw: String): String = pick(raw)

    /** The monitor question's answer token: "Yes" | "No" | "N/A" | "" (unanswered). */
    fun answer(flags: Map<String, String>): String = when (val k = pick(flags["batt_monitor"] ?: "")) {
        "Yes", "No", "N/A", "" -> k
        else -> "Yes" // any brand or free-typed name still means a monitor is fitted
    }

    /**
     * Which system is on site: a picked known brand, "Other" -> the typed name,
     * "Yes" -> the typed name unless it is just "Other", else empty.
     */
    fun system(flags: Map<String, String>): String {
        val k = pick(flags["batt_monitor"] ?: "")
        val typed = flags["batt_monitor_system"]?.trim().orEmpty()
        return when {
            // A picked brand wins over anything typed in the text box.
            k in BRANDS -> k               // known brand, canonical spelling
            k == OTHER -> typed            // "Other" -> the named system
            // A typed "Other" is dropped so the printout never reads "Yes: Other".
            k == "Yes" && typed != OTHER -> typed // fitted, named in the text box
            else -> ""
        }
    }

    /** Display value: "Yes: Generex BACS" when a fitted system is named, else the answer. */
    fun printed(flags: Map<String, String>): String {
        val a = answer(flags)
        val s = system(flags)
        // For example, batt_monitor "Cellwatch" prints "Yes: Cellwatch", while "No" prints "No"
        // even when a name was typed.
        return if (a == "Yes" && s.isNotBlank()) "Yes: $s" else a
    }

    /**
     * A phrase naming the monitor for a remark: "the site's {system} battery
     * monitor" when a system is known, else "the site's battery monitor".
     */
    fun described(flags: Map<String, String>): String {
        val s = system(flags)
        return if (s.isNotBlank()) "the site's $s battery monitor"
        else "the site's battery monitor"
    }
}
