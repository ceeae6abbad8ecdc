package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.NotesFigures
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.NotesTopics
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.TechStated
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.NotesRun
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.DictateButton
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.PageTitle
import com.rentania.upspm.ui.QuickPicks
import com.rentania.upspm.ui.SectionTitle
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeePagePadding

/** The service notes fields as the report heads them, keyed as in [NotesOwner.FIELDS]. */
private val SERVICE_FIELDS = listOf(
    "inspection" to "Inspection",
    "measurements" to "Measurements and adjustments",
    "batteries" to "Batteries",
    "checklist" to "Checklist",
    "outlook" to "Battery outlook",
    "events" to "Event log",
    "recommendations" to "Recommendations",
    "actionRequired" to "Action Required",
)

/**
 * Notes tab: the room's sound level, then the service notes drafted from the visit's data, or on
 * a repair job the repair notes, each put in better words by AI on request. Every notes box takes dictation.
 */
@Composable
fun NotesTab(vm: AppViewModel, v: Visit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ohmeePagePadding()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PageTitle("Notes")
        DecibelLevelField(v.decibelLevel, { s -> vm.update { it.copy(decibelLevel = s) } }, vm.settings)
        if (JobType.of(v).repair) RepairNotesBoxes(vm, v) else ServiceNotesBoxes(vm, v)
    }
}

/** A notes box with its dictation button. */
@Composable
private fun NotesBox(label: String, value: String, onChange: (String) -> Unit) {
    Field(label, value, onChange, singleLine = false)
    DictateButton(value, onChange)
}

/** [v] with [text] typed into notes field [key]; the app's record of what it wrote stays, so the field reads as typed. */
private fun typedInto(v: Visit, key: String, text: String): Visit =
    NotesOwner.written(v, key, text).copy(notesWritten = v.notesWritten, notesTyped = v.notesTyped)

@Composable
private fun ServiceNotesBoxes(vm: AppViewModel, v: Visit) {
    var drafting by remember { mutableStateOf(false) }
    SectionTitle("Service notes")
    NotesFigures.mismatch(v)?.let { NotPrintedNote(it) }
    TechStated.confirmAction(v)?.let { NotPrintedNote(it) }
    if (NotesTopics.printable(v) != v.serviceNotes) {
        val topics = NotesTopics.topics(SERVICE_FIELDS.joinToString("\n") { NotesOwner.text(v, it.first) })
        NotPrintedNote("What the notes say about ${topics.joinToString(", ")} is left out of the printed notes; the checklist reports it.")
    }
    // The draft fills only the fields the technician did not type.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OhmeeButton(if (v.notesWritten.isEmpty()) "Draft notes" else "Redraft notes", {
            drafting = true
            vm.writeNotes(v.id) { drafting = false }
        }, enabled = !drafting)
        OhmeeButton("Polish with AI", { vm.polishNotes(v.id) }, kind = ButtonKind.Secondary)
    }
    // The polished wording waits on the visit, offered for the fields it words differently.
    v.suggestions.lastOrNull { it.kind == "notes" && it.source == "ai" }?.let { s ->
        val offered = SERVICE_FIELDS.filter { (k, _) -> s.values[k].orEmpty().let { it.isNotBlank() && it != NotesOwner.text(v, k) } }
        if (offered.isEmpty()) return@let
        SectionTitle("Polished by AI")
        offered.forEach { (k, label) -> Text("$label: ${s.values[k]}", color = ohmeeColors().text) }
        OhmeeButton("Use the polished notes", { vm.update { x ->
            offered.fold(x) { y, (k, _) -> NotesOwner.written(y, k, s.values.getValue(k)) }.copy(suggestions = NotesRun.cleared(x.suggestions))
        } })
    }
    SERVICE_FIELDS.forEach { (key, label) ->
        NotesBox(label, NotesOwner.text(v, key)) { t -> vm.update { typedInto(it, key, t) } }
    }
}

@Composable
private fun RepairNotesBoxes(vm: AppViewModel, v: Visit) {
    val undo by vm.repairUndo.collectAsState()
    fun set(key: String, text: String) = vm.update { it.copy(serviceNotes = RepairNotes.with(it.serviceNotes, key, text)) }
    SectionTitle("Repair notes")
    RepairNotes.SECTIONS.forEach { (key, heading) ->
        NotesBox(heading, RepairNotes.text(v.serviceNotes, key)) { set(key, it) }
        if (key == "departure") {
            QuickPicks(RepairNotes.DEPARTURE.map { it.first }) { pick ->
                set(key, RepairNotes.DEPARTURE.first { it.first == pick }.second)
            }
        }
    }
    RepairNotes.missing(v).takeIf { it.isNotEmpty() }?.let { NotPrintedNote("Still to write: ${it.joinToString(", ")}.") }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OhmeeButton("Tidy with AI", vm::tidyRepairNotes, enabled = RepairNotes.any(v))
        if (undo?.first == v.id) OhmeeButton("Undo tidy", vm::undoRepairTidy, kind = ButtonKind.Quiet)
    }
}
