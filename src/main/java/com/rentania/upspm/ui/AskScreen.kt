package com.rentania.upspm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.ai.VisitAssistant

/**
 * Ask about the open visit: the conversation kept with the visit, the preset questions, and a box
 * for the technician's own. [scope] names the site and unit asked about.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AskScreen(vm: AppViewModel, scope: String, onClose: () -> Unit) {
    val c = ohmeeColors()
    val turns by vm._askTurns.collectAsState()
    var question by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    val list = rememberLazyListState()
    // The newest turn is brought into view as it lands.
    LaunchedEffect(turns.size) { if (turns.isNotEmpty()) list.animateScrollToItem(turns.size - 1) }
    fun send(text: String) {
        if (text.isBlank() || asking) return
        asking = true
        question = ""
        vm.ask(text.trim()) { asking = false }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Ask about this visit", style = MaterialTheme.typography.titleMedium)
                        if (scope.isNotBlank()) Text(scope, color = c.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = { IconButton(onClick = onClose) { Icon(OhmeeIcons.ArrowLeft, "Back to the visit") } },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(ohmeePagePadding()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(turns) { TurnBubble(it) }
            }
            if (asking) Text("Thinking...", color = c.textMuted, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                VisitAssistant.PRESETS.forEach { p -> ChoiceChip(p.label, false, { send(p.prompt) }) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OhmeeField(question, { question = it }, Modifier.weight(1f), placeholder = { Text("Ask a question") })
                OhmeeButton("Ask", { send(question) }, enabled = !asking && question.isNotBlank(), icon = OhmeeIcons.MessageSquare)
            }
        }
    }
}

/** One turn: the technician's on the right, the assistant's on the left with any figures not on the record. */
@Composable
private fun TurnBubble(turn: VisitAssistant.Turn) {
    val c = ohmeeColors()
    val mine = turn.role == "user"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier.fillMaxWidth(0.85f).background(if (mine) c.cyanPill else c.panel, ohmeeCorner).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(turn.text, color = c.text, style = MaterialTheme.typography.bodyMedium)
            if (turn.unverified.isNotEmpty()) {
                Text("Not found on the visit: ${turn.unverified.joinToString(", ")}", color = c.amber, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
