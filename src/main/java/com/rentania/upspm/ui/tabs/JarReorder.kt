package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import com.rentania.upspm.core.battery.ImpedanceThresholds
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.OhmeeIcons
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeeCorner
import java.util.Locale

/**
 * The board as a list to reorder. Each row keeps its own jar and reading;
 * dragging only changes the number the battery wears in this string.
 *
 * Every way to move is one idea in three reaches: grab the handle (or
 * hold anywhere on the row) and drag, press the arrows, or press the
 * position itself and type where it belongs. Dragging near an edge of
 * this panel scrolls it.
 */
@Composable
fun JarReorderList(
    label: String,
    jars: List<JarResult>,
    thresholds: ImpedanceThresholds,
    suspect: Set<Int>,
    scroll: ReorderScroll?,
    onDone: (List<Int>) -> Unit,
    onCancel: () -> Unit,
) {
    // Rows find their reading by jar number, so a jar number appearing twice in jars keeps only
    // the last result.
    val byJar = remember(jars) { jars.associateBy { it.jar } }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val slotPx = with(density) { 6.dp.toPx() }
    val edgePx = with(density) { 72.dp.toPx() }
    val maxCreepPx = with(density) { 14.dp.toPx() }

    val order = jars.map { it.jar }
    // Rebuilt whenever the incoming order or the string changes, which drops any unsaved
    // rearrangement. It starts from jar number order, not from the order jars arrive in.
    val state = remember(order, label) {
        ReorderState(jars.sortedBy { it.jar }.map { it.jar }, scope, slotPx)
    }
    var askPosition by remember(label) { mutableStateOf<Int?>(null) }

    // While a drag is held near an edge of this panel, creep the view in
    // that direction every frame. Inside the middle it does nothing, so a
    // settled reorder costs no work.
    val carrying = state.dragging != null
    // Keyed on carrying so the loop starts when a drag is picked up. When the drag ends, carrying
    // flips and the effect is cancelled.
    LaunchedEffect(state, carrying) {
        // With no scroll container there is nothing to creep, so dragging stays within what is on
        // screen.
        val scroll = scroll ?: return@LaunchedEffect
        while (state.dragging != null) {
            withFrameNanos { }     // one frame, never a spin
            // The drag may have ended while waiting for the frame.
            if (state.dragging == null) break
            val at = state.pointerY()
            val view = scroll.viewport()
            // A zero height means the viewport has not been measured yet, and the edge bands would
            // make no sense.
            if (view.height > 0f) {
                val speed = when {
                    // Speed grows linearly through the 72 dp band and is capped by coerceIn once
                    // the finger is past the edge. Halfway into the top band, 36 dp from the edge,
                    // it creeps up 7 dp a frame.
                    at < view.top + edgePx ->
                        -maxCreepPx * ((view.top + edgePx - at) / edgePx).coerceIn(0f, 1f)
                    at > view.bottom - edgePx ->
                        maxCreepPx * ((at - (view.bottom - edgePx)) / edgePx).coerceIn(0f, 1f)
                    else -> 0f
                }
                // Only the distance the list actually scrolled is added to the drag, which is zero
                // at either end of the list. The lifted row therefore stays under the finger and
                // never runs past the content.
                if (speed != 0f) state.dragBy(scroll.list.scrollBy(speed))
            }
        }
    }

    askPosition?.let { jar ->
        MoveToDialog(label, state, jar) { askPosition = null }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Reorder String $label",
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 20.sp, lineHeight = 26.sp),
            color = ohmeeColors().text,
        )
        Text(
            "Drag a battery by its handle, or hold the row and drag. The arrows " +
                "move it one place; tap its words to type a position. Each battery " +
                "keeps its own reading, and Done numbers the string 1 to " +
                "${state.order.size} in this order. Earlier visits are not changed.",
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
            color = ohmeeColors().textMuted,
        )

        // Done hands over a copy of the order, not the live list the state keeps editing.
        ReorderActions(state.moved, { onDone(state.order.toList()) }, onCancel)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { state.columnTop = it.boundsInWindow().top },
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // key(jar) ties each row's composition, measured height and gesture handlers to its
            // battery rather than its slot, so they follow it when it moves.
            state.order.forEachIndexed { index, jar ->
                key(jar) {
                    // A jar in the order with no reading draws no row, but it still counts toward
                    // the positions.
                    val j = byJar[jar] ?: return@key
                    val dragging = state.dragging == jar
                    ReorderRow(
                        position = index + 1,
                        count = state.order.size,
                        j = j,
                        thresholds = thresholds,
                        open = jar in suspect,
                        lifted = dragging,
                        modifier = Modifier
                            .zIndex(if (dragging) 1f else 0f)
                            .graphicsLayer {
                                // The lifted row follows the finger one to
                                // one, free of the settle spring the others
                                // glide on, so the card is never a frame
                                // behind it.
                                translationY = if (dragging) state.dragOffset
                                               else state.shiftOf(jar).value
                            }
                            .onSizeChanged { state.heights[jar] = it.height },
                        handle = Modifier.pointerInput(state, jar) {
                            // The handle drags straight away. The text area waits for a long
                            // press, so a plain tap there still opens the position dialog.
                            detectDragGestures(
                                onDragStart = { offset -> state.startDrag(jar, offset.y) },
                                onDragEnd = { state.endDrag() },
                                onDragCancel = { state.endDrag() },
                                onDrag = { change, drag ->
                                    change.consume(); state.dragBy(drag.y)
                                },
                            )
                        },
                        longPress = Modifier.pointerInput(state, jar) {
                            detectDragGesturesAfterLongPress(
                                onDragStart = { offset -> state.startDrag(jar, offset.y) },
                                onDragEnd = { state.endDrag() },
                                onDragCancel = { state.endDrag() },
                                onDrag = { change, drag ->
                                    change.consume(); state.dragBy(drag.y)
                                },
                            )
                        },
                        onUp = { state.moveBy(jar, -1) },
                        onDown = { state.moveBy(jar, 1) },
                        onAsk = { askPosition = jar },
                    )
                }
            }
        }
        // Long boards repeat the actions at the end.
        if (state.order.size > 8) {
            // Same actions and count as the top, so Done is within reach without scrolling back.
            ReorderActions(state.moved, { onDone(state.order.toList()) }, onCancel)
        }
    }
}

