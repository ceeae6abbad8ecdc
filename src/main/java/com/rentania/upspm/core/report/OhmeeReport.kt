/*
 * Builds one self-contained HTML service report for a visit and returns it as a string. html picks
 * a Look for the chosen Variant and turns it into the stylesheet. It works out the battery
 * forecast, the per-string span factors and the list of weak readings once, then hands them to the
 * section builders. Any section that comes back as an empty string is dropped. After the main
 * column come either the BacsTable pages or the capture page, then the photo page. The builders
 * share esc and para for visit text, and status for judging a reading against its span-scaled
 * reference.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.CompanyProfile
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * The Ohmee-style HTML service report, printed in one of several looks.
 *
 * [html] assembles one self-contained document from the report parts (notable changes, the
 * carried office tables or the readings, the battery strings with the watch and plan tables, the
 * checklist, PDU sections, the Generex BACS pages or captures, and the photo page), styled by one
 * stylesheet per [Variant]. Every text taken from the visit goes through [esc].
 */
object OhmeeReport {

    /** The report's look; [id] is the stored setting value. */
    enum class Variant(val id: String) {
        /**
         * Ids are all lowercase because of compares them against a trimmed, lowercased setting
         * value.
         */
        RENTANIA("rentania"),
        LIGHT("light"),
        DARK("dark"),
        COMPACT("compact"),
        NOTES("notes"),
        SWISS("swiss");

        /**
         * For example, of(" Dark ") becomes "dark" and gives DARK, while of("sepia") and of(null)
         * both give SWISS.
         */
        companion object {
            /** The variant with this id; unknown, blank and null ids give the default, [SWISS]. */
            fun of(id: String?): Variant = entries.firstOrNull { it.id == id?.trim()?.lowercase() } ?: SWISS
        }
    }

    /** A Generex capture embedded as a picture; [info] marks the info panel. */
    class Figure(val dataUrl: String, val widthPx: Int, val heightPx: Int, val info: Boolean)

    /** [s] made safe for HTML text and quoted attribute values. */
    fun esc(s: String): String = buildString(s.length) {
        /**
         * Each character is mapped once and the output is never scanned again, so an "&amp;"
         * already in s comes out as "&amp;amp;". Characters outside these five, including
         * non-ASCII ones, pass through unchanged.
         */
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }

    /** "Q3 2027" for a date in July to September 2027. */
    fun quarterOf(d: LocalDate): String = "Q${(d.monthValue - 1) / 3 + 1} ${d.year}"

    /** Whether a recommendation covers battery work: it names batteries, jars, cells or a string. */
    fun coversBatteryWork(text: String): Boolean = BATTERY_WORK.containsMatchIn(text)

    /**
     * Word boundaries on both sides let "jar", "jars", "string" and "strings" match, but not
     * "cellular" or "stringer". (?i) makes it ignore case.
     */
    private val BATTERY_WORK = Regex("(?i)\\b(?:batter(?:y|ies)|jars?|cells?|strings?)\\b")

    /**
     * Whether a flagged checklist answer is routine for its item: the comment is one of the item's
     * quick picks, ignoring case and a closing full stop, and that pick points to no problem.
     */
    fun routine(item: ChecklistItem, comment: String): Boolean {
        // Trailing full stops are stripped from both the comment and each pick, so "Normal."
        // equals a pick "normal". A comment that is empty or only stops is never routine.
        val said = comment.trim().trimEnd('.')
        // A pick that TROUBLE matches is not routine even when it is exactly the answer given,
        // e.g. a comment equal to a pick "On bypass".
        return said.isNotEmpty() && item.quickPicks.any { it.trim().trimEnd('.').equals(said, ignoreCase = true) && !TROUBLE.containsMatchIn(it) }
    }

    /**
     * Matched anywhere in a quick-pick's text, ignoring case.
     */
    private val TROUBLE = Regex("(?i)alarm|see notes|on bypass|unbalanced")

    /**
     * The header load as a percent of the unit's rating: the load percentage read off the unit,
     * else the load in kW over the rated kW. Null when neither is known.
     */
    fun loadPct(visit: Visit): Double? {
        // The read percentage wins only within 0 to 150. A value outside that range falls through
        // to the kW ratio.
        RuntimeEstimator.num(visit.parameters["output_load_percent"])?.takeIf { it in 0.0..150.0 }?.let { return it }
        val kw = RuntimeEstimator.loadKw(visit) ?: return null
        // A rating of zero or below gives null rather than a division. For example, 12 kW on a 40
        // kW rating gives 30.0.
        val rated = RuntimeEstimator.ratedKw(visit)?.takeIf { it > 0 } ?: return null
        return kw / rated * 100
    }

