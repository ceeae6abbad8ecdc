package com.rentania.upspm.core.generex

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.SocketFactory

/** Read-only CS141 / GENEREX probe. */
object Cs141 {
    const val DEFAULT_USER = "admin"
    const val DEFAULT_PASSWORD = "cs141-snmp"
    const val MODBUS_PORT = 502

    /**
     * E.g. a raw 1234 becomes 12.34 V.
     */
    const val BACS_VOLT_SCALE = 0.01 // register 1061
    const val BACS_IMPEDANCE_SCALE = 0.01 // register 1062

    // UPS alarm contacts: register address to display name.
    private val alarmNames = listOf(
        115 to "Battery bad",
        116 to "On battery",
        117 to "Battery low",
        118 to "Battery depleted",
        119 to "Over temperature",
        120 to "Input bad",
        121 to "Output bad",
        122 to "Output overload",
        123 to "On bypass",
        124 to "Bypass bad",
        125 to "Output off as requested",
        126 to "UPS off as requested",
        127 to "Charger failed",
        128 to "UPS output off",
        129 to "UPS system off",
        130 to "Fan failure",
        131 to "Fuse failure",
        132 to "General fault",
        133 to "Diagnose test failed",
        134 to "Communication lost",
        135 to "Awaiting power",
        136 to "Shutdown pending",
        137 to "Shutdown imminent",
        138 to "Test in progress",
    )

    fun upsPageUrl(host: String) = "http://$host/www/devices/ups/page"
    fun bacsPageUrl(host: String) = "http://$host/www/devices/bacs/page"

    /** Read the UPS block and, when [readBacs] is true, walk the BACS page for per-battery data. */
    fun read(
        host: String,
        port: Int = MODBUS_PORT,
        unitId: Int = 1,
        maxModules: Int = 120,
        readBacs: Boolean = true,
        socketFactory: SocketFactory? = null,
    ): Cs141Snapshot =
        ModbusTcp(host, port, unitId, socketFactory = socketFactory).use { bus ->
            bus.connect()
            // 100..156 in one read, including the charger contacts (151-153).
            val ups = bus.readSpan(100, 57)
            val bacs =
                if (readBacs) {
                    // A failed BACS walk must not lose the UPS block already read.
                    runCatching { readBacs(bus, maxModules) }.getOrNull()
                } else {
                    null
                }
            decodeUps(host, ups, bacs)
        }

    /**
     * A specific, actionable explanation for a failed read, instead of a bare
     * "can't reach": user-facing copy plus the raw technical chain.
     */
    fun explain(
        host: String,
        e: Throwable,
        net: CardCheck.Facts,
    ): Explained {
        val chain = chain(e)
        val detail = chain.joinToString("; caused by ") { it.toString() }
        // Messages from the whole cause chain are joined so that a wrapped cause's text still
        // matches.
        val text = chain.mapNotNull { it.message }.joinToString(" | ")

        /** True iff any of [words] appears in the text (case-insensitive). */
        fun has(vararg words: String): Boolean = words.any { text.contains(it, ignoreCase = true) }
        fun msg(m: String) = Explained(m, detail)

        // Checked first so a bad address is never reported as a network or Modbus problem.
        if (chain.any { it is UnknownHostException } || !isValidHost(host)) {
            return msg("$host is not a valid address.")
        }
        if (has("ECONNREFUSED", "Connection refused")) return msg(modbusOffMessage(host))
        // E.g. "Modbus exception 2 for function 3 at 1060" gives "illegal data address (code 2,
        // function 3, register 1060)". A code missing from the map, such as 5, reads as
        // "exception". Without the function part, where is empty.
        Regex("""Modbus exception (\d+)(?: for function (\d+) at (\d+))?""").find(text)?.let { m ->
            val code = m.groupValues[1].toIntOrNull()
            val name = modbusExceptionNames[code] ?: "exception"
            val where =
                if (m.groupValues[2].isNotEmpty()) {
                    ", function ${m.groupValues[2]}, register ${m.groupValues[3]}"
                } else {
                    ""
                }
            return msg(
                "The card at $host answered with a Modbus error: $name " +
                    "(code $code$where). Its register map differs from what the app expects; " +
                    "note the firmware version (System, About) and report it.",
            )
        }
        val readTimeout =
            "The card at $host accepted the connection but did not answer the Modbus request. " +
                "On its Modbus page check the slave address (unit ID) is 1 and any " +
                "allowed-client list is empty."
        if (has("Read timed out")) return msg(readTimeout)
        // A read timeout was already handled above, so only connect-phase failures reach the
        // network diagnosis.
        if (noAnswer(e)) return msg(CardCheck.diagnose(host, net))
        // Socket timeouts that noAnswer did not classify as connect timeouts are treated as read
        // timeouts.
        if (chain.any { it is SocketTimeoutException }) return msg(readTimeout)
        return msg("Could not read $host: ${e.message ?: e.javaClass.simpleName}.")
    }

