/*
 * Checks DisplayReader's parsing of a model reply against each layout's ids, and its single-phase
 * remapping.
 */
package com.rentania.upspm.core.ai

import org.junit.Assert.assertEquals
import org.junit.Test

class DisplayReaderTest {
    /**
     * Builds a reply whose readings all have the value 12, one per id.
     */
    private fun reply(vararg ids: String) =
        """{"readings":[${ids.joinToString(",") { """{"id":"$it","value":"12"}""" }}],"notes":""}"""

    @Test
    fun readingsKeepOnlyTheLayoutsFieldsAndMenuItemsOfMenuCodedLayouts() {
        val raw = reply("Out_kW_A", "m512", "input_volts", "bogus")
        // Ids come back lower-cased, and ids the layout lacks are dropped, so the mixed-case id
        // alone survives here.
        assertEquals(listOf("out_kw_a"), DisplayReader.parse(raw, "generic").readings.map { it.id })
        assertEquals(listOf("input_volts"), DisplayReader.parse(raw, "toshiba-g9000").readings.map { it.id })
        // A menu-coded layout keeps menu items such as m512.
        assertEquals(listOf("m512"), DisplayReader.parse(raw, "toshiba-4400").readings.map { it.id })
    }

    @Test
    fun aSinglePhaseTotalMovesToTheFirstPhaseWhenTheLayoutHasIt() {
        val generic = DisplayReader.parse(reply("out_kw_c", "out_hz"), "generic")
        // The phase C total moves to phase A, while an id with no phase is left alone.
        assertEquals(listOf("out_kw_a", "out_hz"), DisplayReader.singlePhaseOnA(generic, "generic").readings.map { it.id })
        val sts = DisplayReader.parse(reply("load_pct_c"), "liebert-sts")
        assertEquals(listOf("load_pct_a"), DisplayReader.singlePhaseOnA(sts, "liebert-sts").readings.map { it.id })
    }
}