/**
 * Type where the battery belongs: 1 takes the head, and the batteries in
 * between move one place to make room.
 */
@Composable
private fun MoveToDialog(
    label: String,
    state: ReorderState,
    jar: Int,
    onClose: () -> Unit,
) {
    val at = state.order.indexOf(jar)
    // Seeded with the current position, and reset only when a different battery is asked about.
    var position by remember(jar) { mutableStateOf<Double?>((at + 1).toDouble()) }
    // A fractional entry is truncated, so 2.7 means position 2.
    val target = position?.toInt()
    // The field accepts 0 while editing, but Move stays disabled outside 1 to the string's size.
    val valid = target != null && target in 1..state.order.size
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Move battery ${at + 1} of String $label") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "The position it belongs at, 1 to ${state.order.size}. The " +
                        "batteries in between move one place to make room.",
                    style = MaterialTheme.typography.bodySmall,
                )
                BatNumberField(
                    label = "Position", value = position,
                    onValue = { position = it },
                    modifier = Modifier.fillMaxWidth(),
                    minValue = 0,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (target != null) state.move(state.order.indexOf(jar), target - 1)
                    onClose()
                },
                enabled = valid,
            ) { Text("Move") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Cancel") }
        },
        // Not capped at the platform's default dialog width.
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReorderActions(moved: Int, onDone: () -> Unit, onCancel: () -> Unit) {
    // Wraps onto a second line when the panel is too narrow for both buttons and the count.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        OhmeeButton("Done", onDone, kind = ButtonKind.Primary)
        OhmeeButton("Cancel", onCancel, kind = ButtonKind.Quiet)
        Text(
            when (moved) {
                0 -> "Nothing moved yet"
                1 -> "1 battery at a new number"
                else -> "$moved batteries at a new number"
            },
            color = ohmeeColors().textMuted,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.align(Alignment.CenterVertically).padding(vertical = 12.dp),
        )
    }
}

