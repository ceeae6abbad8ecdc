/*
 * Offers the pictures waiting in the view model's shared queue to one of the visits in progress,
 * as a dialog. SharedPicker draws nothing while sharedWaiting is empty. Otherwise it reads the
 * in-progress list from home and turns each visit into a button, labelled by sharedVisitLabel,
 * that calls attachSharedTo with the visit's id. Dismissing the dialog, or pressing Cancel or
 * Close, calls dropShared instead.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentania.upspm.data.VisitSummary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Holds shared-in pictures until the technician says which in-progress
// visit they belong to (or drops them, if no visit is in progress).

fun sharedVisitLabel(v: VisitSummary): String {
    // Blank parts fall back or drop out. For example, customer "Northside", a blank nickname, a
    // blank make and model "T40" give "Northside, T40", plus the day in brackets when startedAt
    // parses.
    val who = v.site.customerName.ifBlank { "Unnamed site" }
    val unit = v.unit.nickname.ifBlank { listOf(v.unit.make, v.unit.model).filter { it.isNotBlank() }.joinToString(" ") }
    // Only the first ten characters are parsed, as an ISO yyyy-MM-dd date. If they don't parse,
    // the exception is caught, day is null and the bracketed day is left off. Locale.US keeps the
    // month abbreviation in English.
    val day = runCatching {
        LocalDate.parse(v.startedAt.take(10)).format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
    }.getOrNull()
    return who + (if (unit.isNotBlank()) ", $unit" else "") + (if (day != null) " ($day)" else "")
}

@Composable
fun SharedPicker(vm: AppViewModel) {
    val waiting by vm.sharedWaiting.collectAsState()
    // Returning before the dialog means nothing shows until the queue holds at least one picture.
    if (waiting.isEmpty()) return
    val home by vm.home.collectAsState()
    val open = home.lists[1].orEmpty() // visits in progress

    // Back or a tap outside also calls dropShared, so the waiting pictures are discarded just as
    // with Cancel. confirmButton stays empty because picking a visit button is the confirming
    // step.
    AlertDialog(
        onDismissRequest = { vm.dropShared() },
        title = {
            Text(
                if (waiting.size == 1) "Add the shared picture to a visit"
                else "Add the ${waiting.size} shared pictures to a visit"
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                if (open.isEmpty()) {
                    // No visit to file them against yet.
                    Text(
                        "No visit is in progress. Open or start the visit, then share the pictures again.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "Pick the visit in progress they belong to. FLIR thermal images are sorted as infrared; the AI sorts the rest.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Each visit button shows only its label and passes that visit's id.
                    open.forEach { v ->
                        TextButton(onClick = { vm.attachSharedTo(v.id) }) { Text(sharedVisitLabel(v)) }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { vm.dropShared() }) { Text(if (open.isEmpty()) "Close" else "Cancel") }
        },
    )
}
