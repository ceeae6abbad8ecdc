package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.util.Locale

/**
 * One unit's battery chemistry, read from the setting on the unit, the battery model,
 * the report text of this and earlier visits, or the module voltages of its string tests.
 */
object BatteryChemistry {
    /** No chemistry decided yet. */
    const val AUTO = ""
    const val VRLA = "vrla"
    const val LI_SDI = "li-sdi"
    const val LI_SCIB = "li-scib"
    const val LI_OTHER = "li-ion"

    val CHOICES: List<Pair<String, String>> = listOf(
        "" to "Auto (detect)",
        "vrla" to "Lead-acid (VRLA)",
        "li-sdi" to "Lithium-ion, Samsung SDI",
        "li-scib" to "Lithium-ion, Toshiba SCiB",
        "li-ion" to "Lithium-ion, other",
    )

    /**
     * Median module voltages that are only taken as a lithium-ion hint when every string's
     * median lies inside this range.
     */
    const val HINT_MIN_VOLTS = 30.0
    const val HINT_MAX_VOLTS = 35.5

    /** Battery makes, models and chemistry words that name lithium-ion cells. */
    val LITHIUM_MODEL = Regex(
        "\\blith(?:ium|um)\\b|\\bli[- ]?ion\\b|\\bsdi\\b|\\bsamsung\\b|\\bscib\\b|^\\s*libs|\\blfp\\b|\\blifepo4?\\b|\\bnmc\\b|\\blto\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * A battery model sold as a lead-acid battery: AGM/VRLA wording, or the maker and
     * part-number shapes of lead-acid lines.
     */
    val LEAD_ACID_MODEL = Regex(
        "\\bvrla\\b|\\bagm\\b|lead[- ]?acid|\\bups\\s?12|\\b\\d{0,2}hx\\s?\\d|\\bhrl?\\s?\\d|\\bpwhr|\\bunigy|\\bdatasafe|\\bdeka\\b|\\benersys|\\bc\\s?&\\s?d\\b|\\bfiamm|\\bcsb\\b|\\byuasa|power[- ]?sonic|\\bvision\\b|\\buna\\d|\\bmarathon\\b|\\bgenesis\\b|\\b\\d+flx|\\bmr12|\\d+mr(?:lp)?\\b|\\b\\d+-?fr\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Words in prose that name lithium-ion cells. */
    val LITHIUM_TEXT = Regex(
        "\\blithi?um(?:[- ]ion)?\\b|\\blithum\\b|\\bli[- ]?ion\\b|\\bscib\\b|\\bsamsung\\s+sdi\\b|\\blifepo4?\\b",
        RegexOption.IGNORE_CASE,
    )

    /** What a sentence is made of when it *recommends* lithium rather than describes it. */
    val UPGRADE_WORDS = Regex(
        "upgrad|convert|conversion|quot(?:e|ed|ing)|propos|consider|option|instead of|replac\\w*\\s+(?:\\w+\\s+){0,3}with|could\\b|would\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * What kind of cells this visit's unit has.
     *
     * @param history other visits, of which the earlier ones to the same unit are searched
     *        for a written diagnosis, string tests and a chemistry set on the unit.
     */
    fun detect(
        visit: Visit,
        history: List<Visit> = emptyList(),
    ): ChemistryDecision {
        // Earlier visits to the same unit, newest first.
        val earlier = history
            .filter { it.unitId == visit.unitId && it.id != visit.id && it.startedAt <= visit.startedAt.ifBlank { "9999" } }
            .sortedByDescending { it.startedAt }
        // Each text is labelled with the first ten characters of the visit's start time, which
        // show in the reason.
        val texts = listOf(visit.startedAt.take(10) to reportText(visit, own = true)) +
            earlier.map { it.startedAt.take(10) to reportText(it, own = false) }
        // Without string tests of its own, the visit uses those of the newest earlier visit that has some.
        val strings = visit.stringTests.ifEmpty {
            earlier.firstOrNull { it.stringTests.isNotEmpty() }?.stringTests ?: emptyList()
        }
        val model = visit.unit.battery.model.trim().lowercase(Locale.US)
        // A chemistry set on an earlier visit is carried over while the battery model is unchanged.
        val carried = if (visit.unit.battery.chemistry.isBlank()) {
            // Only the newest earlier visit that has a chemistry is considered; if its model
            // differs, nothing is carried, even when an older visit matches.
            earlier.firstOrNull { it.unit.battery.chemistry.isNotBlank() }
                ?.takeIf { model.isBlank() || it.unit.battery.model.trim().lowercase(Locale.US) == model }
        } else {
            null
        }
        val unit = carried?.let {
            // The visit's own model is kept, and the carried setting then decides at the first
            // step of detection.
            visit.unit.copy(battery = visit.unit.battery.copy(chemistry = it.unit.battery.chemistry))
        } ?: visit.unit
        return detect(unit, texts, strings)
    }

    /**
     * Evidence is taken in a fixed order and the first that applies decides: a chemistry set on
     * the unit, then battery make and model, then report text, then module voltages, else
     * lead-acid by default.
     */
    fun detect(
        unit: UpsUnit,
        texts: List<Pair<String, String>>,
        strings: List<StringTest>,
    ): ChemistryDecision {
        // AUTO, blank and any unlisted value fall through to detection.
        when (unit.battery.chemistry.trim().lowercase(Locale.US)) {
            LI_OTHER -> return ChemistryDecision(
                Chemistry.LITHIUM_ION, LithiumFamily.OTHER, ChemistryDecision.Source.SETTING,
                "set to lithium-ion on the unit",
            )
            LI_SDI -> return ChemistryDecision(
                Chemistry.LITHIUM_ION, LithiumFamily.SAMSUNG_SDI, ChemistryDecision.Source.SETTING,
                "set to lithium-ion, Samsung SDI on the unit",
            )
            VRLA -> return ChemistryDecision(
                Chemistry.LEAD_ACID, null, ChemistryDecision.Source.SETTING,
                "set to lead-acid on the unit",
            )
            LI_SCIB -> return ChemistryDecision(
                Chemistry.LITHIUM_ION, LithiumFamily.TOSHIBA_SCIB, ChemistryDecision.Source.SETTING,
                "set to lithium-ion, Toshiba SCiB on the unit",
            )
        }
        // Make and model are joined, and lithium is tested first, so a string that matches both
        // patterns counts as lithium-ion.
        val model = listOf(unit.battery.make, unit.battery.model)
            .filter { it.isNotBlank() }.joinToString(" ").trim()
        if (model.isNotBlank()) {
            if (LITHIUM_MODEL.containsMatchIn(model)) {
                return ChemistryDecision(
                    Chemistry.LITHIUM_ION, familyOf(model, unit), ChemistryDecision.Source.MODEL,
                    "the battery model \"$model\" names a lithium-ion make",
                )
            }
            if (LEAD_ACID_MODEL.containsMatchIn(model)) {
                return ChemistryDecision(
                    Chemistry.LEAD_ACID, null, ChemistryDecision.Source.MODEL,
                    "the battery model \"$model\" is a lead-acid model",
                )
            }
        }
        // Texts are read in the order given, which is this visit first and then earlier visits,
        // newest first, so the most recent mention wins.
        for ((date, text) in texts) {
            val hit = lithiumSentence(text) ?: continue
            // The non-null assertion holds because lithiumSentence only returns a sentence that
            // LITHIUM_TEXT matches, and trimming whitespace cannot remove that match.
            val word = LITHIUM_TEXT.find(hit)!!.value
            return ChemistryDecision(
                Chemistry.LITHIUM_ION, familyOf(hit, unit), ChemistryDecision.Source.REPORT_TEXT,
                "the report of ${date.ifBlank { "an earlier visit" }} says \"$word\"",
            )
        }
        voltageHint(strings)?.let { (lo, hi) ->
            return ChemistryDecision(
                Chemistry.LITHIUM_ION, familyOf("", unit), ChemistryDecision.Source.MODULE_VOLTAGE,
                String.format(Locale.US, "the modules read %.1f to %.1f V, where no lead-acid battery sits", lo, hi),
            )
        }
        return ChemistryDecision(
            Chemistry.LEAD_ACID, null, ChemistryDecision.Source.DEFAULT,
            "no sign of lithium-ion in the battery model or the reports",
        )
    }

    /** The first sentence of [text] that names lithium-ion cells without recommending them, or null. */
    fun lithiumSentence(text: String): String? {
        if (!LITHIUM_TEXT.containsMatchIn(text)) return null
        // This splits after sentence punctuation followed by whitespace, or at line breaks, so
        // "Quoted a lithium upgrade. Li-ion modules fitted." yields the second sentence.
        return Regex("(?<=[.!?;])\\s+|\\n+").split(text)
            .firstOrNull { LITHIUM_TEXT.containsMatchIn(it) && !UPGRADE_WORDS.containsMatchIn(it) }
            ?.trim()
    }

    fun familyOf(text: String, unit: UpsUnit? = null): LithiumFamily = when {
        // Samsung is checked before SCiB, so text naming both gives SAMSUNG_SDI; with empty text
        // only the unit check can match.
        Regex("\\bsdi\\b|samsung", RegexOption.IGNORE_CASE).containsMatchIn(text) -> LithiumFamily.SAMSUNG_SDI
        Regex("\\bscib\\b", RegexOption.IGNORE_CASE).containsMatchIn(text) -> LithiumFamily.TOSHIBA_SCIB
        unit != null && unit.make.contains("toshiba", ignoreCase = true) &&
            (unit.series.contains("9000") || unit.model.startsWith("T90", ignoreCase = true)) -> LithiumFamily.TOSHIBA_SCIB
        else -> LithiumFamily.OTHER
    }

    /**
     * The lowest and highest median jar voltage over the string tests, when every test with
     * at least four readings has its median within [HINT_MIN_VOLTS]..[HINT_MAX_VOLTS].
     */
    fun voltageHint(strings: List<StringTest>): Pair<Double, Double>? {
        // Readings below 1.0 V are dropped and tests with fewer than four left are skipped. For an
        // even count the upper middle is used: [31, 32, 33, 34] gives 33.
        val medians = strings.mapNotNull { test ->
            test.jars.map { it.voltage }.filter { it >= 1.0 }.sorted()
                .takeIf { it.size >= 4 }
                ?.let { it[it.size / 2] }
        }
        // A single string outside the range voids the hint. No usable test also gives null.
        if (medians.isEmpty() || medians.any { it < HINT_MIN_VOLTS || it > HINT_MAX_VOLTS }) return null
        return medians.min() to medians.max()
    }

    /** All free text of a visit, one non-blank part per line; other visits start with their battery make and model. */
    fun reportText(v: Visit, own: Boolean): String {
        // The visit's own make and model are left out because detection already checks them. An
        // earlier visit's model enters the text and can match LITHIUM_TEXT.
        val battery = if (own) {
            null
        } else {
            listOf(v.unit.battery.make, v.unit.battery.model)
                .filter { it.isNotBlank() }.joinToString(" ")
                .ifBlank { null }
                ?.let { "$it." }
        }
        // Tags become spaces and runs of whitespace collapse, so "<td>Li-ion</td>" reads as "
        // Li-ion ".
        val tables = Regex("\\s+").replace(
            Regex("<[^>]+>").replace((v.parameterTablesXml + v.legacyParameterTableXml).joinToString(" "), " "),
            " ",
        )
        return listOfNotNull(
            battery,
            v.unit.notes,
            v.serviceNotes.batteries,
            v.serviceNotes.inspection,
            v.serviceNotes.checklist,
            v.serviceNotes.outlook,
            v.customerRecommendations,
            v.actionRequired,
            v.memo,
            tables,
        ).filter { it.isNotBlank() }.joinToString("\n")
    }
}