    /**
     * When to budget for the battery set, and what that rests on. A plan date already passed gives
     * [today]. Without a date the basis says why, worded to follow "No budget date yet: ".
     */
    fun budgetBy(f: BatteryForecast.Forecast?, today: LocalDate): Pair<LocalDate?, String> {
        val plan = f?.planBy
        // Cases are tried in order. The first three explain a missing date, so the later ones only
        // run with a plan date. For lithium, a due state of health is named before the design
        // life.
        val basis = when {
            f == null -> "no battery outlook could be made"
            plan == null && f.installed == null -> "no install date on record and too few tests to trend"
            plan == null -> "the readings show no rise to trend yet"
            f.lithium && f.sohDue -> "state of health under 70% on at least one string"
            f.lithium -> "the lithium-ion design life"
            f.planClock == BatteryForecast.PlanClock.TREND -> "from the impedance trend"
            f.planClock == BatteryForecast.PlanClock.LEVEL -> "from today's impedance level"
            f.planClock == BatteryForecast.PlanClock.AGE -> "from age, on a ${BatteryForecast.lifeWord(f.serviceLifeYears)} life"
            else -> "from the battery outlook"
        }
        // A plan of 2023-01-01 with today 2024-06-01 gives 2024-06-01. A null plan stays null
        // while the basis still says why.
        return plan?.let { if (it.isBefore(today)) today else it } to basis
    }

    /** The reference a reading of [t] is judged against: the test's reference times its span factor. */
    internal fun jarReference(spans: Map<StringTest, Double>, t: StringTest): Double =
        t.referenceImpedanceMilliOhm * (spans[t] ?: 1.0)

    /** The width in px a tick label takes in the trend chart's 10 px type. */
    internal fun tickWidth(label: String): Double =
        label.sumOf { c -> if (c.isDigit()) 5.6 else if (c == '.' || c == ',') 2.8 else 6.2 }

    // ── the look ────────────────────────────────────────────────────────────

    /** A variant's colours and type; [extra] holds the rules that change its layout. */
    private class Look(
        val bg: String, val paper: String, val ink: String, val muted: String, val line: String,
        val accent: String, val band: String, val bandInk: String,
        val bad: String, val warn: String, val ok: String,
        val font: String, val size: Int, val extra: String,
    )

    /**
     * Fallback fonts that each variant puts after its own first choice.
     */
    private const val SANS = "'Helvetica Neue',Helvetica,Arial,sans-serif"

    /**
     * Arguments are positional in Look's order: bg, paper, ink, muted, line, accent, band, band
     * ink, bad, warn, ok, font, base px size, extra rules. Swapping two colours therefore changes
     * their roles without any error.
     */
    private fun look(v: Variant): Look = when (v) {
        // Its extra rules give the header an accent underline, give h2 the band colour with a left
        // bar in the bad colour, and put an accent top border on tiles.
        Variant.RENTANIA -> Look(
            "#eef1f4", "#ffffff", "#1c262d", "#5d6b75", "#d5dde3", "#35c7e8", "#2b3c46", "#ffffff",
            "#e0282e", "#d98a00", "#1f9d63", "'Barlow',$SANS", 12,
            ".hd{border-bottom:4px solid var(--accent)}.hd .brand{font-weight:700;letter-spacing:.04em;text-transform:uppercase}" +
                "h2{color:var(--band);border-left:4px solid var(--bad);padding-left:8px}.tile{border-top:3px solid var(--accent)}",
        )
        // Its extra rules draw each section as a bordered, rounded card and round the tiles and
        // jars.
        Variant.LIGHT -> Look(
            "#f4f6f8", "#ffffff", "#1f2430", "#6b7280", "#e3e6ea", "#0ea5c6", "#ffffff", "#1f2430",
            "#d92d20", "#c77700", "#1e9e5a", "Inter,$SANS", 12,
            "main>section{border:1px solid var(--line);border-radius:10px;padding:12px 14px}.tile,.j{border-radius:8px}",
        )
        // Besides the dark cards, it forces a white background on the .sheet.bacs and .sheet.gx
        // pages so the embedded tables and captures stay on light paper.
        Variant.DARK -> Look(
            "#0e1014", "#16181d", "#f1f3f7", "#a5adbc", "#343a46", "#35c7e8", "#212328", "#f1f3f7",
            "#ff5a5f", "#f5b83d", "#3dd68c", "Inter,$SANS", 12,
            "main>section{background:#1d2026;border:1px solid var(--line);border-radius:10px;padding:12px 14px}" +
                ".tile,.j{border-radius:8px}.sheet.bacs,.sheet.gx{background:#fff;color:#333;padding:8px}",
        )
        // Uses 10 px type, two text columns, 12 jars and 4 tiles per row, and tighter table cells.
        Variant.COMPACT -> Look(
            "#ffffff", "#ffffff", "#22262e", "#6b7280", "#e3e6ea", "#0ea5c6", "#ffffff", "#22262e",
            "#d92d20", "#c77700", "#1e9e5a", SANS, 10,
            "main>section{margin:8px 0}.cols{columns:2;column-gap:18px}.jars{grid-template-columns:repeat(12,1fr)}" +
                ".tiles{grid-template-columns:repeat(4,1fr)}.tile{padding:4px 6px}td,th{padding:2px 4px}",
        )
        // Puts a serif face on the notes section only; html also moves that section to the front
        // for this variant.
        Variant.NOTES -> Look(
            "#f7f5f0", "#fffdf8", "#26231e", "#76706a", "#e6e0d6", "#b5652a", "#fffdf8", "#26231e",
            "#c0392b", "#b7791f", "#2f855a", SANS, 12,
            ".notes p{font-family:Georgia,'Times New Roman',serif;font-size:14px;line-height:1.6}" +
                ".notes{border-left:3px solid var(--accent);padding-left:14px}",
        )
        // Gives uppercase h2 headings with a top rule, four header facts and four gapless tiles
        // per row, and eight jars per row.
        Variant.SWISS -> Look(
            "#ffffff", "#ffffff", "#111111", "#666666", "#d9d9d9", "#e3000f", "#ffffff", "#111111",
            "#e3000f", "#d08000", "#00875a", SANS, 11,
            "h2{text-transform:uppercase;letter-spacing:.08em;font-size:11px;border-top:3px solid var(--ink);padding-top:6px}" +
                ".facts{grid-template-columns:repeat(4,1fr)}.hd h1{font-size:30px;letter-spacing:-.02em}" +
                ".tiles{grid-template-columns:repeat(4,1fr);gap:0}.tile{border-right:1px solid var(--line)}.jars{grid-template-columns:repeat(8,1fr)}",
        )
    }

