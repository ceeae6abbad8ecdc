/*
 * Reads a UPS card over Modbus TCP from a local card set up with register values. The tests check
 * how Cs141.read decodes the UPS block and the BACS battery modules, and how a refused read is
 * explained. Each card is closed by use when its test ends.
 */
package com.rentania.upspm.core.generex

import generexcard.GenerexCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Cs141ReadTest {

    /** The card stand-in on free ports of 127.0.0.1, with [regs] set and reads refused from [failFrom] on. */
    private fun card(regs: Map<Int, Int>, failFrom: Int = Int.MAX_VALUE) =
        GenerexCard(0, 0).also { it.registers.putAll(regs); it.failFrom = failFrom }

    /**
     * Read as a signed 16-bit value, 0xFFFE gives the temperature of -2. Alarm registers 116 and
     * 133, set to 1, give the two alarms, and 154 at 215 reads back as 21.5.
     */
    private val ups = mapOf(100 to 230, 101 to 231, 102 to 229, 103 to 50, 108 to 45, 109 to 100, 110 to 0xFFFE) +
        (115..138).associateWith { 0 } + mapOf(116 to 1, 133 to 1, 154 to 215)

    @Test
    fun readsTheUpsBlockAndTheBacsModulesUpToTheFiller() {
        // Modules start at 1060 with five registers each: temperature, voltage and impedance in
        // hundredths, alarm, and a fifth. 0xFFFB gives -5.0 and 0xFFFF gives no impedance. No
        // register is set past the third module.
        val bacs = mapOf(1002 to 7, 1010 to 5420) +
            listOf(22, 1350, 450, 0, 227, 23, 1361, 470, 1, 227, 0xFFFB, 1348, 0xFFFF, 0, 227)
                .mapIndexed { i, v -> 1060 + i to v }.toMap()
        val s = card(ups + bacs).use { Cs141.read("127.0.0.1", it.modbusPort) }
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
        // Reads from register 1060 on are refused, so the BACS block fails while the UPS block
        // below it still reads.
        card(ups + mapOf(1002 to 7), failFrom = 1060).use { r ->
            val s = Cs141.read("127.0.0.1", r.modbusPort)
            assertEquals(100, s.batteryCapacity)
            assertNull(s.bacs)
            // A direct read of the refused register yields the raw exception, which explain turns
            // into text.
            val e = runCatching { ModbusTcp("127.0.0.1", r.modbusPort, 1).use { it.connect(); it.readRegisters(1060, 5) } }
                .exceptionOrNull()!!
            val m = Cs141.explain("127.0.0.1", e, CardCheck.Facts(wifi = null)).message
            assertTrue(m, m.contains("illegal data address (code 2, function 3, register 1060)"))
        }
    }
}
