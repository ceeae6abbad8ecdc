/*
 * Shows a modal bottom sheet with a numeric keypad for entering one positive measurement,
 * pre-filled from a starting value. Key presses edit a single text state, and two readers turn
 * that text into a number: value() for Next and Done, and kept() for the header button, dismissal
 * and the optional More button. Text and the fresh flag are reset whenever the field label or
 * title changes, so a caller can step through fields by recomposing with new labels.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.abs

/**
 * Bottom-sheet numeric keypad. The field starts with [initial] (only if positive, formatted to
 * [decimals] places without trailing zeros) and the first key press replaces it. Digits are capped
 * at 8 characters and only one decimal point is accepted. Next/Done pass the parsed value (null if
 * it doesn't parse); the header button and dismissing the sheet pass what the user typed, or null
 * if nothing was typed or it isn't positive. [note] and [onMore] add an optional hint row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumberPadSheet(
    title: String,
    fieldLabel: String,
    unit: String,
    initial: Double?,
    decimals: Int,
    hasNext: Boolean,
    onNext: (Double?) -> Unit,
    onSkip: () -> Unit,
    onDone: (Double?) -> Unit,
    onDismiss: (Double?) -> Unit,
    note: String? = null,
    onMore: ((Double?) -> Unit)? = null,
) {
    // Skipping the partial state makes the sheet open fully expanded, so the whole keypad is
    // visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var text by remember(fieldLabel, title) {
        mutableStateOf(initial?.takeIf { it > 0.0 }?.let {
            val formatted = String.format(Locale.US, "%.${decimals}f", it)
            if ('.' in formatted) formatted.trimEnd('0').trimEnd('.') else formatted
        } ?: "")
    }
    // True until the first key press; that press clears the pre-filled value.
    var fresh by remember(fieldLabel, title) { mutableStateOf(true) }

    // Empty or unparsable text gives null. The bound check drops infinities, and NaN fails it
    // because comparisons with NaN are false. Zero passes, unlike in kept().
    fun value(): Double? = text.trim().toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }

    // The typed value, or null if nothing was typed or it isn't a positive number.
    fun kept(): Double? = if (fresh) null else value()?.takeIf { it > 0.0 }

    // Example: with the pre-filled "12.5", pressing "⌫" first clears the field and then drops from
    // the empty string, leaving "". The 8-character cap is checked only after the backspace and
    // dot cases, so it limits digit keys alone: "12345678" followed by "9" stays unchanged.
    fun press(key: String) {
        if (fresh) { text = ""; fresh = false }
        text = when {
            key == "⌫" -> text.dropLast(1)
            // A second dot is ignored, and a leading dot becomes "0." so the text still reads as a
            // number.
            key == "." -> if ('.' in text) text else if (text.isEmpty()) "0." else "$text."
            text.length >= 8 -> text
            else -> text + key
        }
    }

    // Swiping the sheet away or tapping outside it reports kept(). An untouched pre-filled value
    // is therefore reported as null, not as initial.
    ModalBottomSheet(
        onDismissRequest = { onDismiss(kept()) },
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Header: title + a button that closes the sheet the same way as a dismiss.
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Reports the same kept() value as a dismiss.
                TextButton(onClick = { onDismiss(kept()) },
                    Modifier.defaultMinSize(minHeight = 48.dp), shape = TcButtonShape, content = NumberPadLabels.done)
            }
            // Optional second row: context note + "More measurements" button.
            if (note != null || onMore != null) {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text stays even when note is null, so its weight keeps the More button
                    // pushed to the end of the row.
                    Text(note.orEmpty(), Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (onMore != null) {
                        // More receives kept(), which is null while nothing has been typed.
                        OutlinedButton(onClick = { onMore(kept()) },
                            Modifier.defaultMinSize(minHeight = 48.dp), shape = TcButtonShape) {
                            Text("More measurements", maxLines = 1,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            androidx.compose.foundation.layout.Row(
                verticalAlignment = androidx.compose.ui.Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(fieldLabel, Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A dash stands in for empty text and is drawn in the dimmer colour.
                Text(text.ifEmpty { "–" }, Modifier.weight(1f),
                    style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold),
                    color = if (text.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.End)
                Text(unit, Modifier.padding(bottom = 6.dp),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Rows are laid out top to bottom like a phone keypad. Each label string is passed to
            // press() exactly as shown, so "." and "⌫" must match the checks there.
            listOf(listOf("7", "8", "9"), listOf("4", "5", "6"),
                   listOf("1", "2", "3"), listOf(".", "0", "⌫")).forEach { row ->
                androidx.compose.foundation.layout.Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { key ->
                        OutlinedButton(onClick = { press(key) },
                            Modifier.weight(1f).height(60.dp), shape = TcButtonShape) {
                            Text(key, style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }
            }
            // Advance/finish row: Skip + Next when another field follows, otherwise Done.
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // When another field follows, Skip and Next replace Done. Next gets twice Skip's
                // width.
                if (hasNext) {
                    // Skip passes no value at all.
                    OutlinedButton(onClick = onSkip,
                        modifier = Modifier.weight(1f).height(56.dp),
                        shape = TcButtonShape) {
                        Text("Skip", style = MaterialTheme.typography.titleMedium)
                    }
                    // Next uses value(), not kept(). Example: leaving the pre-filled "12.5"
                    // untouched and pressing Next gives onNext(12.5), while dismissing the sheet
                    // gives onDismiss(null).
                    GlowButton({ onNext(value()) },
                        Modifier.weight(2f).height(56.dp)) {
                        Text("Next", style = MaterialTheme.typography.titleMedium)
                    }
                } else GlowButton({ onDone(value()) }, Modifier.weight(1f).height(56.dp)) {
                    Text("Done", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