    /** The stylesheet of [v]: the shared rules over its colours and type, then its own layout. */
    private fun css(v: Variant, l: Look = look(v)): String =
        ":root{--bg:${l.bg};--paper:${l.paper};--ink:${l.ink};--muted:${l.muted};--line:${l.line};--accent:${l.accent};" +
            "--band:${l.band};--band-ink:${l.bandInk};--bad:${l.bad};--warn:${l.warn};--ok:${l.ok}}\n" +
            "@page{size:letter;margin:40px}\n" +
            "body{margin:0;background:var(--bg);color:var(--ink);font:${l.size}px/1.4 ${l.font}}\n" +
            "main,.sheet{width:736px;margin:0 auto;background:var(--paper)}.sheet{break-before:page}\n" +
            "main>section{margin:14px 0;break-inside:avoid}\n" +
            ".hd{background:var(--band);color:var(--band-ink);padding:14px 16px}.hd .brand img{max-height:40px}\n" +
            ".hd h1{margin:4px 0 10px;font-size:24px}.facts{display:grid;grid-template-columns:repeat(3,1fr);gap:6px 14px;margin:0}\n" +
            ".facts dt{color:var(--muted);font-size:.8em;text-transform:uppercase}.facts dd{margin:0;font-weight:600}\n" +
            "h2{font-size:15px;margin:0 0 8px;color:var(--accent)}.k{color:var(--muted);font-size:.85em;margin:4px 0}\n" +
            ".tiles{display:grid;grid-template-columns:repeat(2,1fr);gap:8px}.tile{border:1px solid var(--line);padding:8px 10px}\n" +
            ".tile b{display:block;font-size:1.4em}.bad{color:var(--bad)}.warn{color:var(--warn)}.ok{color:var(--ok)}\n" +
            "table{border-collapse:collapse;width:100%}td,th{border-bottom:1px solid var(--line);padding:3px 6px;text-align:left;vertical-align:top}\n" +
            "td.c{text-align:right}td.h{font-weight:600}td.m{color:var(--muted)}th{color:var(--muted);font-weight:600}\n" +
            "ul.ln{margin:0;padding-left:18px}ul.ln li{margin:2px 0}\n" +
            ".jars{display:grid;grid-template-columns:repeat(10,1fr);gap:3px;margin:6px 0 10px}\n" +
            ".j{border:1px solid var(--line);padding:2px 4px;font-size:.85em}.j i{font-style:normal;color:var(--muted)}.j b{display:block}\n" +
            ".j.bad{border-color:var(--bad);background:color-mix(in srgb,var(--bad) 12%,transparent)}\n" +
            ".j.warn{border-color:var(--warn);background:color-mix(in srgb,var(--warn) 12%,transparent)}.j.open{border-style:dashed}\n" +
            ".notes h3{font-size:1em;margin:8px 0 2px}.notes p{margin:0 0 6px}\n" +
            "svg text{fill:var(--muted);font-size:10px}\n" +
            l.extra + "\n"

    // ── the document ────────────────────────────────────────────────────────

