package com.rentania.upspm.ui

import android.webkit.WebView
import com.rentania.upspm.core.generex.CardCheck
import com.rentania.upspm.core.generex.CardWeb

/**
 * The WebView client's fallback: decides whether a page's certificate is accepted, and on each failed
 * load moves on to the next address from [CardWeb.next], trying each address at most once. Every failure
 * reports one log line through [onLine]; when no address answers, the host's facts from [factsFor] are
 * added to that line.
 */
internal class PageFallback(typed: List<String>) {
    /** Hosts the user typed, grown with the host of each loaded card. */
    private val typedHosts = LinkedHashSet(typed)
    private val tried = mutableSetOf<String>()
    /** Facts about a host; a failure here keeps the bare line. Assigned by the screen. */
    var factsFor: ((host: String) -> CardCheck.Facts?)? = null
    /** Sink for the visible log lines. */
    var onLine: (String) -> Unit = {}

    /** A card is being (re)loaded: its own address counts as tried, so the first failure moves on instead of repeating it. */
    fun start(url: String) {
        tried.clear()
        tried.add(url.trim())
        CardWeb.hostOf(url)?.let(typedHosts::add)
    }

    /** Whether the certificate of [pageUrl]'s host is accepted, judged against the typed hosts. */
    fun acceptCertificate(pageUrl: String?): Boolean {
        return CardWeb.acceptCertificate(pageUrl?.let(CardWeb::hostOf), typedHosts)
    }

    /** A load of [failingUrl] failed with [fault]: log it and load the next address, if any. */
    fun failed(view: WebView, failingUrl: String, fault: CardWeb.Fault) {
        val host = CardWeb.hostOf(failingUrl) ?: return
        val next = CardWeb.next(failingUrl, fault, tried)
        // Facts only at the dead end: no answer and no further address to try.
        val facts = if (fault == CardWeb.Fault.NO_ANSWER && next == null) runCatching { factsFor?.invoke(host) }.getOrNull() else null
        onLine(CardWeb.line(fault, host, next, facts))
        if (next != null) {
            tried.add(next)
            view.loadUrl(next)
        } else if (fault != CardWeb.Fault.NOT_FOUND && fault != CardWeb.Fault.HTTP_ERROR) {
            // Not-found and HTTP error pages stay visible; other dead ends go blank.
            view.loadUrl("about:blank")
        }
    }
}
