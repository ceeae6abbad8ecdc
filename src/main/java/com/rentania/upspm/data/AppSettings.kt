package com.rentania.upspm.data

import android.content.Context
import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.sound.SoundLevel
import com.rentania.upspm.core.visit.CompanyProfile
import com.rentania.upspm.ui.Brand
import java.util.UUID

/** App settings (SharedPreferences): the AI key/models, the device identity, and
 * the per-device assessment profile + company profile (JSON blobs). */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var openRouterKey: String
        get() = prefs.getString("openrouter_key", "") ?: ""
        set(v) = prefs.edit().putString("openrouter_key", v.trim()).apply()

    /**
     * Demo mode: with no company server set, AI calls route to the demo server
     * without a key. Takes priority over a stored OpenRouter key.
     */
    var demoMode: Boolean
        get() = prefs.getBoolean("demo_mode", false)
        set(v) = prefs.edit().putBoolean("demo_mode", v).apply()

    /** Haptic feedback on selections, tabs and completed actions. Default ON. */
    var haptics: Boolean
        get() = prefs.getBoolean("haptics", true)
        set(v) = prefs.edit().putBoolean("haptics", v).apply()

    /** A stable per-install id: ten hex chars of a random UUID, created on first read. */
    val deviceId: String
        get() {
            val saved = prefs.getString("device_id", null)
            if (!saved.isNullOrBlank()) return saved
            val fresh = "" + UUID.randomUUID().toString().replace("-", "").take(10)
            prefs.edit().putString("device_id", fresh).apply()
            return fresh
        }
    var profileJson: String
        get() = prefs.getString("profile_json", "") ?: ""
        set(v) = prefs.edit().putString("profile_json", v).apply()
    val profile: AssessmentProfile
        get() = if (profileJson.isBlank()) AssessmentProfile.DEFAULT else AssessmentProfile.parse(profileJson)

    var companyJson: String
        get() = prefs.getString("company_json", "") ?: ""
        set(v) = prefs.edit().putString("company_json", v).apply()
    val company: CompanyProfile
        get() {
            companyJson.takeIf { it.isNotBlank() }?.let {
                runCatching { return CompanyProfile.decode(it) }
            }
            // No usable saved profile: seed the brand's default company name,
            // else the hardcoded default.
            val name = Brand.defaultCompanyName
            return if (name.isNotBlank()) CompanyProfile(name = name) else CompanyProfile.DEFAULT
        }

    /** Saved finished-visits sort. Default newest first. */
    var finishedSort: String
        get() = prefs.getString("finished_sort", "NEWEST") ?: "NEWEST"
        set(v) = prefs.edit().putString("finished_sort", v).apply()

    /** Sunlight/daylight field mode: a high-contrast light palette for
     *  readability in direct sun. Default off. */
    var daylight: Boolean
        get() = prefs.getBoolean("daylight", false)
        set(v) = prefs.edit().putBoolean("daylight", v).apply()

    /** Bigger touch targets and taller buttons. Default off. */
    var largeControls: Boolean
        get() = prefs.getBoolean("large_controls", false)
        set(v) = prefs.edit().putBoolean("large_controls", v).apply()

    /** The company technician list, stored one name per line. */
    var technicians: List<String>
        get() = (prefs.getString("technicians", "") ?: "").split('\n').filter { it.isNotBlank() }
        set(v) = prefs.edit().putString("technicians", v.joinToString("\n")).apply()

    /** The visit last opened in the Visit tab (survives process death). */
    var lastOpenVisitId: String
        get() = prefs.getString("last_open_visit", "") ?: ""
        set(v) = prefs.edit().putString("last_open_visit", v).apply()

    /** The app's AI on/off switch. Default ON; off makes [aiClient] return null. */
    var aiEnabled: Boolean
        get() = prefs.getBoolean("ai_enabled", true)
        set(v) = prefs.edit().putBoolean("ai_enabled", v).apply()

    var textModel: String
        get() {
            val saved = prefs.getString("text_model", "anthropic/claude-opus-5.5")
                ?: "anthropic/claude-opus-5.5"
            return if (OpenRouter.OLD_TEXT_MODELS.contains(saved)) "anthropic/claude-opus-5.5" else saved
        }
        set(v) = prefs.edit().putString("text_model", v.trim().ifBlank { "anthropic/claude-opus-5.5" }).apply()
    var visionModel: String
        get() {
            val saved = prefs.getString("vision_model", "google/gemini-4-argon") ?: "google/gemini-4-argon"
            return if (OpenRouter.OLD_VISION_MODELS.contains(saved)) "google/gemini-4-argon" else saved
        }
        set(v) = prefs.edit().putString("vision_model", v.trim().ifBlank { "google/gemini-4-argon" }).apply()

    // — The AI proxy server and its bearer token. When both are set every AI
    //   call routes through it instead of the demo server or the direct key. ──
    var serverUrl: String
        get() = (prefs.getString("server_url", DEFAULT_SERVER) ?: "").trimEnd('/')
        set(v) = prefs.edit().putString("server_url", v.trim().trimEnd('/')).apply()
    var serverToken: String
        get() = prefs.getString("server_token", "") ?: ""
        set(v) = prefs.edit().putString("server_token", v.trim()).apply()
    val serverReady: Boolean get() = serverUrl.isNotBlank() && serverToken.isNotBlank()

    /** The OhMee build's selected client card. Default "swiss". */
    var ohmeeVariant: String
        get() = prefs.getString("", "swiss") ?: "swiss"
        set(v) = prefs.edit().putString("", v).apply()

    /** The technician's name, stored trimmed. */
    var technicianName: String
        get() = prefs.getString("tech_name", "") ?: ""
        set(v) = prefs.edit().putString("tech_name", v.trim()).apply()

    /** The dB(A) calibration for a capture path (mic source): the saved offset,
     *  whether it is set, and the source it was recorded for. */
    fun soundCalibration(source: SoundLevel.MicSource): SoundLevel.Calibration {
        val off = if (prefs.contains("sound_cal_offset")) prefs.getFloat("sound_cal_offset", 0f).toDouble() else null
        val savedSource = prefs.getString("sound_cal_source", null)
        return SoundLevel.calibration(
            source = source,
            currentOffset = off,
            calibrated = prefs.getBoolean("sound_calibrated", false),
            storedClipTag = savedSource,
        ).also { cal ->
            // A calibration saved without a source gets this source recorded.
            if (cal.calibrated && savedSource == null) {
                prefs.edit().putString("sound_cal_source", source.key).apply()
            }
        }
    }

    fun saveSoundCalibration(source: SoundLevel.MicSource, offsetDb: Double) =
        prefs.edit().putFloat("sound_cal_offset", offsetDb.toFloat())
            .putBoolean("sound_calibrated", true)
            .putString("sound_cal_source", source.key).apply()

    /** Drops the saved calibration (back to 0 dB, uncalibrated). */
    fun clearSoundCalibration() = prefs.edit()
        .remove("sound_cal_offset").putBoolean("sound_calibrated", false)
        .remove("sound_cal_source").apply()

    // — Sync state. ──
    var lastSyncAt: String              // the last successful pull — empty = never synced
        get() = prefs.getString("last_sync_at", "") ?: ""
        set(v) = prefs.edit().putString("last_sync_at", v).apply()
    var syncFields: Int                 // fields changed on the last pull
        get() = prefs.getInt("sync_fields", 0)
        set(v) = prefs.edit().putInt("sync_fields", v).apply()

    var lastPullMillis: Long
        get() = prefs.getLong("last_pull_millis", 0L)
        set(v) = prefs.edit().putLong("last_pull_millis", v).apply()

    /** The update version code the user dismissed. */
    var dismissedUpdateCode: Int
        get() = prefs.getInt("dismissed_update_code", 0)
        set(v) = prefs.edit().putInt("dismissed_update_code", v).apply()

    /** The last version code reported by the server. */
    var lastServerVersionCode: Int
        get() = prefs.getInt("last_server_version_code", 0)
        set(v) = prefs.edit().putInt("last_server_version_code", v).apply()

    var demoBannerCollapsed: Boolean
        get() = prefs.getBoolean("demo_banner_collapsed", false)
        set(v) = prefs.edit().putBoolean("demo_banner_collapsed", v).apply()

    /** The FLIR export folder picked for the scanner: its URI and display name. */
    var flirFolderUri: String
        get() = prefs.getString("flir_folder_uri", "") ?: ""
        set(v) = prefs.edit().putString("flir_folder_uri", v).apply()
    var flirFolderName: String
        get() = prefs.getString("flir_folder_name", "") ?: ""
        set(v) = prefs.edit().putString("flir_folder_name", v).apply()

    /** True only when the AI is allowed AND a client can be built. */
    val aiReady: Boolean get() = aiEnabled && (serverReady || demoMode || openRouterKey.isNotBlank())

    /** The AI client: the company server first, then the demo server, then the
     *  direct OpenRouter key; null when the AI is disabled or none is set. */
    fun aiClient(): OpenRouter? = when {
        !aiEnabled -> null
        serverReady -> OpenRouter(apiKey = serverToken, endpoint = "$serverUrl/api/ai/chat")
        demoMode -> OpenRouter(apiKey = DEMO_TOKEN, endpoint = "$DEMO_SERVER/api/ai/chat")
        openRouterKey.isNotBlank() -> OpenRouter(openRouterKey)
        else -> null
    }

    /** One-time move of a saved server URL (see [movedServer]); flagged so it runs once. */
    internal fun moveOldServerOnce(brand: String) {
        if (prefs.getBoolean("server_moved", false)) return
        val saved = prefs.getString("server_url", null)
        val edits = prefs.edit().putBoolean("server_moved", true)
        if (saved != null) {
            movedServer(saved, brand).takeIf { it != saved }?.let { edits.putString("server_url", it) }
        }
        edits.apply()
    }

    companion object {
        const val DEMO_SERVER = "https://api.service.example"
        const val DEMO_TOKEN = ""
        const val OHMEE_SERVER = "https://api.service.example"
        const val RENTANIA_SERVER = "https://node.customer.example"

        /** Default AI-proxy server for a brand slug. */
        fun defaultServerFor(brand: String): String = when (brand) {
            "rentania" -> RENTANIA_SERVER
            else -> OHMEE_SERVER
        }
        val DEFAULT_SERVER: String get() = defaultServerFor("")

        // For the rentania brand, a saved URL equal to the Ohmee server moves
        // to the RentaNia server; anything else is returned unchanged.
        fun movedServer(saved: String, brand: String): String =
            if (brand == "rentania" && saved.trim().trimEnd('/').equals(OHMEE_SERVER, ignoreCase = true))
                RENTANIA_SERVER else saved
    }

    init {
        moveOldServerOnce("")
    }
}
