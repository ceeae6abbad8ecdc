package com.rentania.upspm.core.generex

/** The colour names known on a BACS page. */
object BacsColor {
    val KNOWN = listOf("green", "yellow", "orange", "red", "grey", "blue")

    /**
     * Normalised colour name: "gray" becomes "grey", and a known colour at the start or end of the
     * text counts. "" if unknown.
     */
    fun of(s: String?): String {
        val t = s?.trim()?.lowercase()?.replace("gray", "grey").orEmpty()
        // The first colour in list order wins, so "red/green" gives "green".
        return KNOWN.firstOrNull { t == it || t.startsWith(it) || t.endsWith(it) } ?: ""
    }
}
