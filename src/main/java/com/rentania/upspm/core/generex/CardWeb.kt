package com.rentania.upspm.core.generex

/**
 * How the web interface finds the card, as pure data: which address to try
 * next after a failed load, which certificates may be accepted, and the line
 * shown to the user.
 */
object CardWeb {

    /** WebView's error code for an SSL handshake failure. */
    private const val ERROR_FAILED_SSL_HANDSHAKE = -11

    /** The factory-default address of the card. */
    const val FACTORY_IP = "10.10.10.10"

    /** The card's home page over plain http. */
    fun homeUrl(host: String) = "http://$host/"

    /** The card's home page over https. */
    fun secureHomeUrl(host: String) = "https://$host/"

    /** The host of a url as it was typed, or null if there is nothing to reach. */
    fun hostOf(url: String): String? = runCatching { java.net.URI(url.trim()).host }
        .getOrNull()?.takeIf { it.isNotBlank() }

    /** Is `url` the card's home page (root path, or nothing after the host). */
    private fun isHome(url: String): Boolean =
        runCatching { java.net.URI(url.trim()).path }
            .map { it == null || it.isEmpty() || it == "/" }.getOrDefault(false)

    /** Is this asked over `https://`. */
    private fun isSecure(url: String) = url.trim().startsWith("https://", ignoreCase = true)

    /**
     * The next address to try once [url] has failed with [fault], or null when
     * there is none. [tried] is every address already asked, so none is asked
     * twice.
     */
    fun next(url: String, fault: Fault, tried: Set<String> = emptySet()): String? {
        // A url that doesn't parse or has no host gives no retry at all.
        val host = hostOf(url) ?: return null
        // A certificate fault is never retried at another address.
        if (fault == Fault.CERTIFICATE) return null
        // Candidates are in order of preference, and the first one not yet asked is returned.
        val candidates = buildList {
            if (!isHome(url)) {
                // A page that answered with an error is followed by the home
                // page over the same scheme.
                if (fault != Fault.NO_ANSWER && fault != Fault.REFUSED) {
                    add(if (isSecure(url)) secureHomeUrl(host) else homeUrl(host))
                }
                // Plain http that did not answer with a status is retried over https.
                if (!isSecure(url) && fault != Fault.NOT_FOUND && fault != Fault.HTTP_ERROR) {
                    add(secureHomeUrl(host))
                }
            } else if (!isSecure(url) && (fault == Fault.REFUSED || fault == Fault.NO_ANSWER)) {
                // The plain home page failed to connect: try it over https.
                add(secureHomeUrl(host))
            }
        }
        // Addresses are compared after trimming. Including url itself keeps a home page from
        // retrying itself.
        val asked = tried.map { it.trim() }.toSet() + url.trim()
        return candidates.firstOrNull { it !in asked }
    }

    /**
     * Every address [next] would lead to in turn, starting with [url]; each
     * address follows from the one before it.
     */
    fun order(url: String, fault: Fault): List<String> {
        val out = mutableListOf(url.trim())
        while (true) {
            next(out.last(), fault, out.toSet())?.let(out::add) ?: break
        }
        return out
    }

    /**
     * Whether a refused certificate may be accepted: only when the page's host
     * is a private IPv4 address that was typed on this tablet.
     */
    fun acceptCertificate(pageHost: String?, typedHosts: Collection<String>): Boolean {
        // Brackets are stripped so a bracketed host literal compares bare. Typed hosts must match
        // exactly after trimming. A null host is refused.
        val host = pageHost?.trim()?.removeSurrounding("[", "]") ?: return false
        return CardCheck.isPrivateIpv4(host) && typedHosts.any { it.trim() == host }
    }

    /** What a failed load means, read from the error code and description the web view reported. */
    fun faultOf(errorCode: Int, description: String?): Fault = when {
        "REFUSED" in description.orEmpty().uppercase() -> Fault.REFUSED
        "CERT" in description.orEmpty().uppercase() ||
            "SSL" in description.orEmpty().uppercase() -> Fault.CERTIFICATE
        "TIMED_OUT" in description.orEmpty().uppercase() ||
            "UNREACHABLE" in description.orEmpty().uppercase() ||
            "DISCONNECTED" in description.orEmpty().uppercase() ||
            "NAME_NOT_RESOLVED" in description.orEmpty().uppercase() ||
            "NETWORK_CHANGED" in description.orEmpty().uppercase() -> Fault.NO_ANSWER
        // The description does not always name an SSL handshake failure.
        errorCode == ERROR_FAILED_SSL_HANDSHAKE -> Fault.CERTIFICATE
        else -> Fault.NO_ANSWER
    }

    /** The fault for an HTTP status, or null when the status is not an error. */
    fun faultOfStatus(status: Int): Fault? = when (status) {
        // 404 gets its own fault so line can name it. Any other status of 400 or above is
        // HTTP_ERROR, and anything below is not a fault.
        404 -> Fault.NOT_FOUND
        else -> if (status >= 400) Fault.HTTP_ERROR else null
    }

    /** What went wrong with an address. */
    enum class Fault {
        /** The card answered 404. */
        NOT_FOUND,

        /** The card answered with another error status. */
        HTTP_ERROR,

        /** The connection was refused. */
        REFUSED,

        /** Nothing answered. */
        NO_ANSWER,

        /** The certificate was refused. */
        CERTIFICATE,
    }

    /**
     * The line a failed load puts on screen. [next] is the address about to be
     * tried, if any; [facts] is what was measured of the connection, consulted
     * when nothing answered.
     */
    fun line(fault: Fault, host: String, next: String?, facts: CardCheck.Facts?): String =
        when (fault) {
            Fault.NOT_FOUND ->
                if (next != null) {
                    "The card answered but has no page at that address (404): opening the card's home page instead"
                } else {
                    "The card answered but has no page at that address (404)"
                }
            Fault.HTTP_ERROR ->
                if (next != null) {
                    "The card answered but would not show that page: opening the card's home page instead"
                } else {
                    "The card answered but would not show that page"
                }
            Fault.REFUSED -> when {
                // An https next means this step is the http-to-https retry.
                next != null && isSecure(next) -> "The card refused the plain web page: trying https instead"
                else -> "The card at $host refused the web page: its web server " +
                    "may be off, or this is not the card"
            }
            Fault.NO_ANSWER -> when {
                next != null && isSecure(next) -> "The card did not answer at $host: trying https instead"
                else -> facts?.let { CardCheck.webCause(host, it) }
                    ?: "The card did not answer at $host: check the cable and the address"
            }
            Fault.CERTIFICATE ->
                "Certificate refused: $host is not a card address typed on this tablet"
        }
}
