package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.ChipStyle
import com.rentania.upspm.ui.ChoiceChip
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.OhmeeIcons
import com.rentania.upspm.ui.PageTitle
import com.rentania.upspm.ui.TcCard
import com.rentania.upspm.ui.TwoFields
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeePagePadding

/**
 * PDUs tab of a PDU/RPP visit, in place of Batteries: one card per PDU section with its name,
 * serial, location, the table its readings follow, the attention flag and notes; PDUs can be
 * added and removed. The sections are those the report prints ([Pdu.sectionsOf]).
 */
@Composable
fun PdusTab(vm: AppViewModel, v: Visit) {
    val sections = Pdu.sectionsOf(v)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = ohmeePagePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") { PageTitle(if (sections.size == 1) "1 PDU" else "${sections.size} PDUs") }
        itemsIndexed(sections, key = { _, s -> s.id }) { i, s ->
            PduCard(vm, v, s, i, removable = sections.size > 1)
        }
        item(key = "add") {
            OhmeeButton("Add PDU", onClick = {
                vm.update { visit ->
                    val have = Pdu.sectionsOf(visit)
                    visit.copy(pdus = have + PduSection(Pdu.nextId(have), "PDU ${have.size + 1}"))
                }
            }, kind = ButtonKind.Secondary, icon = OhmeeIcons.Zap, full = true)
        }
    }
}

/** Edits one PDU section of the open visit, keeping the sections the visit shows. */
internal fun editPdu(vm: AppViewModel, id: String, f: (PduSection) -> PduSection) = vm.update { visit ->
    visit.copy(pdus = Pdu.sectionsOf(visit).map { if (it.id == id) f(it) else it })
}

/** The load and balance figures of a section, as the report heads its table; "" when none. */
internal fun pduFigures(s: PduSection): String = listOfNotNull(
    Pdu.loadPercent(s)?.let { "Load ${Pdu.fmt(it)}%" },
    Pdu.imbalancePercent(s)?.let { "Imbalance ${Pdu.fmt(it)}%" },
).joinToString(" · ")

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PduCard(vm: AppViewModel, v: Visit, s: PduSection, index: Int, removable: Boolean) {
    val c = ohmeeColors()
    val table = PduTable.of(s, v.unit)
    TcCard(Modifier.fillMaxWidth(), accent = if (s.needsAttention) c.amber else null) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s.title(index), color = c.text, style = MaterialTheme.typography.titleMedium)
            pduFigures(s).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = c.textMuted, style = MaterialTheme.typography.bodySmall)
            }
            TwoFields {
                Field("Name", s.name, { t -> editPdu(vm, s.id) { it.copy(name = t) } })
                Field("Serial", s.serial, { t -> editPdu(vm, s.id) { it.copy(serial = t) } })
                Field("Location", s.location, { t -> editPdu(vm, s.id) { it.copy(location = t) } })
            }
            Text("Readings table", color = c.textMuted, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PduTable.entries.forEach { t ->
                    ChoiceChip(t.label, selected = t == table, onClick = { editPdu(vm, s.id) { it.copy(layout = t.id) } },
                        style = ChipStyle.CyanTint)
                }
            }
            Text(table.hint, color = c.textMuted, style = MaterialTheme.typography.bodySmall)
            ChoiceChip("Needs attention", selected = s.needsAttention, onClick = {
                editPdu(vm, s.id) {
                    it.copy(flags = if (it.needsAttention) it.flags - Pdu.FLAG_ATTENTION else it.flags + (Pdu.FLAG_ATTENTION to "Y"))
                }
            })
            Field("Notes", s.notes, { t -> editPdu(vm, s.id) { it.copy(notes = t) } }, singleLine = false)
            if (removable) OhmeeButton("Remove ${s.title(index)}", onClick = {
                vm.update { visit -> visit.copy(pdus = Pdu.sectionsOf(visit).filterNot { it.id == s.id }) }
            }, kind = ButtonKind.Quiet)
        }
    }
}