    /**
     * The visit's report as one HTML document in [variant]: the header, then the sections (the
     * notes first for [Variant.NOTES]), then the Generex pages or [figures] and the [photos] page.
     */
    fun html(
        visit: Visit,
        variant: Variant,
        history: List<Visit> = emptyList(),
        company: CompanyProfile = CompanyProfile.DEFAULT,
        photos: List<PhotoPage.Shown> = emptyList(),
        figures: List<Figure> = emptyList(),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        today: LocalDate = LocalDate.now(),
    ): String {
        // The look is made once and shared by css, the trend chart colours and the photo page.
        val l = look(variant)
        // summary and notes read this printable visit; the other sections read visit itself.
        val shown = Narrative.printable(visit, history, profile)
        // A failed forecast only leaves out what rests on it.
        val forecast = if (visit.isPdu) null
            else runCatching { BatteryForecast.forVisit(visit, history, today, profile) }.getOrNull()
        // Null when there is no forecast (a PDU visit or a failed forecast); ReadingSpans.forVisit
        // is given it as it is.
        val lithium = forecast?.lithium
        // The span map is keyed by string label. A string missing from it counts as
        // ReadingSpan.SINGLE.
        val spanOf = ReadingSpans.forVisit(visit, lithium).let { m -> { t: StringTest -> m[t.label] ?: ReadingSpan.SINGLE } }
        // PDU visits and strings without jars take no battery work at all, so batteries returns ""
        // for them.
        val strings = if (visit.isPdu) emptyList() else visit.stringTests.filter { it.jars.isNotEmpty() }
        // jarReference falls back to a factor of 1.0 for a string missing from this map.
        val spans = strings.associateWith { spanOf(it).referenceFactor.toDouble() }
        // Every judged reading past its warning line, or open, with its status and whether it is open.
        val weak = strings.flatMap { t ->
            val open = t.suspectJars().toSet()
            // A jar counts as open when its number is among suspectJars. An open jar is kept even
            // when its status is WITHIN.
            t.jars.map { j -> Triple(t to j, status(spans, t, j, profile), j.jar in open) }
        }.filter { (_, s, open) -> open || s != BatteryDetail.Status.WITHIN }

        // Built once so it can go first for NOTES or after the notable changes for the other
        // variants.
        val notes = notes(shown)
        // listOfNotNull drops the sections skipped for this visit, and the filter drops those that
        // came back empty.
        val body = listOfNotNull(
            if (variant == Variant.NOTES) notes else null,
            summary(shown, weak, spans, spanOf),
            if (visit.isPdu) null else changes(visit, history, profile, today, forecast),
            if (variant == Variant.NOTES) null else notes,
            if (visit.isPdu) null else readings(visit, history),
            if (visit.isPdu || visit.pdus.isNotEmpty()) pdus(visit) else null,
            batteries(visit, history, strings, spans, spanOf, forecast, profile, today, l),
            checklist(visit),
        ).filter { it.isNotEmpty() }

        // The brand shows in the title and in the header, as text or as the logo's alt text.
        val brand = if (variant == Variant.RENTANIA) "Tech Connect" else company.name
        // With a logo, the photo page gets the smaller AREA_H_IMAGE_LOGO height to leave room for
        // the logo on it.
        val logo = company.logoPng.isNotBlank()
        return buildString {
            append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>")
            // Customer name and brand are escaped together because both come from stored data.
            append(esc("$brand service report · ${visit.site.customerName}")).append("</title><style>\n")
            // The body class carries the variant id.
            append(css(variant, l)).append("</style></head><body class=\"v-${variant.id}\"><main>")
            append(header(visit, brand, company))
            body.forEach { append(it) }
            append("</main>")
            // let returns Unit, which is not null, so the elvis adds the capture page only when
            // BacsTable.of gives null. With BacsTable data, figures are ignored.
            BacsTable.of(visit)?.let { d -> BacsTable.htmlPages(d).forEach { append("<section class=\"sheet bacs\">$it</section>") } }
                ?: figures.takeIf { it.isNotEmpty() }?.let { append(figurePage(it)) }
            // The photo page takes the look's line, ink and muted colours so it matches the
            // report.
            PhotoPage.body(photos, l.line, l.ink, l.muted, if (logo) PhotoPage.AREA_H_IMAGE_LOGO else PhotoPage.AREA_H)
                .takeIf { it.isNotEmpty() }?.let {
                    append("<section class=\"sheet\">")
                    // The logo heads the photo page at 12 px high.
                    if (logo) append("<img src=\"data:image/png;base64,${company.logoPng}\" alt=\"\" style=\"height:12px\">")
                    append(it).append("</section>")
                }
            append("</body></html>")
        }
    }

    /**
     * With no reference (0 or below) every reading is WITHIN. Replace is checked before warning,
     * so a reading past both lines is REPLACE. With a reference of 4.00 mΩ and factors of 1.5 and
     * 1.3, 6.20 gives REPLACE and 5.30 gives WARNING.
     */
    private fun status(spans: Map<StringTest, Double>, t: StringTest, j: JarResult, p: AssessmentProfile): BatteryDetail.Status {
        val ref = jarReference(spans, t)
        return when {
            ref <= 0 -> BatteryDetail.Status.WITHIN
            j.impedanceMilliOhm >= ref * p.replaceFactor -> BatteryDetail.Status.REPLACE
            j.impedanceMilliOhm >= ref * p.warningFactor -> BatteryDetail.Status.WARNING
            else -> BatteryDetail.Status.WITHIN
        }
    }

