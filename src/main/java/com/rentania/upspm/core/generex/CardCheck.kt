package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.GenerexCheckRecord
import com.rentania.upspm.core.visit.GenerexCheckStep
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import javax.net.SocketFactory

/**
 * Checks whether a Generex card answers on its web page and on Modbus, and says why not.
 *
 * Web page up and Modbus down means the card is there and only Modbus has to be switched on.
 * Nothing up at all means the address is wrong, the cable went to the wrong port, or the tablet
 * is not on the Mango's Wi-Fi.
 */
object CardCheck {

    data class Facts(
        val wifi: Wifi?,
        /** Port 80 on the Wi-Fi gateway (the Mango); null when it was not probed. */
        val gatewayWeb: Probe? = null,
        /** Port 80 on the card. */
        val cardWeb: Probe? = null,
        /** Port 502 on the card, the one that matters. */
        val cardModbus: Probe? = null,
        /** The card's subnet and gateway as stored for it. */
        val card: CardNet = CardNet(),
        /** Port 443 on the card. */
        val cardWebTls: Probe? = null,
    ) {
        val webAnswers: Boolean get() = cardWeb == Probe.OPEN || cardWebTls == Probe.OPEN
    }

    enum class Probe { OPEN, REFUSED, NO_ANSWER }

    data class Wifi(
        val addresses: List<String>,
        val gateway: String?,
        val validated: Boolean,
        /** Another network carries the default route, so mobile data is still up. */
        val otherDefault: Boolean,
    )

    data class Step(val ok: Boolean, val text: String)

    /**
     * What there is to tell about this check.
     *
     * A null [result] means nothing was probed: no Wi-Fi on the tablet or a host that was not an address.
     *
     * [headline] is the one line that says what is wrong, without the body behind it.
     */
    data class Report(val steps: List<Step>, val message: String, val cardAnswers: Boolean, val result: String? = null, val headline: String = message)

    /** True for 10.x, 172.16-31.x, 192.168.x and 169.254.x addresses. */
    fun isPrivateIpv4(host: String): Boolean {
        val p = ipv4Parts(host) ?: return false
        /**
         * The link-local range 169.254.x is counted as private here.
         */
        return p[0] == 10 || (p[0] == 172 && p[1] in 16..31) || (p[0] == 192 && p[1] == 168) || (p[0] == 169 && p[1] == 254)
    }

    /**
     * Asks. Tries every port at once and waits for the slowest rather than adding their timeouts.
     */
    fun gather(host: String, wifi: Wifi?, wifiFactory: SocketFactory?, cardFactory: SocketFactory?, card: CardNet = CardNet(), timeoutMs: Int = 1500): Facts {
        // All probes stay null here, so result() later returns null.
        if (wifi == null || !Cs141.isValidHost(host)) return Facts(wifi = wifi, card = card)
        // The Mango is probed through the Wi-Fi factory and the card ports through the card
        // factory. With no gateway, the Mango is not probed.
        val gatewayWeb = wifi.gateway?.let { g -> CompletableFuture.supplyAsync { probe(g, 80, timeoutMs, wifiFactory) } }
        val web = CompletableFuture.supplyAsync { probe(host, 80, timeoutMs, cardFactory) }
        val webTls = CompletableFuture.supplyAsync { probe(host, 443, timeoutMs, cardFactory) }
        val modbus = CompletableFuture.supplyAsync { probe(host, 502, timeoutMs, cardFactory) }
        // Every probe is started before the first join, so the order of the joins adds no waiting.
        return Facts(wifi, gatewayWeb?.join(), web.join(), modbus.join(), card, webTls.join())
    }

    /** The steps and one closing line. */
    fun report(host: String, facts: Facts): Report {
        val steps = buildList {
            val w = facts.wifi
            if (w == null) add(Step(false, "Not on Wi-Fi"))
            else {
                add(Step(true, w.addresses.firstOrNull()?.let { "On Wi-Fi, tablet at $it" } ?: "On Wi-Fi, no tablet address"))
                // Shown as passed, because a Wi-Fi without internet does not stop a local check.
                if (!w.validated) add(Step(true, if (w.otherDefault) "Wi-Fi has no internet, mobile data stays on for the rest" else "Wi-Fi has no internet"))
                // With no else, an unprobed Mango adds no step. A refused probe counts as the
                // Mango answering.
                when {
                    w.gateway == null -> add(Step(false, "No Mango address on this Wi-Fi"))
                    facts.gatewayWeb == Probe.NO_ANSWER -> add(Step(false, "Mango at ${w.gateway} does not answer"))
                    facts.gatewayWeb != null -> add(Step(true, "Mango answers at ${w.gateway}"))
                }
            }
            // One line per probed port.
            fun line(p: Probe?, what: String, port: Int) {
                // A port that was not probed gets no line. A step passes only when its port is
                // open.
                if (p != null) add(Step(p == Probe.OPEN, "Card $what (port $port) " + when (p) {
                    Probe.OPEN -> "answers"
                    Probe.REFUSED -> "refused"
                    Probe.NO_ANSWER -> "does not answer"
                }))
            }
            line(facts.cardWeb, "web page", 80)
            line(facts.cardWebTls, "web page", 443)
            line(facts.cardModbus, "Modbus", 502)
        }
        // cardAnswers follows Modbus only. A card whose web page alone answers still counts as not
        // answering.
        return Report(steps, diagnose(host, facts), facts.cardModbus == Probe.OPEN, result(facts), headline(host, facts))
    }

