package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit

/**
 * Проверка шаблона по токенам:
 *
 * — `unknown` — токен есть в шаблоне, но такого генератор не ставит (опечатка,
 * сейчас совсем ничего не подставится);
 * — `unused` — есть у генератора, но в шаблоне не используется (возможно, автор
 * шаблона об этом не знает, а данные хорошие);
 * — `split` — токен есть в тексте, но Word разбил его тегами (обычно после
 * автозамены или редактирования), на месте получится пустое место.
 */
object TemplateCheck {

    /**
     * Only unknown and split make the template fail; unused tokens are informational.
     */
    data class Result(
        val used: Set<String>,
        val unknown: Set<String>,
        val unused: Set<String>,
        val split: Set<String>,
        val parts: List<String>,
    ) { val ok get() = unknown.isEmpty() && split.isEmpty() }

    /**
     * Names must be lowercase letters, digits, underscores or dots, so a token like {{Name}} is
     * never matched and is never reported.
     */
    private val TOKEN = Regex("""\{\{([a-z0-9_.]+)\}\}""")

    /**
     * Множество токенов, которые генератор МОЖЕТ подставить. Берём из ТОГО ЖЕ источника,
     * что и реальная подстановка (`ReportTokens.from`), плюс ручные и структурные токены.
     */
    fun knownTokens(): Set<String> {
        // образец визита с пустыми значениями — нужны только ключи
        val sample = Visit(id = "template-check", unitId = "u", unit = UpsUnit(id = "u"))
        val fromValues = ReportTokens.from(sample).keys
        // структурные токены: в значениях их нет, но неизвестными они не считаются
        val structural = setOf(
            "ck.left.text", "ck.left.comment", "ck.right.text", "ck.right.comment",
            "chart.begin", "chart.end", "chart.label", "chart.reference",
            "notes.outlook", "notes.events", "photo.begin", "photo.end",
        )
        // Manual tokens are kept with their braces, so the braces are stripped to compare them
        // with bare names.
        return fromValues + ReportGenerator.MANUAL_TOKENS.map { it.removePrefix("{{").removeSuffix("}}") } + structural
    }

    /** `p.*` отдельно — это показания; их сверяют не с токенами, а с полями раскладок (см. ниже). */
    private fun isReading(token: String) = token.startsWith("p.") && token.length > 2

    /**
     * Показания `p.<fieldId>` из шаблона, для которых нет поля ни в одной раскладке
     * `ParameterLayouts`. `layout_title` и идентификаторы вида `m###` не считаются.
     * Результат отсортирован.
     */
    fun readingsNoLayoutKnows(used: Set<String>): Set<String> {
        val layoutIds = ParameterLayouts.layoutKeys()
            .flatMap { ParameterLayouts.fields(it) }
            .map { it.id }.toSet() + "layout_title"
        // Ids of the form m plus exactly three digits pass, e.g. p.m012 but not p.m12.
        return used.filter { isReading(it) && it.removePrefix("p.") !in layoutIds && !it.removePrefix("p.").matches(Regex("m\\d{3}")) }
            .toSortedSet()
    }

    fun check(docx: ByteArray): Result {
        val pkg = OpcPackage.read(docx)
        val parts = pkg.parts.keys.filter {
            it.startsWith("word/") && it.endsWith(".xml") &&
                    (it == "word/document.xml" || "header" in it || "footer" in it || "footnotes" in it)
        }
        // токены, видимые Word БЕЗ разбиения (в одном сыром теге) …
        val inXml = HashSet<String>()
        // … и те, что на экране вообще есть: после склейки пробегов убираем теги
        val inText = HashSet<String>()
        for (p in parts) {
            val xml = pkg.text(p)
            TOKEN.findAll(xml).forEach { inXml += it.groupValues[1] }
            // Tags are removed before unescaping, so a token split across runs, e.g. "{{site" and
            // ".name}}", joins up again here.
            val text = Xml.unescape(xml.replace(Regex("<[^>]+>"), ""))
            TOKEN.findAll(text).forEach { inText += it.groupValues[1] }
        }
        val known = knownTokens()
        // A split token appears only in the text set, so subtracting both sets keeps it out of
        // unused.
        return Result(
            used = inXml,
            unknown = (inXml - known).filterNot(::isReading).toSortedSet(),
            unused = (known - inXml - inText).filterNot(::isReading).toSortedSet(),
            // токен виден в тексте, но в сыром XML разбит тегами
            split = (inText - inXml).toSortedSet(),
            parts = parts,
        )
    }
}