    private fun header(visit: Visit, brand: String, company: CompanyProfile): String {
        val u = visit.unit
        val s = visit.site
        // Facts with blank values are dropped, so the header shows only what is known. kVA prints
        // with no decimals, e.g. 80.0 becomes "80 kVA".
        val facts = listOf(
            "Customer" to listOf(s.customerName, u.nickname).filter { it.isNotBlank() }.joinToString(" · "),
            "Site" to listOf(s.address, s.city, s.state).filter { it.isNotBlank() }.joinToString(", "),
            "Unit" to listOf(u.make, u.model, u.kva?.let { "%.0f kVA".format(Locale.US, it) }.orEmpty()).filter { it.isNotBlank() }.joinToString(" "),
            "Serial" to u.serialNumber,
            "Date" to PhotoPage.longDate(visit.startedAt),
            "Job" to visit.jobNumber,
            "Engineers" to visit.engineers.joinToString(", "),
        ).filter { it.second.isNotBlank() }
        return buildString {
            append("<header class=\"hd\"><div class=\"brand\">")
            // A logo takes the place of the brand text, and the brand becomes its alt text.
            if (company.logoPng.isNotBlank()) append("<img src=\"data:image/png;base64,${company.logoPng}\" alt=\"${esc(brand)}\">")
            else append(esc(brand))
            // A blank job summary falls back to "Service report".
            append("</div><h1>${esc(visit.jobSummary.ifBlank { "Service report" })}</h1><dl class=\"facts\">")
            facts.forEach { (k, v) -> append("<div><dt>${esc(k)}</dt><dd>${esc(v)}</dd></div>") }
            append("</dl></header>")
        }
    }

    /** Where a reading sits: "String A, B7", or "String A, reading 7" when it spans batteries. */
    private fun position(t: StringTest, j: JarResult, multi: Boolean) =
        "String ${t.label}, ${if (multi) "reading " else "B"}${j.jar}"

    private fun summary(
        v: Visit, weak: List<Triple<Pair<StringTest, JarResult>, BatteryDetail.Status, Boolean>>,
        spans: Map<StringTest, Double>, spanOf: (StringTest) -> ReadingSpan,
    ): String = buildString {
        // Counts flagged checklist entries that are not routine for their item.
        val flagged = issues(v).size
        // Each tile is label, value and CSS class. Battery tile: "bad" when any weak reading is
        // REPLACE or open, else "warn".
        val tiles = listOfNotNull(
            loadPct(v)?.let { Triple("Load", "%.0f%%".format(Locale.US, it), "") },
            RuntimeEstimator.printed(v.estimatedRuntime).takeIf { it.isNotBlank() }?.let { Triple("Runtime", it, "") },
            if (v.stringTests.none { it.jars.isNotEmpty() }) null
            else if (weak.isEmpty()) Triple("Batteries", "All within", "ok")
            else Triple("Batteries", "${weak.size} to act on",
                if (weak.any { it.second == BatteryDetail.Status.REPLACE || it.third }) "bad" else "warn"),
            if (v.checklist.isEmpty()) null
            else if (flagged == 0) Triple("Checklist", "All normal", "ok") else Triple("Checklist", "$flagged flagged", "warn"),
        )
        append("<section class=\"sum\"><h2>Summary</h2><div class=\"tiles\">")
        tiles.forEach { (k, value, cls) -> append("<div class=\"tile\"><span class=\"k\">${esc(k)}</span><b class=\"$cls\">${esc(value)}</b></div>") }
        append("</div>")
        if (weak.isNotEmpty()) {
            append("<div class=\"k\">Batteries to act on</div><ul class=\"ln\">")
            // Only six weak readings are listed, in the comparator's order, while the tile above
            // counts all of them.
            weak.sortedWith(OhmeeReportHtmlComparator1(spans)).take(6).forEach { (tj, s, open) ->
                val (t, j) = tj
                val ref = jarReference(spans, t)
                val what = if (open) "open or unreadable" else s.word
                // The ratio is shown only with a reference and a reading that is not open. For
                // example, 6.30 mΩ on a 4.20 reference prints ", 1.50× reference". Locale.US keeps
                // the decimal point a dot.
                val ratio = if (ref > 0 && !open) ", %.2f× reference".format(Locale.US, j.impedanceMilliOhm / ref) else ""
                // Open readings are styled bad whatever their status; the others take their
                // status's CSS class.
                append("<li class=\"${if (open) "bad" else s.css}\">${esc(position(t, j, spanOf(t).multi))}: " +
                    "${"%.2f".format(Locale.US, j.impedanceMilliOhm)} mΩ$ratio · ${esc(what)}</li>")
            }
            append("</ul>")
        }
        // Each non-blank block keeps its line breaks through para.
        listOf("Action required" to v.actionRequired, "Recommendations" to v.customerRecommendations)
            .filter { it.second.isNotBlank() }
            .forEach { (k, text) -> append("<div class=\"k\">${esc(k)}</div><p>${para(text)}</p>") }
        append("</section>")
    }

    /** Text with its line breaks kept. */
    private fun para(s: String) = esc(s.trim()).replace("\n", "<br>")

    private fun changes(visit: Visit, history: List<Visit>, profile: AssessmentProfile, today: LocalDate, f: BatteryForecast.Forecast?): String {
        val n = NotableChanges.of(visit, history, profile, today, f)
        return buildString {
            // The heading and each line come from NotableChanges; each line's tone picks its CSS
            // class.
            append("<section class=\"chg\"><h2>Notable changes</h2><div class=\"k\">${esc(n.heading)}</div><ul class=\"ln\">")
            n.lines.forEach { append("<li class=\"${it.tone.css}\">${esc(it.text)}</li>") }
            append("</ul></section>")
        }
    }

