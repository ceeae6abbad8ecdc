/*
 * STAND-IN: a Generex CS141 card, which cannot be had here. On 127.0.0.1 it answers Modbus TCP
 * read-holding-registers (function 3) from the registers the run sets, laid out as Cs141 reads
 * them (the UPS block at 100..156, the BACS head at 1000 and five registers per battery from 1060),
 * with exception 2 (illegal data address) from [GenerexCard.failFrom] on; and it serves a small
 * status page over HTTP for the in-app browser. Plain JVM Kotlin; not part of the app.
 */
package generexcard

import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** The card with Modbus on [modbusPort] and its web page on [webPort] of 127.0.0.1 (0: a free one). */
class GenerexCard(modbusPort: Int = 502, webPort: Int = 80) : AutoCloseable {
    /** The holding registers by address; unset ones read 65535. */
    val registers: MutableMap<Int, Int> = ConcurrentHashMap()
    /** Reads from this address on are refused with exception 2. */
    @Volatile var failFrom = Int.MAX_VALUE

    private val server = ServerSocket(modbusPort, 50, InetAddress.getLoopbackAddress())
    // A web port taken lets the Modbus port go again, so a later start can have both.
    private val web = runCatching { HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 0) }
        .onFailure { server.close() }.getOrThrow().apply {
        createContext("/") { ex ->
            val page = when (ex.requestURI.path) {
                "/", "/www/devices/ups/page" -> "<h1>UPS status</h1><p>Input voltage ${reg(100)} V, load ${reg(108)} %, battery ${reg(109)} %</p>"
                "/www/devices/bacs/page" -> "<h1>BACS</h1>" + (0 until 120).map { 1060 + 5 * it }.takeWhile { reg(it + 1) != 0xFFFF }
                    .joinToString("") { "<p>Battery ${(it - 1060) / 5 + 1}: ${reg(it + 1) / 100.0} V, ${reg(it + 2) / 100.0} mOhm</p>" }
                else -> null
            }
            val body = (page?.let { "<html><body>$it</body></html>" } ?: "Not found").toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(if (page == null) 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val modbusPort: Int get() = server.localPort
    val webPort: Int get() = web.address.port

    init {
        thread(isDaemon = true) {
            while (true) (runCatching { server.accept() }.getOrNull() ?: break).let { s -> thread(isDaemon = true) { s.use { answer(it) } } }
        }
    }

    private fun reg(a: Int) = registers[a] ?: 0xFFFF

    private fun answer(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = DataOutputStream(s.getOutputStream())
        while (true) {
            val tid = runCatching { input.readUnsignedShort() }.getOrNull() ?: return
            input.readUnsignedShort(); input.readUnsignedShort() // protocol, length
            val unit = input.readUnsignedByte(); val fn = input.readUnsignedByte()
            val addr = input.readUnsignedShort(); val count = input.readUnsignedShort()
            out.writeShort(tid); out.writeShort(0)
            if (addr >= failFrom) {
                out.writeShort(3); out.writeByte(unit); out.writeByte(fn or 0x80); out.writeByte(2)
            } else {
                out.writeShort(3 + 2 * count); out.writeByte(unit); out.writeByte(fn); out.writeByte(2 * count)
                for (a in addr until addr + count) out.writeShort(reg(a))
            }
            out.flush()
        }
    }

    override fun close() {
        server.close()
        web.stop(0)
    }
}

/**
 * `main(modbusPort webPort [registers file])`: serves until stopped. Each line of the registers
 * file is an address and a value, e.g. `100 230`.
 */
fun main(args: Array<String>) {
    val card = GenerexCard(args.getOrNull(0)?.toInt() ?: 502, args.getOrNull(1)?.toInt() ?: 80)
    args.getOrNull(2)?.takeIf { it.isNotBlank() }?.let { f ->
        File(f).readLines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 2 }
            .forEach { (a, v) -> card.registers[a.toInt()] = v.toInt() }
    }
    println("Generex card (stand-in): Modbus on 127.0.0.1:${card.modbusPort}, web page at http://127.0.0.1:${card.webPort}/")
    Thread.currentThread().join()
}
