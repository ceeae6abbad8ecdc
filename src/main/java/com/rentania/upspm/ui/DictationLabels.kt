/*
 * Declares a composable lambda with a RowScope receiver, the content slot that Material 3 buttons
 * take, which stacks its children in a Column centered both ways.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentania.upspm.TcColors

// Content of the dictate button: a mic icon above its label.
internal val DictateButtonContent: @Composable RowScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The contentDescription is the name screen readers announce for the icon; at 38 dp it is
        // drawn larger than Material's default 24 dp icon size.
        Icon(
            imageVector = Icons.Outlined.Mic,
            contentDescription = "Dictate into the box",
            modifier = Modifier.size(38.dp),
            tint = TcColors.blue,
        )
        // Uses the same TcColors.blue as the icon tint; its size comes from the current
        // MaterialTheme's labelMedium style.
        Text("Dictate", color = TcColors.blue, style = MaterialTheme.typography.labelMedium)
    }
}