    private val modbusExceptionNames =
        mapOf(1 to "illegal function", 2 to "illegal data address", 3 to "illegal data value", 4 to "slave device failure", 6 to "slave device busy", 10 to "gateway path unavailable", 11 to "gateway target did not respond")

    /**
     * True iff the failure means the card didn't answer — timed out while
     * connecting, unreachable, or route-less. A refusal, a read timeout or a
     * Modbus exception means the card did answer.
     */
    fun noAnswer(e: Throwable): Boolean {
        val chain = chain(e)
        val text = chain.mapNotNull { it.message }.joinToString(" | ")

        fun has(vararg words: String): Boolean = words.any { text.contains(it, ignoreCase = true) }
        fun connectTimeout(t: Throwable): Boolean =
            t is SocketTimeoutException && t.message.orEmpty().contains("connect", true)

        // Refusals, read timeouts and Modbus exceptions are checked first because their text can
        // also contain "timed out", which would otherwise count as no answer below.
        if (has("ECONNREFUSED", "Connection refused", "Read timed out") || text.contains("Modbus exception")) {
            return false
        }
        // A SocketTimeoutException counts as no answer only when its message mentions "connect".
        if (chain.any { it is NoRouteToHostException || connectTimeout(it) }) return true
        if (has("EHOSTUNREACH", "ENETUNREACH", "ETIMEDOUT", "No route to host", "Network is unreachable", "Host unreachable")) {
            return true
        }
        // Some platforms report a connect timeout as a ConnectException whose message says "timed
        // out".
        return chain.any { it is ConnectException } && has("timed out")
    }

    fun modbusOffMessage(host: String) =
        "The card at $host answered but Modbus over TCP is off. On the card's web page go to " +
            "Services, then Modbus, enable Modbus over TCP on port 502 and apply; reboot the " +
            "card if it asks. Then pull again."

    /** The exception and its causes, at most eight deep, stopping at a self-cause. */
    private fun chain(e: Throwable): List<Throwable> =
        generateSequence(e) { t -> t.cause?.takeIf { it !== t } }.take(8).toList()

    private val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")
    private val hostname =
        Regex("""[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*""")

    private fun isIpv4(s: String): Boolean {
        val m = ipv4.matchEntire(s) ?: return false
        // Each octet has at most three digits, so toInt cannot overflow. Each must be ≤ 255.
        return m.groupValues.drop(1).all { it.toInt() <= 255 }
    }

    /** True for an IPv4 address or a hostname that contains at least one letter. */
    internal fun isValidHost(host: String): Boolean {
        if (isIpv4(host)) return true
        return host.length <= 253 && hostname.matches(host) && host.any { it.isLetter() }
    }

