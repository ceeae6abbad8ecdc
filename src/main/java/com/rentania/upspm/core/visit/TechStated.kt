package com.rentania.upspm.core.visit

/**
 * Bad-battery findings the technician stated in the notes for the AI, parsed from free text.
 * This is a parse with the usual caveat: confirm what it shows.
 */
object TechStated {
    /** A battery the technician reported as bad, plus whatever reading they stated with it. */
    data class BadBattery(val position: String, val reading: String = "", val unit: String = "")

    /**
     * Matches "a-12", "b3" or "12"; letters are uppercased when the canonical position is built.
     */
    private const val POS = """([a-z]{1,2}-?\d{1,3}|\d{1,3})"""
    private const val STRING = """(?:string\s+([a-z0-9]{1,3})\s+)?"""
    private const val NOUN = """battery|batt|jar|block"""
    private const val BAD = """bad|failed|failing|dead|shorted|defective"""

    // "bad battery 4", "failed jar 12", "bad string B battery 3", and the "#" variant.
    private val BAD_FIRST = Regex("""\b(?:$BAD)\s+$STRING(?:$NOUN)\s+(?:#\s*)?$POS\b""", RegexOption.IGNORE_CASE)

    // "battery 4 is bad", "jar 12 tested bad", "string B battery 3 reads bad".
    private val POS_FIRST = Regex("""\b$STRING(?:$NOUN)\s+(?:#\s*)?$POS\s+(?:is|was|tested|reads|read|came back|showed)?\s*(?:as\s+)?(?:$BAD)\b""",
        RegexOption.IGNORE_CASE)

    // A reading stated with the finding: "impedance of 12.4 mOhm" / "resistance 14 ohms".
    private val READING = Regex("""\b(?:impedance|resistance|ir)\b\s*(?:of|at|was|is|reads?|reading|=|:)?\s*(\d+(?:\.\d+)?)\s*(m\s?ohms?|milli\s?ohms?|mΩ|mω|ohms?|Ω)?""",
        RegexOption.IGNORE_CASE)

    /**
     * Bad batteries found anywhere in [text], one reading per sentence.
     * Positions are returned in a canonical form ("String B battery 3") and de-duplicated
     * case-insensitively.
     */
    fun badBatteries(text: String): List<BadBattery> {
        val found = mutableListOf<BadBattery>()
        // Sentences break at newlines, semicolons, and a period followed by whitespace or the end,
        // so a decimal such as "12.4" stays whole.
        for (s in text.split(Regex("[\\n;]|\\.(?=\\s|\$)"))) {
            // Both patterns put the string letter in group 1 and the position in group 2. A
            // battery matched by both is dropped by the distinctBy below.
            val positions = (BAD_FIRST.findAll(s) + POS_FIRST.findAll(s))
                .map { m -> position(m.groupValues[1], m.groupValues[2]) }
                .toList()
            if (positions.isEmpty()) continue
            // Only the first reading in a sentence is taken, and every battery found in that
            // sentence shares it.
            val r = READING.find(s)
            val reading = r?.groupValues?.get(1) ?: ""
            val unit = unit(r?.groupValues?.get(2) ?: "")
            found += positions.map { BadBattery(it, reading, unit) }
        }
        // distinctBy keeps the first occurrence, so for a repeated position the reading from its
        // earliest sentence wins.
        return found.distinctBy { it.position.lowercase() }
    }

    fun badBatteries(visit: Visit): List<BadBattery> = badBatteries(visit.aiInstructions)

    private fun position(string: String, pos: String): String =
        if (string.isNotBlank()) "String ${string.uppercase()} battery ${pos.uppercase()}"
        else "battery ${pos.uppercase()}"

