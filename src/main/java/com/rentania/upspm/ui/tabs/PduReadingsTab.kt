package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.PduReads
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.PageTitle
import com.rentania.upspm.ui.TcCard
import com.rentania.upspm.ui.TwoFields
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeePagePadding

/**
 * PDU readings tab of a PDU/RPP visit, in place of Readings: per PDU section, every reading of
 * the table it follows ([PduTable]), with the carried ones marked. A typed reading counts as
 * entered this visit; a bare number takes the reading's unit once the field is left.
 */
@Composable
fun PduReadingsTab(vm: AppViewModel, v: Visit) {
    val sections = Pdu.sectionsOf(v)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = ohmeePagePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") { PageTitle("PDU readings") }
        itemsIndexed(sections, key = { _, s -> s.id }) { i, s ->
            val c = ohmeeColors()
            val table = PduTable.of(s, v.unit)
            TcCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(s.title(i), color = c.text, style = MaterialTheme.typography.titleMedium)
                    Text(listOf(table.label, pduFigures(s)).filter { it.isNotEmpty() }.joinToString(" · "),
                        color = c.textMuted, style = MaterialTheme.typography.bodySmall)
                    if (s.onlyCarried) Text("Every reading here is carried from the last visit: read them again.",
                        color = c.amber, style = MaterialTheme.typography.bodySmall)
                    TwoFields {
                        table.fields.forEach { (id, label) -> PduReadingField(vm, s, id, label) }
                    }
                }
            }
        }
    }
}

/** One reading of a section: typing enters it; leaving the field adds the unit to a bare number. */
@Composable
private fun PduReadingField(vm: AppViewModel, s: PduSection, id: String, label: String) {
    val value = s.readings[id].orEmpty()
    var focused by remember { mutableStateOf(false) }
    fun enter(text: String) = editPdu(vm, s.id) { it.copy(readings = it.readings + (id to text), sources = it.sources - id) }
    Field(
        label = label,
        value = value,
        onChange = { enter(it) },
        modifier = Modifier.onFocusChanged { f ->
            // A carried reading left untouched stays carried.
            if (focused && !f.isFocused && s.sources[id] != Pdu.CARRIED && PduReads.withUnit(id, value) != value)
                enter(PduReads.withUnit(id, value))
            focused = f.isFocused
        },
        hint = PduReads.unitOf(id),
        supporting = if (s.sources[id] == Pdu.CARRIED) "Carried from last visit" else "",
    )
}