    /** Pure decode of the 100..156 span (unit-testable). */
    internal fun decodeUps(
        host: String,
        r: IntArray,
        bacs: BacsSnapshot?,
    ): Cs141Snapshot {
        // Unsigned word; 65535 and 55537 mean "no reading".
        fun u(addr: Int): Int? = r.getOrNull(addr - 100)?.takeIf { it != 65535 && it != 55537 }

        // Signed word; -1 and -9999 mean "no reading".
        fun s(addr: Int): Int? =
            r.getOrNull(addr - 100)?.let { ModbusTcp.signed(it).takeIf { v -> v != -1 && v != -9999 } }

        return Cs141Snapshot(
            host = host,
            inputVoltage = (100..102).map { a -> u(a) },
            inputFrequency = u(103),
            outputVoltage = (104..106).map { a -> s(a) },
            outputCurrent = s(107),
            load = s(108),
            batteryCapacity = u(109) ?: 0,
            upsTemperature = s(110),
            unitType = (111..113).map { a -> u(a) },
            upsStatus = u(114),
            alarms =
                alarmNames.filter { (a, _) -> (u(a) ?: 0) == 1 }
                    .map { (_, n) -> n },
            charger = (151..153).map { a -> u(a) },
            batteryTempC = (154..156).map { a -> u(a)?.let { it / 10.0 } },
            bacs = bacs,
        )
    }

    /**
     * Walk the BACS data page. The head block at 1000 carries the flags (1002)
     * and ten per-string readings (1010 + 5 * string); from 1060 on, each battery
     * takes five registers: temperature, voltage, impedance, alarm, equalisation.
     * Modules are read in groups of up to 25 until a group has no live reading.
     * Returns null when no battery and no string reports a reading.
     */
    internal fun readBacs(
        bus: ModbusTcp,
        maxModules: Int,
    ): BacsSnapshot? {
        // Registers 1000..1059. Flags sit at offset 2. String i is at offset 10 + 5 * i, so
        // strings 0..9 map to 1010..1055.
        val head = bus.readSpan(base = 1000, count = 10 + 50)
        val flags = head[2]
        val strings =
            (0 until 10).map { i ->
                head.getOrNull(i * 5 + 10)
                    ?.let { ModbusTcp.signed(it).takeIf { v -> v != -1 && v != -9999 } }
                    ?.toDouble()
            }
        val modules = mutableListOf<BacsModule>()
        var addr = 1060
        var remaining = maxModules
        while (remaining > 0) {
            val n = minOf(25, remaining)
            // Five registers per module, so a group of 25 asks for 125 registers, the Modbus limit
            // for one read.
            val span = bus.readRegisters(addr, n * 5)
            var produced = false
            for (i in 0 until n) {
                val b = i * 5
                // A short reply stops at the last complete module rather than reading past the
                // array.
                if (b + 4 >= span.size) break
                val m =
                    BacsModule(
                        index = modules.size + 1,
                        temperatureC = ModbusTcp.signed(span[b]).takeIf { it != -1 && it != -9999 }?.toDouble(),
                        voltageV = ModbusTcp.signed(span[b + 1]).takeIf { it != -1 && it != -9999 }?.let { it * BACS_VOLT_SCALE },
                        impedanceMohm = ModbusTcp.signed(span[b + 2]).takeIf { it != -1 && it != -9999 }?.let { it * BACS_IMPEDANCE_SCALE },
                        alarm = span[b + 3],
                        equalisationVperCell = ModbusTcp.signed(span[b + 4]).takeIf { it != -1 && it != -9999 },
                    )
                modules.add(m)
                if (m.hasReading) produced = true
            }
            // The empty group stays in the list. The trailing trim below removes it.
            if (!produced) break
            addr += n * 5
            remaining -= n
        }
        // Trailing modules without any reading are filler.
        val trailing = modules.takeLastWhile { !it.hasReading }.size
        val real = modules.dropLast(trailing)
        if (real.isEmpty() && strings.all { it == null }) return null
        return BacsSnapshot(flags, strings, real)
    }
}