    /** The report as it is filed with the visit. */
    fun record(host: String, report: Report, at: String): GenerexCheckRecord =
        GenerexCheckRecord(
            at,
            host,
            report.headline,
            report.result ?: "",
            report.steps.map { GenerexCheckStep(it.ok, it.text) },
            report.message,
            report.cardAnswers,
        )

    /**
     * One compact line with what the web page ports and the Modbus port said.
     * Null when nothing was probed.
     */
    fun result(facts: Facts): String? {
        // The Mango probe alone does not count; only the card's ports do.
        if (facts.cardWeb == null && facts.cardWebTls == null && facts.cardModbus == null) return null
        val web = when {
            // Say which ports answered.
            listOfNotNull(80.takeIf { facts.cardWeb == Probe.OPEN }, 443.takeIf { facts.cardWebTls == Probe.OPEN })
                .let { it.isNotEmpty() } -> "answers (port ${listOfNotNull(80.takeIf { facts.cardWeb == Probe.OPEN }, 443.takeIf { facts.cardWebTls == Probe.OPEN }).joinToString(" and ")})"
            // A refusal on either port wins over a timeout. Port 80 refused with 443 silent reads
            // as refused.
            facts.cardWeb == Probe.REFUSED || facts.cardWebTls == Probe.REFUSED -> "refused (ports 80 and 443)"
            else -> "no answer (ports 80 and 443)"
        }
        val modbus = when (facts.cardModbus) {
            null -> "not tried"
            Probe.OPEN -> "answers (port 502)"
            Probe.REFUSED -> "off (port 502 refused)"
            // No answer on 502 while the web page answers means Modbus is off.
            Probe.NO_ANSWER -> if (facts.webAnswers) "off (port 502 no answer)" else "no answer (port 502)"
        }
        return "Web page: $web. Modbus: $modbus."
    }

    /** The one line the screen leads with. */
    fun headline(host: String, facts: Facts): String {
        if (!Cs141.isValidHost(host)) return "$host is not a valid address"
        if (facts.cardModbus == Probe.OPEN) {
            return "The card answers on Modbus: a pull should work"
        }
        // The web page answering with Modbus down says Modbus is off, not that the card is absent.
        if (facts.webAnswers) return "The web page answers but Modbus is off: turn on Modbus over TCP on the card"
        // Refused means something at the address answered, so the card is present.
        if (facts.cardModbus == Probe.REFUSED) return "The card is there but Modbus is off: turn on Modbus over TCP on the card"
        return facts.wifi?.let { w ->
            when {
                w.gateway == null -> "The Wi-Fi gave no router address: join the router's Wi-Fi again"
                facts.gatewayWeb == Probe.NO_ANSWER -> "The router did not answer at ${w.gateway}: join the router's Wi-Fi"
                else -> webCause(host, facts)
            }
        } ?: webCause(host, facts)
    }

    fun webCause(host: String, facts: Facts): String {
        val wifi = facts.wifi ?: return "No Wi-Fi: join the router's Wi-Fi"
        val mine = wifi.addresses.mapNotNull(::parseLocal)
        // Only checked when the host is dotted IPv4 and the tablet has a parsable address.
        // Otherwise the cable advice stands.
        if (ipv4Parts(host) != null && mine.isNotEmpty()) {
            val prefix = facts.card.prefix ?: 24
            if (mine.none { inNetwork(it.ip, host, prefix) }) {
                val on = mine.first().ip.substringBeforeLast('.') + ".x"
                return "The tablet is on $on but the card is $host: they cannot reach each other"
            }
        }
        return "The card did not answer at $host: check the cable and the address"
    }

