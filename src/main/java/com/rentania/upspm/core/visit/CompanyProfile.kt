package com.rentania.upspm.core.visit

import com.rentania.upspm.core.time.Stamps
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Editable company identity + report style, stored as JSON. Every field has a default so
 * partial files still decode.
 */
@Serializable
data class CompanyProfile(
    val name: String = "Acme Service Co",
    val shortName: String = "",
    val address: String = "",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    val reportCreator: String = "",
    val logoPng: String = "",
    val checklist: List<ChecklistItem> = emptyList(),
    /** "" auto · "ohmee" · "word" — the printed report's look. */
    val reportStyle: String = "",
    /** Name of the report template variant. */
    val reportVariant: String = "",
    /** IANA zone id the profile's clock uses; see [zone]. */
    val timeZone: String = "America/Denver",
) {
    /** Which sheet to print: an explicit [reportStyle] wins, otherwise the caller's fallback. */
    fun printsOhmee(smbBrand: Boolean): Boolean = when (reportStyle.lowercase()) {
        "ohmee" -> true
        "word" -> false
        else -> smbBrand
    }

    /** The report creator, falling back to the company name when blank. */
    val creator: String get() = reportCreator.ifBlank { name }

    /** The profile's clock, resolved from [timeZone]. */
    val zone: ZoneId get() = Stamps.zone(timeZone)

    companion object {
        private val json = Json {
            // Extra or unrecognised keys are skipped rather than making decoding throw.
            ignoreUnknownKeys = true
            // Writes every field, even those equal to their defaults, so a saved file shows the
            // full profile instead of only changed values.
            encodeDefaults = true
            prettyPrint = true
        }

        val DEFAULT = CompanyProfile()

        // Throws on malformed JSON; apply is the tolerant entry point.
        fun decode(text: String): CompanyProfile = json.decodeFromString(serializer(), text)

        fun encode(p: CompanyProfile): String = json.encodeToString(serializer(), p)

        /** Decodes tolerantly — null, blank or unparsable text yields [DEFAULT] — and installs
         *  the profile's checklist as the live one. */
        fun apply(text: String?): CompanyProfile {
            val profile = text?.takeIf { it.isNotBlank() }
                ?.let { runCatching { decode(it) }.getOrNull() }
                ?: DEFAULT
            // Runs for the DEFAULT fallback too, so a missing or broken file still installs
            // DEFAULT's empty checklist rather than leaving the previous one live.
            Checklist.use(profile.checklist)
            return profile
        }
    }
}
