package com.rentania.upspm.core.generex

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Cs141ReadTest {

    /**
     * A Modbus TCP responder on 127.0.0.1 answering read-holding-registers from [regs] (65535 where
     * unset), and with exception 2 (illegal data address) from [failFrom] on.
     */
    private class Responder(val regs: Map<Int, Int>, val failFrom: Int = Int.MAX_VALUE) : AutoCloseable {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val port: Int get() = server.localPort

        init {
            thread(isDaemon = true) {
                while (true) (runCatching { server.accept() }.getOrNull() ?: break).use { answer(it) }
            }
        }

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
                    for (a in addr until addr + count) out.writeShort(regs[a] ?: 0xFFFF)
                }
                out.flush()
            }
        }

        override fun close() = server.close()
    }

    private val ups = mapOf(100 to 230, 101 to 231, 102 to 229, 103 to 50, 108 to 45, 109 to 100, 110 to 0xFFFE) +
        (115..138).associateWith { 0 } + mapOf(116 to 1, 133 to 1, 154 to 215)

    @Test
    fun readsTheUpsBlockAndTheBacsModulesUpToTheFiller() {
        val bacs = mapOf(1002 to 7, 1010 to 5420) +
            listOf(22, 1350, 450, 0, 227, 23, 1361, 470, 1, 227, 0xFFFB, 1348, 0xFFFF, 0, 227)
                .mapIndexed { i, v -> 1060 + i to v }.toMap()
        val s = Responder(ups + bacs).use { Cs141.read("127.0.0.1", it.port) }
        assertEquals(listOf(230, 231, 229), s.inputVoltage)
        assertEquals(45, s.load)
        assertEquals(100, s.batteryCapacity)
        assertEquals(-2, s.upsTemperature)
        assertEquals(listOf("On battery", "Diagnose test failed"), s.alarms)
        assertEquals(listOf(21.5, null, null), s.batteryTempC)
        val b = s.bacs!!
        assertEquals(7, b.flags)
        assertEquals(listOf(5420.0) + List(9) { null }, b.strings)
        assertEquals(listOf(1, 2, 3), b.modules.map { it.index })
        assertEquals(13.61, b.modules[1].voltageV!!, 1e-9)
        assertEquals(4.7, b.modules[1].impedanceMohm!!, 1e-9)
        assertEquals(1, b.modules[1].alarm)
        assertEquals(-5.0, b.modules[2].temperatureC!!, 0.0)
        assertNull(b.modules[2].impedanceMohm)
    }

    @Test
    fun aRefusedBacsReadKeepsTheUpsBlockAndIsExplainedAsAModbusError() {
        Responder(ups + mapOf(1002 to 7), failFrom = 1060).use { r ->
            val s = Cs141.read("127.0.0.1", r.port)
            assertEquals(100, s.batteryCapacity)
            assertNull(s.bacs)
            val e = runCatching { ModbusTcp("127.0.0.1", r.port, 1).use { it.connect(); it.readRegisters(1060, 5) } }
                .exceptionOrNull()!!
            val m = Cs141.explain("127.0.0.1", e, CardCheck.Facts(wifi = null)).message
            assertTrue(m, m.contains("illegal data address (code 2, function 3, register 1060)"))
        }
    }
}