    /** One sentence. */
    fun diagnose(host: String, facts: Facts): String {
        if (!Cs141.isValidHost(host)) return "$host is not a valid address."
        if (facts.cardModbus == Probe.OPEN) return "The card at $host answers on Modbus, so a pull should work."
        if (facts.cardModbus == Probe.REFUSED || facts.webAnswers) {
            return Cs141.modbusOffMessage(host)
        }
        val wifi = facts.wifi ?: return "The tablet is not on Wi-Fi. Join the Mango's Wi-Fi, then try again."
        if (wifi.gateway == null) return "The Wi-Fi gave the tablet no Mango address. Join the Mango's Wi-Fi again, then try again."
        if (facts.gatewayWeb == Probe.NO_ANSWER) {
            return "The Mango did not answer at ${wifi.gateway}. The tablet may be on the wrong Wi-Fi, or the Mango is off. Join the Mango's Wi-Fi, then try again."
        }
        // A host name passes isValidHost but allows no subnet arithmetic, so the advice stops at
        // cabling.
        if (ipv4Parts(host) == null) {
            return "Nothing answered at $host. Check the card is plugged into the Mango's LAN port (not WAN), powered on, and that the address is right."
        }

        val mine = wifi.addresses.mapNotNull(::parseLocal)
        val prefix = facts.card.prefix ?: 24
        val cardRange = "${ip(first(host, prefix))} to ${ip(last(host, prefix))}"
        // The tablet is in the same subnet by the card's mask, so addressing is not the cause and
        // only the card itself is left.
        if (mine.any { inNetwork(it.ip, host, prefix) }) return "The card at $host does not answer. Check it is plugged into the Mango's LAN port (not WAN), that it is powered on, and that $host is its address."
        val fix = mangoFix(host, prefix, facts.card)
        if (mine.any { inNetwork(it.ip, host, it.prefix) }) {
            return "The card at $host does not answer. It only talks directly to $cardRange, so it sends its replies to the building's router. $fix"
        }
        val theirs = mine.joinToString(", ") { it.shown }.ifEmpty { "no address" }
        return "The card at $host does not answer. The tablet is on $theirs and the card is on $cardRange, so they are on different networks. $fix"
    }

    /** Every piece of the Mango LAN page to set, named, so none is left assuming a default. */
    private fun mangoFix(host: String, prefix: Int, card: CardNet): String {
        // Said whenever the netmask is assumed rather than stored for the card.
        val assumed = if (card.prefix == null) " The card's netmask is not on file, so 255.255.255.0 is assumed; check it on the card's network page." else ""
        val lan = mangoLan(host, prefix, card.gateway)
            ?: return "The card's network has no free address for the Mango; ask the site for one.$assumed"
        return "On the Mango's LAN page set Router IP address ${lan.router}, Netmask ${lan.netmask}, Start IP ${lan.start}, End IP ${lan.end}. Keep the card plugged only into the Mango's LAN port, then rejoin the Wi-Fi.$assumed"
    }

    /**
     * The card's subnet and gateway as stored for it.
     *
     * A record whose stored card address lies outside the subnet is discarded, and a gateway
     * outside the subnet is dropped.
     */
    fun cardNet(network: Map<String, String?>, host: String): CardNet {
        ipv4Parts(host) ?: return CardNet()
        // A prefix outside 8 to 30 counts as unknown, and callers then assume /24.
        val prefix = network["generex_subnet"].orEmpty().let(::parsePrefix)
            ?.takeIf { it in 8..30 }  // a /31 or /32 has no LAN with addresses left for a Mango on it
        val stored = firstIpv4(network["generex_ip"].orEmpty())
        // A stored card address on another subnet means the stored mask and gateway describe a
        // different network, so none of it is used. With no stored mask, this test assumes /24.
        if (stored != null && stored != host && !inNetwork(stored, host, prefix ?: 24)) return CardNet()
        val gateway = firstIpv4(network["generex_gateway"].orEmpty())
            // A gateway outside the subnet is a mask that does not describe this card.
            ?.takeIf { prefix == null || inNetwork(it, host, prefix) }
        return CardNet(prefix, gateway)
    }

    // Reads either a dotted netmask ("255.255.255.0") or a slash prefix ("/24").
    internal fun parsePrefix(text: String): Int? {
        val mask = firstIpv4(text)
        if (mask != null) {
            val bits = bits(mask).toLong() and 0xFFFFFFFFL
            val prefix = bits.countOneBits()
            // A mask that is not contiguous ones is not a subnet at all.
            return if (prefix in 1..32 && bits == maskOf(prefix)) prefix else null
        }
        // Only reached when the text holds no dotted address. "/24" gives 24; a slash prefix
        // outside 1 to 32 gives null.
        return Regex("""/\s*(\d{1,2})\b""").find(text)?.groupValues?.get(1)?.toInt()?.takeIf { it in 1..32 }
    }

    /** The values to type into the Mango's LAN page. */
    data class MangoLan(val router: String, val netmask: String, val start: String, val end: String)

