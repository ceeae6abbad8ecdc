/*
 * Lists the inventory table's columns in order, each with a heading, an optional field id and a
 * width, and derives the id-to-heading pairs and the id set from the columns that carry an id.
 */
package com.rentania.upspm.core.visit

object InventoryLayout {
    data class Column(val head: String, val id: String?, val width: Int)

    val columns = listOf(
        Column("PDU #", null, 720),
        Column("Model", "inv_model", 900),
        Column("Serial No.", null, 900),
        Column("Location", null, 1440),
        Column("Rated Input Volts", "inv_in_v", 720),
        Column("Rated Input Amps", "inv_in_a", 720),
        Column("Rated Output Volts", "inv_out_v", 780),
        Column("Rated Output Amps", "inv_out_a", 720),
        Column("Manufacture Date", "inv_mfg", 1080),
        Column("Notes", null, 2460)
    )

    const val TITLE = "PDU Preventative Maintenance Information"
    /**
     * Columns with a null id are skipped, so this holds six pairs in column order, starting with
     * inv_model to Model.
     */
    val fields: List<Pair<String, String>> = columns.mapNotNull { c -> c.id?.let { it to c.head } }
    val ids: Set<String> = fields.map { it.first }.toSet()
    val textIds = setOf("inv_model", "inv_mfg", "inv_out_v")
}
