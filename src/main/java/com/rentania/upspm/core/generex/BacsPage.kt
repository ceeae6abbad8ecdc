package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

/**
 * One parsed BACS page: the battery grids, the header block, the flagged rows
 * and the page's lines.
 */
@Serializable
data class BacsPage(

    /** The grids, in on-screen order. */
    val strings: List<BacsMergedString> = emptyList(),

    /** The header block: every labelled value the page carried. */
    val info: Map<String, BacsCell> = emptyMap(),

    /** Rows the page could not be held to: see [BacsFlag]. */
    val flags: List<BacsFlag> = emptyList(),

    /** The lines read from the page. */
    val lines: List<BacsLine> = emptyList()
) {
    /** True when no flag asks for a review. */
    val ok: Boolean get() = flags.none { it.review }

    /** How many battery rows were taken across all grids. */
    val batteryCount: Int get() = strings.sumOf { it.rows.size }

    /**
     * Only each cell's value reaches [BacsInfo.find], and the value map is rebuilt on every call.
     */
    fun info(key: BacsInfo.Key): String = BacsInfo.find(info.mapValues { it.value.value }, key)
}