@Composable
private fun ReorderRow(
    position: Int,
    count: Int,
    j: JarResult,
    thresholds: ImpedanceThresholds,
    open: Boolean,
    lifted: Boolean,
    modifier: Modifier,
    handle: Modifier,
    longPress: Modifier,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onAsk: () -> Unit,
) {
    val colors = ohmeeColors()
    val shape = ohmeeCorner
    // Without a positive reference there is nothing to judge against, so every row reads OK.
    val status = if (thresholds.referenceMilliOhm > 0) thresholds.classify(j.impedanceMilliOhm)
                 else JarStatus.OK
    // The outline never goes away; its colour follows the row's state.
    val outline = when {
        lifted -> colors.cyan
        open -> colors.textMuted
        status == JarStatus.OK -> colors.fieldEdge
        else -> verdictColour(status).copy(alpha = 0.85f)
    }
    Row(
        modifier
            .fillMaxWidth()
            .graphicsLayer {
                // A 2% lift drawn in the graphics layer, so the layout size is unchanged and the
                // neighbours do not shift.
                if (lifted) { scaleX = 1.02f; scaleY = 1.02f }
            }
            .background(colors.panel, shape)
            .border(if (lifted) 2.dp else 1.dp, outline, shape)
            .testTag("reorder-row")
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 48 dp keeps the handle a full touch target.
        Box(
            modifier = handle
                .size(48.dp)
                .semantics { contentDescription = "Drag battery $position" },
            contentAlignment = Alignment.Center,
        ) {
            // No description here, because the surrounding Box already carries one for
            // accessibility.
            Icon(OhmeeIcons.gripVertical, null,
                tint = if (lifted) colors.cyan else colors.textMuted)
        }
        Column(
            modifier = Modifier
                .weight(1f)
                // Hold anywhere on the text and drag from there.
                .then(longPress)
                .clickable(
                    onClickLabel = "Move to a position", role = Role.Button,
                    onClick = onAsk,
                )
                .defaultMinSize(minHeight = 48.dp)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Battery $position",
                    style = tabular(MaterialTheme.typography.titleSmall),
                    fontWeight = FontWeight.SemiBold,
                    color = colors.text,
                )
                // The number the battery had before it was moved.
                if (j.jar != position) {
                    Text(
                        "was ${j.jar}",
                        style = tabular(MaterialTheme.typography.labelMedium),
                        color = colors.cyan,
                    )
                }
            }
            // The figure is shown whatever the colour says.
            Text(
                text = if (open) "open probe, re-test"
                       else "%.3f mΩ   %.2f V".format(Locale.US, j.impedanceMilliOhm, j.voltage),
                style = tabular(MaterialTheme.typography.labelMedium),
                color = when {
                    open -> colors.textMuted
                    status != JarStatus.OK -> verdictColour(status)
                    else -> colors.textMuted
                },
            )
        }
        // The first row cannot go up and the last cannot go down.
        ArrowButton(OhmeeIcons.chevronUp, "Move battery $position up",
                    enabled = position > 1, onUp)
        ArrowButton(OhmeeIcons.chevronDown, "Move battery $position down",
                    enabled = position < count, onDown)
    }
}

@Composable
private fun ArrowButton(
    icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit,
) {
    OutlinedIconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(48.dp),
        shape = ohmeeCorner,
        colors = IconButtonDefaults.outlinedIconButtonColors(
            containerColor = Color.Transparent,
            contentColor = ohmeeColors().text),
        border = BorderStroke(1.dp, if (enabled) ohmeeColors().fieldEdge
                                        else ohmeeColors().fieldEdge.copy(alpha = 0.35f)),
    ) { Icon(icon, description, Modifier.size(20.dp)) }
}
