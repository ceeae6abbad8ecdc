package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class AssessmentProfile(
    val name: String = "Tech Connect 2026",
    val version: Int = 4,
    val warningFactor: Double = 1.25,
    val replaceFactor: Double = 1.5,
    val serviceLifeYears: Double = 5.0,
    val lithiumDesignLifeYears: Double = 15.0,
    val models: List<BatteryModelProfile> = emptyList(),
    val runtime: RuntimeSettings = RuntimeSettings(),
) {
    fun thresholds(referenceMilliOhm: Double): ImpedanceThresholds =
        ImpedanceThresholds(referenceMilliOhm, warningFactor, replaceFactor)

    /** Most-specific (longest) alias match wins, so "UPS12-300MR" beats a generic "UPS12-300". */
    fun modelFor(modelName: String): BatteryModelProfile? {
        val n = modelName.lowercase()
        return models
            .filter { it.match.isNotBlank() && n.contains(it.match.lowercase()) }
            .maxByOrNull { it.match.length }
    }

    companion object {
        /** Built-in defaults. */
        val DEFAULT = AssessmentProfile(
            models = listOf(
                BatteryModelProfile(match = "UPS12-300MR", referenceMilliOhm = 78.0, ampHours = 300.0),
                BatteryModelProfile(match = "UPS12-370", referenceMilliOhm = 100.0, ampHours = 370.0),
                BatteryModelProfile(match = "12HX300", referenceMilliOhm = 78.0, ampHours = 300.0),
                BatteryModelProfile(match = "12HX400", referenceMilliOhm = 105.0, ampHours = 400.0),
            )
        )

        /** Watts-per-cell derived from the model name, if it can be found. */
        fun wattsPerCellFromName(model: String): Double? = BatteryModels.wattsPerCellFromName(model)

        /** Tolerant decode: ignores unknown keys and falls back to DEFAULT on a corrupt payload.
         *
         *  If the stored profile carries the built-in DEFAULT name at an older schema version, it is
         *  upgraded to the current version (and, for the matching old service life, to the current
         *  service life). Profiles with any other name are returned unchanged. */
        fun parse(text: String): AssessmentProfile {
            // Any decode failure, including malformed JSON or a wrong value type, yields DEFAULT,
            // which then falls through to the else branch unchanged.
            val parsed = runCatching { json.decodeFromString<AssessmentProfile>(text) }
                .getOrDefault(DEFAULT)
            return when {
                parsed.name == DEFAULT.name && parsed.version == 1 && parsed.serviceLifeYears == 5.0 ->
                    parsed.copy(version = DEFAULT.version, serviceLifeYears = DEFAULT.serviceLifeYears)
                // v2/v3 with the old 6-year service life take the current version and service life.
                parsed.name == DEFAULT.name && (parsed.version == 2 || parsed.version == 3) && parsed.serviceLifeYears == 6.0 ->
                    parsed.copy(version = DEFAULT.version, serviceLifeYears = DEFAULT.serviceLifeYears)
                // This branch must follow the 6-year one; placed first, it would catch those
                // profiles and leave their service life at 6.0.
                parsed.name == DEFAULT.name && (parsed.version in 1..3) ->
                    parsed.copy(version = DEFAULT.version)
                else -> parsed
            }
        }

        fun encode(p: AssessmentProfile): String = json.encodeToString(p)

        /**
         * encodeDefaults writes version and name even when they equal the defaults, so a later
         * parse sees the stored version rather than the current default.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = true
            encodeDefaults = true
        }
    }
}