    private fun notes(v: Visit): String {
        val n = v.serviceNotes
        val parts = listOf(
            "Inspection" to n.inspection, "Measurements" to n.measurements, "Batteries" to n.batteries,
            "Outlook" to n.outlook, "Checklist" to n.checklist, "Event log" to n.events,
        ).filter { it.second.isNotBlank() }
        // Returning "" lets html's filter drop the section when every note is blank.
        if (parts.isEmpty()) return ""
        return buildString {
            append("<section class=\"notes\"><h2>Service notes</h2>")
            parts.forEach { (k, text) -> append("<h3>${esc(k)}</h3><p>${para(text)}</p>") }
            append("</section>")
        }
    }

    /** The carried office tables when the unit has them, else the readings with any unit mismatch noted. */
    private fun readings(visit: Visit, history: List<Visit>): String {
        // Built before the branch because both the office tables and the plain readings use the
        // same heading.
        val title = "<section class=\"rd\"><h2>${esc(ParameterLayouts.title(visit.unit.parameterLayout))}</h2>"
        // Office tables take precedence over the raw parameters.
        OfficeTables.of(visit, history)?.let { return "$title${it.html}</section>" }
        // The "event" parameter is skipped here; EventLog reads it as the event log.
        val read = visit.parameters.filter { (id, value) -> id != "event" && value.isNotBlank() }
        if (read.isEmpty()) return ""
        // Unit mismatches are keyed by parameter id so each can print its note under its reading's
        // label.
        val odd = ReadingUnits.mismatches(visit).associateBy { it.id }
        return buildString {
            append(title).append("<div class=\"cols\"><table class=\"t\"><tbody>")
            read.forEach { (id, value) ->
                val label = ParameterLayouts.label(visit.unit.parameterLayout, id, visit.parameterLabels)
                val note = odd[id]?.let { "<div class=\"k warn\">${esc(it.note)}</div>" }.orEmpty()
                append("<tr><td>${esc(label)}$note</td><td class=\"c\">${esc(value.trim())}</td></tr>")
            }
            append("</tbody></table></div></section>")
        }
    }

    private fun batteries(
        visit: Visit, history: List<Visit>, strings: List<StringTest>, spans: Map<StringTest, Double>,
        spanOf: (StringTest) -> ReadingSpan, f: BatteryForecast.Forecast?, profile: AssessmentProfile, today: LocalDate, l: Look,
    ): String {
        // No jar readings means no battery section.
        if (strings.isEmpty()) return ""
        return buildString {
            append("<section class=\"bat\"><h2>Batteries</h2>")
            strings.forEach { t ->
                val open = t.suspectJars().toSet()
                val ref = jarReference(spans, t)
                // Carried-from shows only when the readings were carried unchanged and the date is
                // non-blank.
                val about = listOfNotNull(
                    if (ref > 0) "reference %.2f mΩ".format(Locale.US, ref) else "no reference",
                    "${t.jars.size} ${if (spanOf(t).multi) "readings" else "batteries"}",
                    t.carriedFromDate.takeIf { t.carriedUnchanged && it.isNotBlank() }?.let { "carried from ${PhotoPage.longDate(it)}" },
                )
                append("<div class=\"k\"><b>String ${esc(t.label)}</b> · ${esc(about.joinToString(" · "))}</div><div class=\"jars\">")
                t.jars.forEach { j ->
                    val s = status(spans, t, j, profile)
                    // Open jars get " bad open", a dashed bad-coloured box in the stylesheet,
                    // whatever their status. Within readings get no extra class.
                    val cls = if (j.jar in open) " bad open" else if (s == BatteryDetail.Status.WITHIN) "" else " ${s.css}"
                    append("<div class=\"j$cls\"><i>${j.jar}</i><b>${"%.2f".format(Locale.US, j.impedanceMilliOhm)}</b>" +
                        "${"%.2f".format(Locale.US, j.voltage)} V</div>")
                }
                append("</div>")
            }
            // watch returns "" unless the readings were judged.
            append(watch(BatteryDetail.watch(visit, history, strings, spanOf, profile)))
            // The plan, outlook text and chart print only when the visit opts in and a forecast
            // exists.
            if (visit.outlookInReport && f != null) {
                BatteryDetail.plan(visit, f, strings, spanOf, profile, today)?.let { append(plan(it)) }
                // The budget basis from budgetBy is worked into the outlook text.
                val text = BatteryForecast.reportText(f, profile.replaceFactor, budgetBy(f, today).second, today)
                if (text.isNotBlank()) append("<div class=\"k\">Outlook</div><p>${esc(text)}</p>")
                append(trendChart(f, profile, l))
            }
            append("</section>")
        }
    }

