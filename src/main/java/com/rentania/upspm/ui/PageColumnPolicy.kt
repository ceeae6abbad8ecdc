package com.rentania.upspm.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measures each page at the column's page width and its own height, and places it at the
 * column's gutter and computed top.
 */
internal class PageColumnPolicy(private val column: PageColumn) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Page i uses heights[i] here and tops[i] below; both lists need an entry for every page
        // or the indexing throws.
        val placeables = measurables.mapIndexed { i, m ->
            m.measure(Constraints.fixed(column.pageW, column.heights[i]))
        }
        // Takes the full maximum size, so the incoming constraints must be bounded.
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEachIndexed { i, p -> p.place(column.gutter, column.tops[i]) }
        }
    }
}
