package com.rentania.upspm.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.generex.BacsCell
import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.GenerexReviewScreenLabels as L

/** A cell being corrected by hand: its string, battery row (null for the string's own values) and field. */
private data class EditCell(val string: String, val no: Int?, val field: String, val value: String)

/**
 * The look-over of the Generex screenshots read for visit [v]: how the reading goes, then the
 * values per string, each cell correctable, the flags to settle, the table pictures, and accepting
 * the values into the visit's strings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GenerexReviewScreen(vm: AppViewModel, v: Visit) {
    val shots = vm.generexShots
    val state by shots.state.collectAsState()
    val stopped by shots.stopped.collectAsState()
    var replacing by remember { mutableStateOf(false) }
    var discarding by remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) shots.add(uris, emptyList())
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = L.title,
                navigationIcon = { IconButton(onClick = shots::closeReview, content = L.backIcon) },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(ohmeePagePadding()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (val s = state) {
                GenerexShotsState.Idle -> {
                    Text(if (stopped) "Reading stopped." else "No screenshots are being read.")
                    TextButton(shots::closeReview, content = L.close)
                }
                is GenerexShotsState.Reading -> {
                    Text("Reading screenshot ${s.index + 1} of ${s.total}" + if (s.seconds > 0) ", ${s.seconds} s" else "")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    TextButton(shots::cancel, content = L.cancelReading)
                }
                is GenerexShotsState.Failed -> {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(shots::retry, content = L.tryAgain)
                        TextButton({ discarding = true }, content = L.discard)
                    }
                }
                is GenerexShotsState.Waiting -> {
                    Text(s.reason)
                    Button(shots::retry, content = L.tryNow)
                }
                is GenerexShotsState.Ready -> {
                    Review(shots, s.review)
                    Button(
                        { if (v.stringTests.isNotEmpty()) replacing = true else shots.accept() },
                        Modifier.fillMaxWidth(),
                        content = L.accept,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton({ pick.launch("image/*") }, content = L.addScreenshot)
                        TextButton(shots::closeReview, content = L.later)
                        TextButton({ discarding = true }, content = L.discard)
                    }
                }
            }
        }
    }
    if (replacing) {
        AlertDialog(
            onDismissRequest = { replacing = false },
            title = L.replaceTitle,
            text = { Text("The ${v.stringTests.size} string test(s) on the visit give way to the Generex values.") },
            confirmButton = { TextButton({ replacing = false; shots.accept() }, content = L.replaceThem) },
            dismissButton = { TextButton({ replacing = false }, content = L.cancelReplace) },
        )
    }
    if (discarding) {
        AlertDialog(
            onDismissRequest = { discarding = false },
            title = { Text("Discard the screenshots and their reading?") },
            confirmButton = { TextButton({ discarding = false; shots.discard() }, content = L.confirmDiscard) },
            dismissButton = { TextButton({ discarding = false }, content = L.keep) },
        )
    }
}

/** The reading's flags, its values string by string, and the table pictures made from the screenshots. */
@Composable
private fun Review(shots: GenerexShots, review: GenerexScreens.Review) {
    val c = ohmeeColors()
    val pictures by shots.pictures.collectAsState()
    var editing by remember { mutableStateOf<EditCell?>(null) }
    LaunchedEffect(review) { shots.loadPictures() }
    val open = review.page.flags.filter { it.review }
    Text(if (open.isEmpty()) "The checks passed." else "${open.size} thing(s) to look over.", color = if (open.isEmpty()) c.green else c.amber)
    open.forEach { f ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            val what = listOfNotNull(f.string.takeIf(String::isNotBlank), f.no?.let { "battery $it" }).joinToString(" ")
            Text(if (what.isBlank()) f.reason else "$what: ${f.reason}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton({ shots.dismiss(listOf(f)) }, content = L.flagLooksRight)
        }
    }
    review.page.strings.forEach { s ->
        SectionTitle(s.label)
        Row(Modifier.fillMaxWidth()) {
            listOf("No.", "V", "Temp °${s.tempUnit}", "Ri mΩ", "Chg %").forEach { Text(it, Modifier.weight(1f), color = c.textMuted) }
        }
        val edit = { no: Int?, field: String, cell: BacsCell? -> editing = EditCell(s.label, no, field, cell?.value.orEmpty()) }
        s.rows.forEach { r -> Cells("${r.no}", listOf("volts" to r.volts, "temp" to r.temp, "ri" to r.ri, "charge" to r.charge)) { f, x -> edit(r.no, f, x) } }
        Cells("Σ V, target", listOf("sum" to s.sumVoltage, "target" to s.targetVoltage)) { f, x -> edit(null, f, x) }
    }
    pictures?.let { p ->
        p.tables.forEach { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
        p.problems.forEach { Text(it, color = c.amber, style = MaterialTheme.typography.bodySmall) }
    }
    editing?.let { e ->
        var value by remember(e) { mutableStateOf(e.value) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(listOfNotNull(e.string, e.no?.let { "battery $it" }, e.field).joinToString(", ")) },
            text = { OutlinedTextField(value, { value = it }, label = { Text("Value") }, singleLine = true) },
            confirmButton = { TextButton({ shots.edit(e.string, e.no, e.field, value); editing = null }, content = L.editLooksRight) },
            dismissButton = { TextButton({ editing = null }, content = L.cancelEdit) },
        )
    }
}

/** One row of cells after its [head]; a tap on a cell corrects it. Values typed by hand show in cyan. */
@Composable
private fun Cells(head: String, cells: List<Pair<String, BacsCell?>>, onEdit: (String, BacsCell?) -> Unit) {
    val c = ohmeeColors()
    Row(Modifier.fillMaxWidth()) {
        Text(head, Modifier.weight(1f), color = c.textMuted)
        cells.forEach { (field, cell) ->
            Text(cell?.value ?: "-", Modifier.weight(1f).clickable { onEdit(field, cell) }, color = if (cell?.typed == true) c.cyan else c.text)
        }
    }
}
