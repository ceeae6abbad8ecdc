package com.rentania.upspm.core.report

/**
 * Text to and from XML: escaping for element text and attribute values, and the content of a
 * Word `<w:t>` run.
 */
object Xml {

    /** [s] with `&`, `<`, `>`, `"` and `'` escaped, safe in element text and attribute values. */
    fun escape(s: String): String = buildString(s.length) {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> append(c)
        }
    }

    /**
     * The text of XML character data: the five named entities and decimal or hex character
     * references are decoded in one pass, so "&amp;lt;" gives "&lt;". Anything else is kept.
     */
    fun unescape(s: String): String {
        if ('&' !in s) return s
        return ENTITY.replace(s) { m ->
            val e = m.groupValues[1]
            when {
                e == "lt" -> "<"
                e == "gt" -> ">"
                e == "amp" -> "&"
                e == "quot" -> "\""
                e == "apos" -> "'"
                else -> {
                    val code = if (e[1] == 'x' || e[1] == 'X') e.substring(2).toIntOrNull(16)
                        else e.substring(1).toIntOrNull()
                    // A reference past the last code point is left as written.
                    if (code == null || !Character.isValidCodePoint(code)) m.value
                    else String(Character.toChars(code))
                }
            }
        }
    }

    private val ENTITY = Regex("&(lt|gt|amp|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);")

    /**
     * [s] as the content of a `<w:t>`: escaped, each line break closed off into a `<w:br/>` and each
     * tab into a `<w:tab/>`, with the text after them in a new `<w:t xml:space="preserve">`. "a\nb"
     * gives `a</w:t><w:br/><w:t xml:space="preserve">b`.
     */
    fun wordText(s: String): String {
        val reopen = "<w:t xml:space=\"preserve\">"
        return escape(s).replace("\r\n", "\n").replace('\r', '\n')
            .replace("\n", "</w:t><w:br/>$reopen")
            .replace("\t", "</w:t><w:tab/>$reopen")
    }
}
