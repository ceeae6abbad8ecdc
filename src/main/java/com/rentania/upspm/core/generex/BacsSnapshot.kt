package com.rentania.upspm.core.generex

/** The BACS data page as read over Modbus. */
data class BacsSnapshot(
    /** The BACS flags word (register 1002). */
    val flags: Int,
    /** One reading per string, ten strings; null where a string has none. */
    val strings: List<Double?>,
    /** The batteries, in module order, without the trailing filler. */
    val modules: List<BacsModule>,
)
