package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast

object Narrative {

    /** Names the Generex system as the source of the battery data. */
    const val GENEREX_SOURCE = "The battery data was gathered from the Generex system."

    /** Batteries are flagged over the replacement line while Action Required says nothing is needed. */
    const val OVER_LINE_NO_ACTION = "Batteries are over the replacement line, but Action Required says there is none. " +
        "Check Action Required."

    /** "exceeded limits", "over the safe range", "above the tolerance", "failed the impedance". */
    private val OVER_LIMITS = Regex(
        """\b(?:exceed\w*|over|above|beyond|outside|out of)\b[^.;]{0,40}?\b(?:limits?|levels?|lines?|values?|specs?|specifications?|thresholds?|tolerances?|resistance|impedance|range)\b|\bfail\w* (?:the )?(?:impedance|resistance)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** A mention of a battery or a jar. */
    private val BATTERY_WORD = Regex("""\bbatter(?:y|ies)\b|\bjars?\b""", RegexOption.IGNORE_CASE)

    /** Words about battery work or the batteries' condition. */
    private val BATTERY_WORK = Regex(
        """\b(?:replac\w*|plan\w*|budget\w*|monitor\w*|watch\w*|check\w*|re-?test\w*|impedance|resistance|end of (?:its |their )?(?:service |expected )?life|exceed\w*|aging|ageing|old|age|warranty|creep\w*)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Words about a set being stored, removed, disposed of or picked up on site. */
    private val OLD_SET_ON_SITE = Regex(
        """\b(?:stored|store|remov\w*|dispos\w*|recycl\w*|haul\w*|on site|on-site|in the room|pick(?:ed)? up)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Words naming the unit or its parts rather than the batteries. */
    private val UNIT_WORD = Regex(
        """\b(?:unit|ups|system|module|capacitors?|fans?|filters?|breakers?|battery monitor|generex|bms)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Ages written out as words, indexed by their number of years. */
    private val AGE_WORDS = listOf(
        "zero", "one", "two", "three", "four", "five", "", "seven", "eight", "nine", "",
        "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
        "nineteen", "twenty", "twenty-one", "twenty-two", "twenty-three", "twenty-four", "twenty-five",
    )
    /** "two-year-old", "five years old". */
    private val AGE = Regex(
        "" + AGE_WORDS.joinToString("|") + ")([- ])(years?)([- ])old\\b",
        RegexOption.IGNORE_CASE,
    )
    /** A "Label: acceptable" style status line. */
    private val STATUS_LINE = Regex(
        """^(?:[A-Za-z0-9 ._/-]+:\s*)+[A-Za-z0-9 ._/-]*\b(?:acceptable|normal|ok|okay|good|none|clear|cleared)\b[A-Za-z0-9 ._/-]*$""",
        RegexOption.IGNORE_CASE,
    )
    /** Words that make a status line report a problem. */
    private val STATUS_BAD = Regex(
        """\b(?:alarms?|faults?|fail\w*|errors?|warnings?|abnormal|out of|low|high|over\w*|under\w*|shutdown|off|trip\w*|lost|loss)\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Entries that say there is nothing to do. */
    private val NOTHING = setOf(
        "", "none", "", "", "no recommendations", "no recommendation",
        "no action required", "no action", "no action required at this time", "nothing",
    )

    /** Recommendation sentences the app writes itself. */
    private val GENERATED: List<Regex> = run {
        val run = ""
        val runs = run + "(?:(?:, | and )" + run + ")*"
        val group = "String [A-Za-z0-9]+ (?:battery|batteries|reading|readings) " + runs
        val pos = group + "(?:(?:, | and )" + group + ")*"
        val isAre = "(?:it is|they are)"
        val item = "String [A-Za-z0-9]+ (?:jars?|battery|batteries) "
        val list = item + "\\d+(?:(?:,? and |, )(?:" + item + ""
        listOf(
            "Replace (?:the batteries in )?" + pos + "(?:; " + isAre + " above the replacement level)?\\.",
            "Check " + pos + " again at the next visit(?:; " + isAre + " above the warning level)?\\.",
            pos + " reads \\d+\\.\\d times its reference, over the (?:replacement|warning) line at [\\d.]+ times" +
                "(?:; check it again at the next visit)?\\.",
            pos + " are over the (?:replacement|warning) line at [\\d.]+ times the reference," +
                " the (?:worst|highest) at \\d+\\.\\d times(?:; check them again at the next visit)?\\.",
            "Re-test " + pos + "; no reading was taken this visit\\.",
            "Schedule the work (?:listed )?under Action Required as soon as possible\\.",
            "The batteries did not support the load test; replace them before the system is relied on for backup\\.",
            "Investigate the events in the event log\\.",
            "Resolved this visit: .+",
            "Investigate the condition reported by the UPS: .+",
            "Replace the batteries above the replacement level \\(\\d+% of reference\\): " + list + "\\.",
            "Monitor the batteries above the warning level \\(\\d+% of reference\\) at the next visit: " + list + "\\.",
            "Re-test " + list + ", for which no reading was captured this visit\\.",
        ).map { Regex(it, RegexOption.IGNORE_CASE) }
    }

    /** A battery named the way the app names it: "String D1 battery 5", "String S1 readings 9 to 14". */
    private val NAMED = Regex(
        "String ([A-Za-z0-9]+) (?:jars?|batter(?:y|ies)|readings?) (\\d+(?: to \\d+)?(?:(?:,? and |, )\\d+(?: to \\d+)?)*)",
        RegexOption.IGNORE_CASE,
    )

    /** An app-written line about batteries for which no reading was captured. */
    private val APP_NO_READING = Regex(
        "^\\s*(?:[-*\u2022]\\s*)?(?:No reading was captured for |Re-test .*, for which no reading was captured this visit)",
        RegexOption.IGNORE_CASE,
    )
    /** "<Kind> batteries gave no reading (String … ) and should be re-tested at the next visit." */
    private val APP_GAVE_NO_READING = Regex(
        "^[A-Z][a-z]+ (?:batter(?:y|ies)|readings?) gave no reading \\(String [A-Za-z0-9]+ (?:batter(?:y|ies)|readings?)" +
        " [^()]*\\) and should be re-tested at the next visit\\.?$",
    )

    /** Battery advice the app writes itself, matched case-sensitively. */
    private val APP_WRITTEN: List<Regex> = run {
        val deg = ""
        listOf(
            "Replace the (one failed battery|\\d+ failed batteries) now(; the rest of the set is not at end of life on today's readings)?\\.",
            "Have the float current and the charger voltage checked before the next visit; the batteries are running warmer than the room on float, which is the first sign of thermal runaway\\.",
            "Check the battery room temperature and the float current; the batteries are hot for a VRLA set on float\\.",
            "Bring the battery room temperature down toward 25" + deg +
                " if it runs as warm as this visit's reading; every \\d+(\\.\\d+)?" + deg +
                " above it halves the batteries' remaining life\\.",
            "Bring the battery room temperature down toward 25" + deg + "; every 8" + deg +
                " above it halves the batteries' service life\\.",
        ).map { Regex(it) }
    }

    /** The plain replace/check directives that name battery positions. */
    private val BARE_DIRECTIVE: List<Regex> = run {
        val run = ""
        val runs = run + "(?:(?:, | and )" + run + ")*"
        val group = "String [A-Za-z0-9]+ (?:battery|batteries|reading|readings) " + runs
        val pos = group + "(?:(?:, | and )" + group + ")*"
        listOf(
            "Replace (?:the batteries in )?" + pos + "\\.",
            "Check " + pos + " again at the next visit\\.",
        ).map { Regex(it, RegexOption.IGNORE_CASE) }
    }
    /** A sentence that opens by leaning on the one before it. */
    private val LEANS_BACK = Regex(
        "^(?:in addition|additionally|also|furthermore|moreover|besides|as well|plus|" +
        "and|but|however|likewise|similarly|further(?:more)?)\\b|^(?:their|they|these|those|its|it)\\b",
        RegexOption.IGNORE_CASE,
    )
    /** The connective word opening such a sentence, with its comma and the spaces after it. */
    private val CONNECTIVE = Regex(
        "^(?:in addition|additionally|also|furthermore|moreover|besides|as well|plus|and|but|however|likewise|similarly|further(?:more)?)\\b,?\\s*",
        RegexOption.IGNORE_CASE,
    )
    /** "Nothing at this time" is as much an answer to "is an action required" as "None" is. */
    private val FILLER = setOf("", "at this time", "at the moment", "currently", "thank you", "thanks")
    /** What a recommendation asks for. */
    private val WORK_VERB = Regex(
        "\\b(replac|check|monitor|clean|torqu|repair|install|order|quot|schedul|test|inspect|investigat)\\w*"
    )

    /** "and" followed by more content, unless it only goes on to say there is nothing further. */
    private val AND_MORE = Regex("""\band (?!(no|none|nothing|n/?a|further|actions?|recommendations?|issues?|problems?|concerns?)\b)\S""")

    /** Words allowed in an event-log note that reports nothing abnormal. */
    private val QUIET_NONE = "abnormal abnormall concerning significant irregular unusual unexpected new active critical major serious other further recent battery battery-related alarm fault event events alarms faults error errors warning warnings issue issues problem problems alert alerts activity entries or and no present recorded logged noted found seen shown reported listed occurred on in the log logs concern concerns"
        .split(*charArrayOf()).toSet()
    /** Words allowed in an event-log note that calls the activity normal. */
    private val QUIET_NORMAL = "normal routine all event events activity entry entries only light busy low minimal typical regular but period otherwise logged recorded noted shown shows showed looks appears was were is are operation operations the log history behavior behaviour very just fairly everything moderate and reviewed found reflect reflects reveal reveals show they of in last year logs quiet clear"
        .split(*charArrayOf()).toSet()
    /** Qualifiers that describe the event activity as quiet. */
    private val QUIET_QUALIFIER = setOf(
        "normal", "routine", "light", "minimal", "typical", "regular", "", "moderate", "quiet", "clear",
    )
    private val EVENT_NOUN = setOf("event", "events", "entry", "entries", "activity")
    /** Qualifiers that describe the event activity as busy. */
    private val BUSY = setOf("heavy", "high", "significant")
    /** Words that can follow "since": dates, months and references to a visit, service or startup. */
    private val SINCE = Regex(
        "\\d{1,4}([/-]\\d{1,4})*|jan\\w*|feb\\w*|mar\\w*|apr\\w*|may|jun\\w*|jul\\w*|aug\\w*|sep\\w*|oct\\w*|nov\\w*|dec\\w*|the|our|last|previous|prior|visit|pm|service|inspection|system|start|started|startup|start-up|up|install\\w*|commission\\w*"
    )
    private val INSTALLED_PREFIX = Regex("", RegexOption.IGNORE_CASE)
    /** A leading "DC:" or "Date code:" label. */
    private val CODE_PREFIX = Regex("^(?:dc|date\\s*code)\\s*:?\\s*", RegexOption.IGNORE_CASE)
    private val FULL_DATE = Regex("")
    private val MIXED_PART = Regex("")

}
