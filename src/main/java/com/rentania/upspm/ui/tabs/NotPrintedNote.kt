/*
 * Shows a short message in small, muted text inside a full-width card given the amber colour.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentania.upspm.TcColors
import com.rentania.upspm.ui.TcCard

@Composable
internal fun NotPrintedNote(text: String) =
  TcCard(Modifier.fillMaxWidth().padding(bottom = 4.dp), TcColors.amber) {
    // The bottom padding leaves a gap below the card, and the inner padding keeps the text clear
    // of the card's edges.
    Text(text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall)
  }
