package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReadingUnits
import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.ReadingReview
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.DesignTokens
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.PageTitle
import com.rentania.upspm.ui.ProgressRing
import com.rentania.upspm.ui.TwoFields
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeeCorner
import com.rentania.upspm.ui.ohmeePagePadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Readings tab of a UPS visit: the readings of the unit's layout, one block per group (Input,
 * Output, ...), each reading with where its value came from (typed, carried over, read by AI from
 * a photo, confirmed) and a note when its value reads in another unit than its label names; then
 * the carried table's own cells, which can be typed or confirmed as they stand.
 */
@Composable
fun ParametersTab(vm: AppViewModel, v: Visit) {
    // The visit this one was carried over from, for the "last visit" values and the review states.
    val previous by produceState<Visit?>(null, v.carriedOverFromVisitId) {
        value = v.carriedOverFromVisitId.takeIf { it.isNotBlank() }
            ?.let { id -> withContext(Dispatchers.IO) { vm.visitById(id) } }
    }
    val rows = ReadingReview.rows(v, previous)
    val odd = ReadingUnits.mismatches(v).associateBy { it.id }
    val cells = remember(v.parameterTablesXml, v.legacyParameterTableXml, v.unit.parameterLayout) {
        LegacyTables.editableCells(LegacyTables.carriedTables(v), v.unit.parameterLayout)
    }
    // A typed value replaces whatever source the reading had.
    val type: (String, String) -> Unit = { id, value ->
        vm.update {
            it.copy(
                parameters = it.parameters + (id to value),
                parameterSources = it.parameterSources + (id to "typed@${Stamps.utcNow(vm.clock)}"),
            )
        }
    }
    val c = ohmeeColors()
    val progress = ReadingReview.progress(rows).associateBy { it.group }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = ohmeePagePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") { PageTitle(ParameterLayouts.title(v.unit.parameterLayout)) }
        items(rows.groupBy { it.group }.toList(), key = { "group-${it.first}" }) { (group, rs) ->
            val level = when {
                rs.any { it.state == ReadingReview.State.MISSING } -> Level.URGENT
                rs.any { it.state == ReadingReview.State.NEEDS_REVIEW } -> Level.WARNING
                else -> Level.DONE
            }
            val p = progress.getValue(group)
            ReadingsBlock(group, readingsLook(level, p.total - p.reviewed, c), p.reviewed, p.total) {
                TwoFields {
                    rs.forEach { r ->
                        Field(
                            label = r.label,
                            value = v.parameters[r.id].orEmpty(),
                            onChange = { type(r.id, it) },
                            hint = r.hint,
                            supporting = listOfNotNull(
                                odd[r.id]?.note,
                                sourceWords(r.source),
                                r.previous.takeIf { it.isNotBlank() && r.state == ReadingReview.State.CHANGED }?.let { "last visit $it" },
                            ).joinToString(" · "),
                        )
                    }
                }
            }
        }
        if (cells.isNotEmpty()) item(key = "table-cells") {
            val open = cells.count { cellOpen(v, it.key) }
            val done = cells.size - open
            ReadingsBlock("Table cells", tableLook(open, c), done, cells.size) {
                TwoFields {
                    cells.forEach { cell ->
                        Field(
                            label = cell.rowLabel,
                            value = v.parameters[cell.key] ?: cell.value,
                            onChange = { type(cell.key, it) },
                            supporting = sourceWords(sourceOf(v.parameterSources[cell.key].orEmpty())).orEmpty(),
                        )
                    }
                }
                if (open > 0) OhmeeButton("Confirm table values", ConfirmTableCellsReference(vm), kind = ButtonKind.Secondary, full = true)
            }
        }
    }
}

/** A table cell still open: no value of today's (none, or one carried over). */
internal fun cellOpen(v: Visit, key: String): Boolean =
    v.parameterSources[key].orEmpty().let { it.isEmpty() || it == "carried" }

/** The source of a reading as [ReadingReview] reads its stored mark. */
private fun sourceOf(src: String): ReadingReview.Source = when {
    src.startsWith("photo:") -> ReadingReview.Source.PHOTO
    src.startsWith("typed") -> ReadingReview.Source.TYPED
    src.startsWith("confirmed") -> ReadingReview.Source.CONFIRMED
    src == "carried" -> ReadingReview.Source.CARRIED
    else -> ReadingReview.Source.NONE
}

/** Where a value came from, in words; null when it has no source. */
private fun sourceWords(source: ReadingReview.Source): String? = when (source) {
    ReadingReview.Source.TYPED -> "Typed"
    ReadingReview.Source.CARRIED -> "Carried from last visit"
    ReadingReview.Source.PHOTO -> "AI, read from a photo"
    ReadingReview.Source.CONFIRMED -> "Confirmed"
    ReadingReview.Source.NONE -> null
}

/** The look of a readings group at [level], [left] of its readings still to read or check. */
private fun readingsLook(level: Level, left: Int, c: DesignTokens): BlockLook = when (level) {
    Level.URGENT -> BlockLook(c.urgentHead, c.red, "To read", "$left left", "Blank readings: read them off the panel.")
    Level.WARNING -> BlockLook(c.warnHead, c.amber, "To check", "$left left", "Carried over from the last visit: check them on the panel.")
    Level.DONE -> BlockLook(c.doneHead, c.green, "Done", "all read", "")
}

/** The look of the carried table's cells, [left] of them not yet typed or confirmed. */
private fun tableLook(left: Int, c: DesignTokens): BlockLook =
    if (left == 0) BlockLook(c.doneHead, c.green, "Done", "all confirmed", "")
    else BlockLook(c.warnHead, c.amber, "To confirm", "$left left",
        "Cells of the carried table that no reading above fills. Type today's value, or confirm they still read as shown.")

/** A readings block: its head in the look's colours with the group's ring, then its [content]. */
@Composable
private fun ReadingsBlock(title: String, look: BlockLook, done: Int, total: Int, content: @Composable () -> Unit) {
    val c = ohmeeColors()
    Column(Modifier.fillMaxWidth().clip(ohmeeCorner).background(c.blockBody)) {
        Row(
            Modifier.fillMaxWidth().background(look.head).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = c.text, style = MaterialTheme.typography.titleSmall)
                Text("${look.word} · ${look.sub}", color = look.tint, style = MaterialTheme.typography.labelMedium)
            }
            ProgressRing(done, total, look.tint)
        }
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (look.more.isNotEmpty()) Text(look.more, color = c.textMuted, style = MaterialTheme.typography.bodySmall)
            content()
        }
    }
}
