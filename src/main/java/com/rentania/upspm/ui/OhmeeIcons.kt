package com.rentania.upspm.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.OutlinedFlag
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The brand's line icons, by the names the screens use, drawn with the Material outlined set.
 * Getters, so an icon is only built when a screen first asks for it.
 */
object OhmeeIcons {
    val ArrowLeft: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val ArrowUpRight: ImageVector get() = Icons.Outlined.NorthEast
    val AudioWaveform: ImageVector get() = Icons.Outlined.GraphicEq
    val Battery: ImageVector get() = Icons.Outlined.BatteryFull
    val Camera: ImageVector get() = Icons.Outlined.PhotoCamera
    val ClipboardList: ImageVector get() = Icons.AutoMirrored.Outlined.Assignment
    val FileChartColumn: ImageVector get() = Icons.Outlined.Assessment
    val ListChecks: ImageVector get() = Icons.Outlined.Checklist
    val MessageSquare: ImageVector get() = Icons.Outlined.ChatBubbleOutline
    val Zap: ImageVector get() = Icons.Outlined.Bolt
    val checkCheck: ImageVector get() = Icons.Outlined.DoneAll
    val upload: ImageVector get() = Icons.Outlined.Upload
    val wifi: ImageVector get() = Icons.Outlined.Wifi
    val clock: ImageVector get() = Icons.Outlined.Schedule
    val chevronDown: ImageVector get() = Icons.Outlined.ExpandMore
    val chevronUp: ImageVector get() = Icons.Outlined.ExpandLess
    val circleAlert: ImageVector get() = Icons.Outlined.ErrorOutline
    val circleCheck: ImageVector get() = Icons.Outlined.CheckCircle
    /** A set flag is solid and an unset one hollow, so the two read apart at a glance. */
    val flag: ImageVector get() = Icons.Filled.Flag
    val flagOff: ImageVector get() = Icons.Outlined.OutlinedFlag
    val folder: ImageVector get() = Icons.Outlined.Folder
    val gripVertical: ImageVector get() = Icons.Outlined.DragIndicator
    val refreshCw: ImageVector get() = Icons.Outlined.Refresh
    val sparkles: ImageVector get() = Icons.Outlined.AutoAwesome
    val triangleAlert: ImageVector get() = Icons.Outlined.WarningAmber
}

/** An icon of the older Tc set: its vector and what a screen reader says for it. */
class TcGlyph(val vector: ImageVector, val description: String)

val ic_back = TcGlyph(Icons.AutoMirrored.Outlined.ArrowBack, "Back")

/** Draws a Tc icon in the current content colour. */
@Composable
fun TcIcon(icon: TcGlyph, modifier: Modifier = Modifier) {
    Icon(icon.vector, icon.description, modifier)
}
