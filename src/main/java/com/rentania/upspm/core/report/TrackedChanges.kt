package com.rentania.upspm.core.report

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Word tracked changes over an OOXML package.
 *
 * [redline] diffs the prior document against the freshly generated one (paragraph level,
 * then word level inside changed paragraphs) and emits OOXML `w:ins` / `w:del` for the
 * difference. Documents containing textboxes are returned unchanged.
 */
object TrackedChanges {

    const val AUTHOR = "UPS PM"

    /** A paragraph of the document body, with its position in the source XML. */
    class Para(val xml: String, val start: Int, val end: Int) {
        /** Display text of the paragraph, see [textOf]. */
        val text: String = textOf(xml)
    }

    class Piece(val kind: Kind, val text: String)
    enum class Kind { SAME, DELETED, INSERTED }

    // ── write side ──────────────────────────────────────────────────────────────────────

    /** Redline [current] (the newly generated document) against [previous] (the prior version). */
    fun redline(previous: ByteArray, current: ByteArray, author: String = AUTHOR, at: LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)): ByteArray {
        val oldXml = OpcPackage.read(previous).text(DOCUMENT)
        val newPkg = OpcPackage.read(current)
        val newXml = newPkg.text(DOCUMENT)

        // Documents with textboxes are left as they are.
        if ("<w:txbxContent" in newXml || "<w:txbxContent" in oldXml) return current

        // Dropping nanos leaves whole seconds with no fraction. "Z" labels the value UTC whatever
        // zone `at` was built in.
        val marks = Marks(author, at.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "Z")

        // Align the two paragraph sequences so unchanged paragraphs are MATCHED, not
        // deleted-then-reinserted.
        val oldParas = paragraph.findAll(oldXml).map { Para(it.value, it.range.first, it.range.last + 1) }.toList()
        val newParas = paragraph.findAll(newXml).map { Para(it.value, it.range.first, it.range.last + 1) }.toList()
        val matches = align(oldParas.map { it.text }, newParas.map { it.text })

        val sb = StringBuilder(newXml.length + 4096)
        var cursor = 0

        // Unpaired deletions are buffered and written just before the next paragraph of the
        // new document that gets emitted (an insertion or a matched paragraph), so dropped
        // content stays near where it was instead of collecting at the end of the body.
        val pending = mutableListOf<Para>()

        fun copyUpTo(pos: Int) {
            // The cursor never moves backwards, so ranges already written are not copied again.
            if (pos > cursor) { sb.append(newXml, cursor, pos); cursor = pos }
        }
        fun flushPendingBefore(p: Para) {
            copyUpTo(p.start)
            pending.forEach { sb.append(marks.deletedParagraph(it.xml)) }
            pending.clear()
        }

        var oi = 0; var ni = 0
        for ((o, n) in matches) {
            // The gap before this match: paragraphs only one side has, pairable in order —
            // the k-th dropped paragraph replaces the k-th added one.
            val removed = oldParas.subList(oi, o)
            val added = newParas.subList(ni, n)
            val paired = minOf(removed.size, added.size)

            for ((i, p) in added.withIndex()) {
                flushPendingBefore(p)
                sb.append(
                    if (i < paired) marks.modifiedParagraph(removed[i].xml, p.xml)
                    else marks.insertedParagraph(p.xml)
                )
                // The paragraph's source XML is skipped, because the marked version written above
                // replaces it.
                cursor = p.end
            }
            // Surplus old paragraphs wait in pending until the next new-side paragraph is written.
            for (i in paired until removed.size) pending.add(removed[i])

            // The matched paragraph itself is copied unchanged; pending deletions go before it.
            if (o < oldParas.size && n < newParas.size) {
                flushPendingBefore(newParas[n])
                oi = o + 1; ni = n + 1
            }
        }

        // Deletions still pending go before the final `sectPr`.
        if (pending.isNotEmpty()) {
            val sect = newXml.lastIndexOf("<w:sectPr")
            // If the last `sectPr` is not past the cursor, the deletions are appended at the very
            // end.
            copyUpTo(if (sect > cursor) sect else newXml.length)
            pending.forEach { sb.append(marks.deletedParagraph(it.xml)) }
            pending.clear()
        }
        copyUpTo(newXml.length)
        newPkg.put(DOCUMENT, sb.toString())
        return newPkg.toBytes()
    }

    /** Builds revision markup for one redline; every mark gets a fresh id. */
    private class Marks(val author: String, val date: String) {
        private var nextId = 90001

        /**
         * Every call consumes a new id, so each mark gets its own.
         */
        private fun attrs(): String = "w:id=\"${nextId++}\" w:author=\"${Xml.escape(author)}\" w:date=\"$date\""

        /** A brand-new paragraph — its paragraph mark and every run are flagged as inserted. */
        fun insertedParagraph(xml: String): String {
            // A self-closing paragraph has no runs or properties and is returned unmarked.
            if (xml.endsWith("/>")) return xml
            val body = markParagraph(xml, "ins")
            return run.replace(body) { m -> "<w:ins ${attrs()}>${m.value}</w:ins>" }
        }

        fun deletedParagraph(xml: String): String {
            if (xml.endsWith("/>")) return xml
            val body = markParagraph(xml, "del")
            return run.replace(body) { m ->
                "<w:del ${attrs()}>" +
                    m.value.replace("<w:t>", "<w:delText>").replace("<w:t ", "<w:delText ").replace("</w:t>", "</w:delText>") +
                "</w:del>"
            }
        }

        /** Flags the paragraph mark by adding `<w:ins>` / `<w:del>` inside the `<w:rPr>` of its `<w:pPr>`. */
        private fun markParagraph(xml: String, tag: String): String {
            val pPr = paraProps.find(xml)
            val mark = "<w:rPr><w:$tag ${attrs()}/></w:rPr>"
            // With no `w:pPr` yet, one is inserted right after the opening `<w:p …>` tag (`$0`).
            return if (pPr == null) Regex("<w:p\\b[^>]*>").replaceFirst(xml, "$0<w:pPr>$mark</w:pPr>")
            else {
                val inner = pPr.value
                val newInner = if ("<w:rPr>" in inner) inner.replaceFirst("<w:rPr>", "<w:rPr><w:$tag ${attrs()}/>")
                else inner.replace("</w:pPr>", "$mark</w:pPr>")
                xml.replaceRange(pPr.range, newInner)
            }
        }

        /**
         * Same paragraph, edited text — rewrite it as unchanged + deletion + insertion, in
         * place, instead of a whole-paragraph ins+del.
         */
        fun modifiedParagraph(oldXml: String, newXml: String): String {
            val oldRuns = run.findAll(oldXml).toList()
            val newRuns = run.findAll(newXml).toList()
            // A paragraph with no runs on either side is kept unmarked.
            if (newRuns.isEmpty()) {
                if (oldRuns.isEmpty()) return newXml
                // A self-closing new paragraph is opened up so the removed text can be marked inside it.
                if (newXml.endsWith("/>")) return modifiedParagraph(oldXml, newXml.removeSuffix("/>") + "></w:p>")
            }

            // Leading runs identical on both sides are kept as they are.
            var ai = 0
            // Runs are compared as raw XML, so a formatting-only change ends the shared prefix.
            while (ai < oldRuns.size && ai < newRuns.size && oldRuns[ai].value == newRuns[ai].value) ai++
            val oldText = oldRuns.drop(ai).joinToString("") { textOf(it.value) }
            val newText = newRuns.drop(ai).joinToString("") { textOf(it.value) }
            // Carry the formatting across from the run that heads the change.
            val props = (newRuns.drop(ai).firstOrNull() ?: oldRuns.drop(ai).firstOrNull())
                ?.let { runProps.find(it.value)?.value ?: "" } ?: ""

            val tail = StringBuilder()
            for (piece in diffWords(oldText, newText)) when (piece.kind) {
                Kind.SAME     -> tail.append("<w:r>").append(props).append(text(piece.text, "w:t")).append("</w:r>")
                Kind.DELETED  -> tail.append("<w:del ${attrs()}><w:r>").append(props).append(text(piece.text, "w:delText")).append("</w:r></w:del>")
                Kind.INSERTED -> tail.append("<w:ins ${attrs()}><w:r>").append(props).append(text(piece.text, "w:t")).append("</w:r></w:ins>")
            }
            // Replace the changed runs (keeps <w:pPr> and the unchanged leading runs).
            val body = newRuns.getOrNull(ai)?.range?.first ?: newXml.lastIndexOf("</w:p>")
            // Markup between and after the changed runs (wrapper tags, bookmarks) and runs without
            // text (drawings, field characters) are kept after the rewritten text.
            val kept = StringBuilder()
            var pos = body
            for (r in newRuns.drop(ai)) {
                kept.append(newXml, pos, r.range.first)
                if (textOf(r.value).isEmpty()) kept.append(r.value)
                pos = r.range.last + 1
            }
            return newXml.substring(0, body) + tail.toString() + kept.toString() + newXml.substring(pos)
        }

        /** Text elements for [s]; line breaks become `<w:br/>` and tabs `<w:tab/>`. */
        private fun text(s: String, tag: String): String {
            val out = StringBuilder()
            // "a\tb\nc" becomes a, `<w:tab/>`, b, `<w:br/>`, c. Empty segments emit no text
            // element.
            s.split("\n").forEachIndexed { i, line ->
                if (i > 0) out.append("<w:br/>")
                line.split("\t").forEachIndexed { j, seg ->
                    if (j > 0) out.append("<w:tab/>")
                    if (seg.isNotEmpty())
                        // Tokens carry their trailing spaces, and `xml:space="preserve"` keeps
                        // them from being trimmed.
                        out.append("<$tag xml:space=\"preserve\">").append(Xml.escape(seg)).append("</$tag>")
                }
            }
            return out.toString()
        }
    }

    private const val DOCUMENT = "word/document.xml"
    /**
     * `\b` keeps `<w:pPr>`, `<w:proofErr>` and similar tags from matching. The lazy body stops at
     * the first `</w:p>`, so paragraphs must not nest.
     */
    private val paragraph = Regex("<w:p\\b(?:[^>]*/>|[^>]*>.*?</w:p>)", RegexOption.DOT_MATCHES_ALL)
    /** One run — its properties and its text. */
    private val run = Regex("<w:r\\b(?:[^>]*/>|[^>]*>.*?</w:r>)", RegexOption.DOT_MATCHES_ALL)
    private val runProps = Regex("<w:rPr>.*?</w:rPr>", RegexOption.DOT_MATCHES_ALL)
    private val paraProps = Regex("<w:pPr>.*?</w:pPr>", RegexOption.DOT_MATCHES_ALL)
    /** Text-bearing elements — and tab/break, which render as characters. */
    private val textish = Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|<w:tab/>|<w:br/>|<w:delText(?:\\s[^>]*)?>([^<]*)</w:delText>")

    /** Paragraph display text: `w:t` and `w:delText` content, tabs and breaks. */
    fun textOf(xml: String): String = buildString {
        // Group 1 holds `w:t` text and group 2 holds `w:delText`. An empty element adds nothing.
        textish.findAll(xml).forEach {
            when (it.value) {
                "<w:tab/>" -> append('\t')
                "<w:br/>" -> append('\n')
                else -> when {
                    it.groupValues[1].isNotEmpty() -> append(Xml.unescape(it.groupValues[1]))
                    it.groupValues[2].isNotEmpty() -> append(Xml.unescape(it.groupValues[2]))
                }
            }
        }
    }

    /**
     * Align two paragraph sequences on an exact-match LCS and return the coordinates of the
     * matched pairs (plus a sentinel at the end). Quadratic.
     */
    private fun align(a: List<String>, b: List<String>): List<Pair<Int, Int>> {
        val n = a.size; val m = b.size
        // dp[i][j] = LCS length of a[i..] and b[j..], built from the tail.
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            dp[i][j] = if (a[i] == b[j]) dp[i + 1][j + 1] + 1
            else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        val out = ArrayList<Pair<Int, Int>>()
        var i = 0; var j = 0
        while (i < n && j < m) {
            when {
                // An equal head pair always belongs to some longest common subsequence, so it is
                // taken at once.
                a[i] == b[j] -> { out.add(i to j); i++; j++ }
                dp[i + 1][j] >= dp[i][j + 1] -> i++   // ties: prefer dropping old
                else -> j++
            }
        }
        // This sentinel lies past both ends, so the loop in redline also handles the gap after the
        // last real match. It is never copied as a paragraph.
        out.add(n to m)
        return out
    }

    // ── word-level diff (LCS over word tokens, trailing whitespace ignored) ─────────────

    fun diffWords(old: String, new: String): List<Piece> {
        // "Don't stop, now" gives ["Don't ", "stop", ", ", "now"], because apostrophes belong to
        // words.
        val a = tokens(old)
        val b = tokens(new)
        val n = a.size; val m = b.size
        // Trailing whitespace is ignored, so "end" at a paragraph's end matches "end " mid-text.
        // SAME pieces take the new side's token.
        fun same(i: Int, j: Int): Boolean = a[i].trimEnd() == b[j].trimEnd()

        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            dp[i][j] = if (same(i, j)) dp[i + 1][j + 1] + 1
            else maxOf(dp[i + 1][j], dp[i][j + 1])
        }

        val out = ArrayList<Piece>()
        // Consecutive tokens of one kind are merged into a single piece.
        fun add(kind: Kind, t: String) {
            val last = out.lastOrNull()
            if (last != null && last.kind == kind) out[out.size - 1] = Piece(kind, last.text + t)
            else out.add(Piece(kind, t))
        }

        var i = 0; var j = 0
        while (i < n && j < m) {
            when {
                same(i, j) -> { add(Kind.SAME, b[j]); i++; j++ }
                dp[i + 1][j] >= dp[i][j + 1] -> { add(Kind.DELETED, a[i]); i++ }
                else -> { add(Kind.INSERTED, b[j]); j++ }
            }
        }
        while (i < n) { add(Kind.DELETED, a[i]); i++ }
        while (j < m) { add(Kind.INSERTED, b[j]); j++ }
        return out
    }

    /** Words (with trailing whitespace), single punctuation marks, or whitespace runs. */
    private fun tokens(s: String): List<String> =
        Regex("[\\p{L}\\p{N}']+\\s*|[^\\s\\p{L}\\p{N}']\\s*|\\s+").findAll(s).map { it.value }.toList()

}
