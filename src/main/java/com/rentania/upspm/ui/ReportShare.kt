package com.rentania.upspm.ui

import com.rentania.upspm.core.report.OhmeeReport

/**
 * The report share decisions, kept pure: which plan a quick share follows, what is shared and
 * how it is titled, and which style is in force.
 */
object ReportShare {

    /**
     * The quick share's plan: reuse the PDF on hand when it was printed in the picked style,
     * render on signal, otherwise share a PDF printed in another style, or nothing at all.
     */
    fun plan(
        cached: OhmeeReport.Variant?,
        hasPdf: Boolean,
        picked: OhmeeReport.Variant,
        online: Boolean,
    ): Plan = when {
        // Order matters: a matching PDF is reused even on signal, and because Render is checked
        // next, a PDF in another style is shared only offline.
        hasPdf && cached == picked -> UseCached
        online -> Render
        // Offline, a PDF with no recorded style falls through to Unavailable here.
        hasPdf && cached != null -> Stale(cached)
        else -> Unavailable
    }

    /** The main share: the PDF when the report prints as Ohmee, Word otherwise. */
    fun mainShare(printsOhmee: Boolean): Share = if (printsOhmee) Share.PDF else Share.WORD

    /** The title shown once the report is ready to share. */
    fun readyTitle(share: Share, pdfName: String): String = when (share) {
        Share.PDF -> "$pdfName report ready \u00b7 PDF"
        Share.WORD -> "Report ready \u00b7 Word"
    }

    /** The note shown after an offline share of a PDF not printed in the style in force. */
    fun offlineSharedNote(cached: OhmeeReport.Variant?, look: OhmeeReport.Variant): String =
        if (cached == null) {
            "No signal: shared the PDF on hand, printed before the style was recorded, not the " +
                "${styleName(look)} report."
        } else {
            "No signal: shared the last printed look (${styleName(cached)}), not the " +
                "${styleName(look)} report."
        }

    /** The demo variant when one is set, otherwise the picked style. */
    fun inForce(pickedId: String?, demoVariant: OhmeeReport.Variant?): OhmeeReport.Variant =
        demoVariant ?: OhmeeReport.Variant.of(pickedId)

    /**
     * The variant whose id matches [id], trimmed and compared case-insensitively; blank, null
     * and unknown ids parse to null.
     */
    fun parse(id: String?): OhmeeReport.Variant? {
        // A null id stays null, and equals against null is false, so nothing matches.
        val wanted = id?.trim()
        return OhmeeReport.Variant.entries.firstOrNull { it.id.equals(wanted, ignoreCase = true) }
    }

    /** The style's name as used in the offline notes. */
    fun styleName(v: OhmeeReport.Variant): String = when (v) {
        // The when covers every entry with no else branch, so a new variant will not compile until
        // it is named here.
        OhmeeReport.Variant.RENTANIA -> "Tech Connect"
        OhmeeReport.Variant.LIGHT -> "light Ohmee"
        OhmeeReport.Variant.DARK -> "dark Ohmee"
        OhmeeReport.Variant.COMPACT -> "compact Ohmee"
        OhmeeReport.Variant.NOTES -> "notes-first Ohmee"
        OhmeeReport.Variant.SWISS -> "swiss grid Ohmee"
    }

    /**
     * The name a print is shown under: Tech Connect for its own variant, the demo company in a
     * demo, Ohmee otherwise.
     */
    fun pdfName(v: OhmeeReport.Variant, demo: Boolean, demoCompanyName: String): String =
        when {
            // Checked before demo, so the Tech Connect variant keeps its name even in a demo.
            v == OhmeeReport.Variant.RENTANIA -> "Tech Connect"
            demo -> demoCompanyName
            else -> "Ohmee"
        }

    /** The quick share's outcome for the PDF on hand, the picked style and connectivity. */
    interface Plan

    /** Offline with a PDF on hand printed in [cached]: share it as it stands. */
    data class Stale(val cached: OhmeeReport.Variant) : Plan

    /** On signal: render as normal. */
    data object Render : Plan

    /** No usable PDF and no signal: nothing to share. */
    data object Unavailable : Plan

    /** The PDF on hand was printed in the picked style: share it as is. */
    data object UseCached : Plan

    /** What the main share sends. */
    enum class Share {
        PDF,
        WORD,
    }
}
