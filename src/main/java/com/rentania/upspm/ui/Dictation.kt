package com.rentania.upspm.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

/** A spoken-notes control: [start] begins dictation, [note] is the message shown with it. */
class Dictation(
    val start: () -> Unit,
    val note: String,
)

/**
 * Dictation through the device's speech recognition ([RecognizerIntent.ACTION_RECOGNIZE_SPEECH]):
 * the best match of what was said goes to [onText].
 */
@Composable
fun rememberDictation(onText: (String) -> Unit): Dictation {
    var note by remember { mutableStateOf("") }
    val heard by rememberUpdatedState(onText)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val said = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (r.resultCode == Activity.RESULT_OK && !said.isNullOrBlank()) heard(said)
    }
    return Dictation(
        start = {
            note = ""
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            try {
                launcher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                note = "This tablet has no speech recognition."
            }
        },
        note = note,
    )
}

/** The mic button of a notes box: what is said is added to the end of [value]. */
@Composable
fun DictateButton(value: String, onChange: (String) -> Unit) {
    val d = rememberDictation { said -> onChange(listOf(value.trimEnd(), said).filter { it.isNotBlank() }.joinToString(" ")) }
    Column {
        TextButton(onClick = d.start, content = DictateButtonContent)
        if (d.note.isNotBlank()) Text(d.note, style = MaterialTheme.typography.bodySmall)
    }
}