    private fun watch(w: BatteryDetail.Watch): String = buildString {
        // buildString is inline, so this return leaves watch itself with "".
        if (!w.judged) return ""
        append("<div class=\"k\">Readings to watch${w.since?.let { " · change since ${BatteryDetail.month(it)}" }.orEmpty()}</div>")
        append("<table class=\"t\"><thead><tr><th>Position</th><th>mΩ</th><th>× reference</th><th>Change</th><th>Status</th></tr></thead><tbody>")
        w.rows.forEach { r ->
            val change = when {
                // A new battery outranks a numeric change. "%+.2f" always shows a sign, e.g. +0.35
                // or -0.12.
                r.newBattery -> "new battery"
                r.change != null -> "%+.2f".format(Locale.US, r.change)
                else -> ""
            }
            append("<tr><td>${esc(r.position)}</td><td class=\"c\">${"%.2f".format(Locale.US, r.milliOhm)}</td>" +
                "<td class=\"c\">${"%.2f".format(Locale.US, r.ratio)}</td><td class=\"c\">$change</td>" +
                "<td class=\"${r.status.css}\">${r.status.word}</td></tr>")
        }
        append("</tbody></table>")
        // Counts readings past the warning line that did not fit in the table, with how many of
        // them are past replace.
        if (w.more > 0) append("<div class=\"k\">And ${w.more} more past the warning line${if (w.moreReplace > 0) ", ${w.moreReplace} of them past replace" else ""}.</div>")
        if (w.noneOver) append("<div class=\"k ok\">No reading is past its warning line.</div>")
        w.note?.let { append("<div class=\"k\">${esc(it)}</div>") }
    }

    private fun plan(p: BatteryDetail.Plan): String = buildString {
        // The heading always prints; sentences, table and battery note each appear only when
        // present.
        append("<div class=\"k\">Replacement plan</div>")
        p.sentences.forEach { append("<p>${esc(it)}</p>") }
        if (p.rows.isNotEmpty()) {
            append("<table class=\"t\"><thead><tr><th>When</th><th>What</th><th>Quantity</th></tr></thead><tbody>")
            p.rows.forEach { append("<tr><td class=\"${it.status.css}\">${esc(it.whenText)}</td><td>${esc(it.what)}</td><td class=\"c\">${esc(it.quantity)}</td></tr>") }
            append("</tbody></table>")
        }
        if (p.battery.isNotBlank()) append("<div class=\"k\">${esc(p.battery)}</div>")
    }