    /** Canonical spelling of whatever unit the technician stated. */
    private fun unit(u: String): String = when {
        u.isBlank() -> ""
        // Any unit starting with "m" counts as milliohms; "ohm", "ohms" and "Ω" fall through to
        // Ohm.
        u.startsWith("m", true) -> "mOhm" // m ohms, milliohms, mΩ
        else -> "Ohm"                     // ohm, ohms, Ω
    }

    /** "14 mOhm" / "14", or "" when no reading was stated. */
    private fun reading(b: BadBattery) =
        if (b.reading.isBlank()) "" else b.reading + if (b.unit.isBlank()) "" else " ${b.unit}"

    private fun cap(s: String) = s.replaceFirstChar { it.uppercaseChar() }

    fun batteriesLine(b: BadBattery): String {
        val r = reading(b)
        return "${cap(b.position)} tested bad" + if (r.isBlank()) "." else ", with an impedance of $r."
    }

    fun recommendation(b: BadBattery): String {
        val r = reading(b)
        return "${cap(b.position)} tested bad" + (if (r.isBlank()) "" else " at an impedance of $r") +
            "; replacement is recommended."
    }

    /**
     * Does [text] name [b]? A plain numbered battery ("battery 4") matches on its bare
     * number; any other position matches on its full wording.
     */
    fun names(text: String, b: BadBattery): Boolean {
        val token = b.position.removePrefix("battery ")
        // "battery 4" becomes the key "4", so any whole-word "4" in the text counts as naming it.
        // "String B battery 3" and "battery A-3" keep their full wording.
        val key = if (token != b.position && token.all(Char::isDigit)) token else b.position
        return Regex("""\b${Regex.escape(key)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(text)
    }

    /**
     * [text] with every technician-stated bad battery it doesn't already name appended as a
     * sentence. Keys other than "batteries" and "recommendations" leave [text] unchanged.
     */
    fun kept(text: String, key: String, visit: Visit): String {
        // An unrecognised key returns from kept itself, leaving text unchanged.
        val line: (BadBattery) -> String = when (key) {
            "batteries" -> ::batteriesLine
            "recommendations" -> ::recommendation
            else -> return text
        }
        val missing = badBatteries(visit).filterNot { names(text, it) }.map(line)
        if (missing.isEmpty()) return text
        // A "nothing required" sentence would contradict the fact appended after it.
        val base = if (key == "recommendations" && Narrative.saysNothing(text)) "" else text.trim()
        // A blank base is dropped so the joined result has no leading space.
        return (listOf(base).filter(String::isNotBlank) + missing).joinToString(" ")
    }

    /**
     * Fold the technician's bad-battery findings into [d]: kept in Batteries and
     * Recommendations, and added to the facts handed to the model.
     */
    fun into(d: Narrative.Draft, visit: Visit): Narrative.Draft {
        val bad = badBatteries(visit)
        if (bad.isEmpty()) return d
        val batteries = kept(d.batteries, "batteries", visit)
        val recommendations = kept(d.recommendations, "recommendations", visit)

        // One fact per bad battery; the no-unit note is added only when a reading was stated
        // without a unit.
        val facts = bad.map { b ->
            "Technician-stated finding (notes for the AI): ${batteriesLine(b)} " +
                "Keep it in Batteries and in the recommendations" +
                if (b.reading.isBlank() || b.unit.isNotBlank()) "" else
                    "; no unit was given for the reading, so write none"
        }
        return d.copy(batteries = batteries, facts = d.facts + facts, recommendations = recommendations)
    }

    /**
     * A prompt to confirm Action Required for the bad batteries it doesn't name,
     * or null when it names every one.
     */
    fun confirmAction(visit: Visit): String? {
        val bad = badBatteries(visit).filterNot { names(visit.actionRequired, it) }
        if (bad.isEmpty()) return null
        val which = bad.joinToString(", ") { b ->
            val r = reading(b)
            cap(b.position) + if (r.isBlank()) "" else " ($r)"
        }
        return "Your notes for the AI say $which tested bad; confirm Action Required (Notes tab)"
    }
}