    /**
     * The router address near the top of the card's network and a DHCP range of at most 20
     * addresses just below it, skipping the card and its gateway.
     */
    fun mangoLan(host: String, prefix: Int, gateway: String?): MangoLan? {
        /**
         * A /30 or narrower has at most two usable addresses, too few for the card, a router and a
         * range.
         */
        if (prefix !in 1..29) return null
        val mask = maskOf(prefix)
        val cardFirst = first(host, prefix) - 1
        val cardLast = last(host, prefix) + 1  // the card's own broadcast, never handed out
        val avoid = listOfNotNull(host, gateway).filter { ipv4Parts(it) != null }.map { unsigned(it) }.toSet()
        var routerN = cardLast - 5 - ((cardLast - 5) and 0xFF) % 10  // the last multiple of ten below the card's top
        if (routerN <= cardFirst + 1) routerN = cardLast - 1
        while (routerN in avoid) routerN--
        if (routerN <= cardFirst + 1) return null

        var endN = routerN - 1
        while (endN in avoid) endN--
        if (endN <= cardFirst) return null
        var startN = endN
        while (startN - 1 > cardFirst && endN - startN + 1 < 20 && startN - 1 !in avoid) startN--
        return MangoLan(ip(routerN), ip(mask), ip(startN), ip(endN))
    }

    private class Local(val ip: String, val prefix: Int, val shown: String)

    private val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")

    private fun ipv4Parts(s: String): List<Int>? =
        ipv4.matchEntire(s.trim())?.groupValues?.drop(1)
            ?.map { it.toInt() }
            ?.takeIf { p -> p.all { it in 0..255 } }

    /**
     * Skips matches with an octet above 255, which the pattern alone lets through.
     */
    private fun firstIpv4(text: String): String? = ipv4.findAll(text).map { it.value }.firstOrNull { ipv4Parts(it) != null }

    data class CardNet(val prefix: Int? = null, val gateway: String? = null)

    private fun parseLocal(entry: String): Local? {
        val ip = entry.substringBefore('/').trim()
        ipv4Parts(ip) ?: return null
        /**
         * A suffix outside 1 to 32 is dropped. The address is kept, /24 is assumed, and it is
         * shown without a suffix.
         */
        val prefix = if (entry.contains('/')) entry.substringAfter('/').trim().toIntOrNull()?.takeIf { it in 1..32 } else null
        return Local(ip, prefix ?: 24, if (prefix != null) "$ip/$prefix" else ip)
    }

    /**
     * The host must be a valid dotted IPv4 address, or this throws. The Int goes negative above
     * 127.x.x.x, so callers mask it through unsigned.
     */
    private fun bits(ip: String) = ipv4Parts(ip)!!.fold(0) { acc, part -> (acc shl 8) or part }
    private fun unsigned(ip: String): Long = bits(ip).toLong() and 0xFFFFFFFFL
    private fun maskOf(prefix: Int): Long = if (prefix <= 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
    /**
     * Reads the low 32 bits as four octets, highest first. 3232235826 is 192.168.1.50.
     */
    private fun ip(v: Long) = (3 downTo 0).joinToString(".") { ((v shr (8 * it)) and 0xFF).toString() }
    private fun first(host: String, prefix: Int) = (unsigned(host) and maskOf(prefix)) + 1
    private fun last(host: String, prefix: Int) = (unsigned(host) or maskOf(prefix).inv() and 0xFFFFFFFFL) - 1
    private fun inNetwork(a: String, b: String, prefix: Int) = (unsigned(a) and maskOf(prefix)) == (unsigned(b) and maskOf(prefix))

    // A refused connection and a timeout are different answers, and the difference is the point:
    // refused means something is there and said no, a timeout means nothing is there at all.
    fun probe(host: String, port: Int, timeoutMs: Int = 1500, factory: SocketFactory? = null): Probe = try {
        // A given factory decides which network the socket goes out on.
        (factory?.createSocket() ?: Socket()).use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        Probe.OPEN
    } catch (e: Exception) {
        // The identity check stops an exception that names itself as its cause from looping.
        val reported = generateSequence<Throwable>(e) { it.cause?.takeIf { c -> c !== it } }
            .take(8)  // a socket's cause chain can be deep and must not be walked without bound
            .mapNotNull { it.message }.joinToString(" | ")
        when {
            // Only a ConnectException whose message chain mentions refusal counts as refused. Any
            // other ConnectException, such as an unreachable network, counts as no answer.
            e is ConnectException && (reported.contains("refused", ignoreCase = true) || reported.contains("ECONNREFUSED")) -> Probe.REFUSED
            else -> Probe.NO_ANSWER  // timeout, no route: the card is not there to be reached
        }
    }
}