    /**
     * The highest reading of each string at each test, as an SVG line chart with the warning and
     * replace lines of the latest reference. Empty with fewer than two tests.
     */
    private fun trendChart(f: BatteryForecast.Forecast, profile: AssessmentProfile, l: Look): String {
        // Zero maxima are left out so they do not drag lines to the axis.
        val points = f.points.filter { it.max > 0 }
        val dates = points.map { it.date }.distinct().sorted()
        // Two distinct dates also keep span above zero, so x never divides by zero.
        if (dates.size < 2) return ""
        // The reference is taken from the latest point.
        val ref = points.maxBy { it.date }.reference
        // 10% headroom over the higher of the highest reading and the replace line.
        val top = maxOf(points.maxOf { it.max }, ref * profile.replaceFactor) * 1.1
        // A step of 1, 2 or 5 times a power of ten, giving about five ticks.
        val raw = top / 5
        // For top 13.2, raw is 2.64 and mag is 1, so the step is 5 and the ticks are 0, 5, 10, 15
        // (ceil of 2.64 is 3).
        val mag = 10.0.pow(floor(log10(raw)))
        val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * mag }.first { it >= raw }
        val ticks = (0..ceil(top / step).toInt()).map { it * step }
        // A step below 1, e.g. 0.5, gets one decimal so its labels differ.
        val decimals = if (step < 1) 1 else 0
        val labels = ticks.map { "%.${decimals}f".format(Locale.US, it) }
        // The left margin fits the widest tick label plus 8 px, e.g. "15" gives 11.2 + 8 = 19.2.
        val left = labels.maxOf { tickWidth(it) } + 8
        // The plot bottom sits 22 px up to leave room for the month labels drawn at h - 6.
        val w = 736.0; val h = 220.0; val bottom = h - 22; val right = w - 40
        val span = ChronoUnit.DAYS.between(dates.first(), dates.last()).toDouble()
        // Scaling to the top tick puts it 8 px below the top edge: y(yMax) = 8.
        val yMax = ticks.last()
        fun x(d: LocalDate) = left + ChronoUnit.DAYS.between(dates.first(), d) / span * (right - left)
        fun y(v: Double) = bottom - v / yMax * (bottom - 8)
        fun n(d: Double) = "%.1f".format(Locale.US, d)
        // Colours cycle after six strings, so a seventh reuses the first.
        val colours = listOf(l.accent, l.ink, l.muted, "#8e44ad", "#16a085", "#d35400")
        return buildString {
            append("<div class=\"k\">Highest reading per string, mΩ</div><svg viewBox=\"0 0 ${w.toInt()} ${h.toInt()}\" width=\"100%\">")
            ticks.zip(labels).forEach { (t, s) ->
                append("<line x1=\"${n(left)}\" x2=\"${n(right)}\" y1=\"${n(y(t))}\" y2=\"${n(y(t))}\" stroke=\"${l.line}\"/>")
                append("<text x=\"${n(left - 4)}\" y=\"${n(y(t) + 3)}\" text-anchor=\"end\">$s</text>")
            }
            // The warning and replace lines are drawn only when there is a reference.
            if (ref > 0) listOf(profile.warningFactor to l.warn, profile.replaceFactor to l.bad).forEach { (k, c) ->
                append("<line x1=\"${n(left)}\" x2=\"${n(right)}\" y1=\"${n(y(ref * k))}\" y2=\"${n(y(ref * k))}\" stroke=\"$c\" stroke-dasharray=\"4 3\"/>")
            }
            // Only the first and last dates are labelled, anchored inward so they stay inside the
            // chart.
            listOf(dates.first(), dates.last()).forEachIndexed { i, d ->
                append("<text x=\"${n(x(d))}\" y=\"${n(h - 6)}\" text-anchor=\"${if (i == 0) "start" else "end"}\">${BatteryDetail.month(d)}</text>")
            }
            // One polyline per string label, coloured by its order of first appearance.
            points.groupBy { it.label }.entries.forEachIndexed { i, (label, ps) ->
                val c = colours[i % colours.size]
                // Several points for one string on one date collapse to their highest.
                val byDate = ps.groupBy { it.date }.map { (d, same) -> d to same.maxOf { it.max } }.sortedBy { it.first }
                append("<polyline fill=\"none\" stroke=\"$c\" stroke-width=\"2\" points=\"${byDate.joinToString(" ") { "${n(x(it.first))},${n(y(it.second))}" }}\"/>")
                // The string's label sits just right of its last point.
                byDate.last().let { (d, v) -> append("<text x=\"${n(x(d) + 4)}\" y=\"${n(y(v) + 3)}\">${esc(label)}</text>") }
            }
            append("</svg>")
        }
    }

    /** The checklist's items by id: the built-in ones, with the company template's over them. */
    private fun checklistItems() = Checklist.byId + Checklist.items.associateBy { it.id }

    /** Ids of the flagged checklist entries that are not routine for their item. */
    private fun issues(visit: Visit): Set<String> {
        val items = checklistItems()
        // An entry whose item id is unknown counts as an issue when flagged, because the lookup
        // gives null.
        return visit.checklist.filter { e -> e.flagged && items[e.itemId]?.let { routine(it, e.comment) } != true }.map { it.itemId }.toSet()
    }

    private fun checklist(visit: Visit): String {
        if (visit.checklist.isEmpty()) return ""
        // Printed comments come from ChecklistComments, keyed by item id.
        val printed = ChecklistComments.printed(visit)
        val items = checklistItems()
        val issues = issues(visit)
        return buildString {
            append("<section class=\"cl\"><h2>Checklist</h2><div class=\"cols\"><table class=\"t\"><tbody>")
            // Issue rows get the warn class. An unknown item shows its id in place of its text.
            visit.checklist.forEach { e ->
                append("<tr${if (e.itemId in issues) " class=\"warn\"" else ""}><td>${esc(items[e.itemId]?.text ?: e.itemId)}</td>" +
                    "<td>${esc(printed[e.itemId].orEmpty())}</td></tr>")
            }
            append("</tbody></table></div></section>")
        }
    }

    private fun pdus(visit: Visit): String = buildString {
        // The index goes to title, so untitled sections can still be told apart.
        Pdu.sectionsOf(visit).forEachIndexed { i, s ->
            val read = PduTable.of(s, visit.unit).fields.mapNotNull { (id, label) -> s.readings[id]?.takeIf { it.isNotBlank() }?.let { label to it } }
            // Each title part is escaped on its own, then joined with " · ".
            append("<section class=\"pdu\"><h2>${listOf(s.title(i), s.serial, s.location).filter { it.isNotBlank() }.map(OhmeeReport::esc).joinToString(" · ")}</h2>")
            val figures = listOfNotNull(
                Pdu.loadPercent(s)?.let { "Load ${Pdu.fmt(it)}%" },
                Pdu.imbalancePercent(s)?.let { "Imbalance ${Pdu.fmt(it)}%" },
                if (s.needsAttention) "Needs attention" else null,
            )
            // The figures line turns warn when the section needs attention.
            if (figures.isNotEmpty()) append("<div class=\"k${if (s.needsAttention) " warn" else ""}\">${esc(figures.joinToString(" · "))}</div>")
            if (read.isNotEmpty()) {
                append("<div class=\"cols\"><table class=\"t\"><tbody>")
                read.forEach { (label, value) -> append("<tr><td>${esc(label)}</td><td class=\"c\">${esc(value.trim())}</td></tr>") }
                append("</tbody></table></div>")
            }
            // Section notes keep their line breaks through para.
            if (s.notes.isNotBlank()) append("<p>${para(s.notes)}</p>")
            append("</section>")
        }
    }

    /** The Generex captures in their order, the tables then the info panel, each within the page width. */
    private fun figurePage(figures: List<Figure>): String = buildString {
        append("<section class=\"sheet gx\"><div class=\"k\">Generex</div>")
        figures.forEach { fig ->
            val w = minOf(fig.widthPx, if (fig.info) 640 else 736)
            // The data URL goes into the attribute as it is, without esc.
            append("<img src=\"${fig.dataUrl}\" alt=\"${if (fig.info) "Generex information panel" else "Generex table"}\" " +
                "style=\"display:block;width:${w}px;max-width:100%;margin:0 auto 10px;break-inside:avoid\">")
        }
        append("</section>")
    }
}
