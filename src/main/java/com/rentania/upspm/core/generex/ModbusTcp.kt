package com.rentania.upspm.core.generex

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import javax.net.SocketFactory

/**
 * A small Modbus TCP client: one socket, one request at a time, read holding registers
 * (function 3) only. Each frame starts with the MBAP header: transaction id, protocol 0, length
 * of what follows, unit id.
 */
class ModbusTcp(
    private val host: String,
    private val port: Int,
    private val unitId: Int,
    /** Decides which network the socket goes out on; a plain socket when null. */
    private val socketFactory: SocketFactory? = null,
) : Closeable {

    private var socket: Socket? = null
    private var transaction = 0

    /** Connects, giving a connect timeout and a read timeout of [TIMEOUT_MS] each. */
    fun connect() {
        val s = socketFactory?.createSocket() ?: Socket()
        // Kept before connecting, so close() also releases a socket that failed to connect.
        socket = s
        s.connect(InetSocketAddress(host, port), TIMEOUT_MS)
        s.soTimeout = TIMEOUT_MS
    }

    /**
     * One read of [count] registers (at most [MAX_REGISTERS]) from [address], as unsigned
     * words. A short reply gives a shorter array. An exception reply throws an IOException
     * reading "Modbus exception <code> for function 3 at <address>".
     */
    fun readRegisters(address: Int, count: Int): IntArray {
        val s = socket ?: throw IOException("Modbus not connected to $host")
        transaction = (transaction + 1) and 0xFFFF
        val request = ByteBuffer.allocate(12)
            .putShort(transaction.toShort()).putShort(0).putShort(6).put(unitId.toByte())
            .put(READ_HOLDING.toByte()).putShort(address.toShort()).putShort(count.toShort())
            .array()
        s.getOutputStream().run { write(request); flush() }
        val input = DataInputStream(s.getInputStream())
        val header = ByteArray(7).also { input.readFully(it) }
        // The MBAP length counts the unit id and the PDU after it.
        val length = ByteBuffer.wrap(header, 4, 2).short.toInt() and 0xFFFF
        val pdu = ByteArray(length - 1).also { input.readFully(it) }
        if ((pdu[0].toInt() and 0xFF) == (READ_HOLDING or 0x80)) {
            throw IOException("Modbus exception ${pdu[1].toInt() and 0xFF} for function $READ_HOLDING at $address")
        }
        val words = (pdu[1].toInt() and 0xFF) / 2
        return IntArray(words) { i -> ByteBuffer.wrap(pdu, 2 + 2 * i, 2).short.toInt() and 0xFFFF }
    }

    /** [count] registers from [base], read in as many requests of [MAX_REGISTERS] as it takes. */
    fun readSpan(base: Int, count: Int): IntArray =
        (0 until count step MAX_REGISTERS).fold(IntArray(0)) { acc, off ->
            acc + readRegisters(base + off, minOf(MAX_REGISTERS, count - off))
        }

    override fun close() {
        socket?.close()
    }

    companion object {
        const val READ_HOLDING = 3

        /** The most registers one read may ask for. */
        const val MAX_REGISTERS = 125

        const val TIMEOUT_MS = 4000

        /** The word read as a signed 16-bit value: 65535 is -1. */
        fun signed(word: Int): Int = word.toShort().toInt()
    }
}
