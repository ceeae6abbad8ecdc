/*
 * Provides the app's shared Compose building blocks: text, numeric and dropdown form fields, a
 * row-wrapping field layout, section headers, chips, cards, buttons, a progress ring, a status
 * pill, a top-bar height helper and switch colours. Field is the base that NumberField draws
 * through, and InfoCard is built on TcCard. pressScale and hapticClick are mixed into GlowButton,
 * and pressScale alone into clickable TcCards; in both cases the scale reads the same
 * MutableInteractionSource as the click handling. Borders and dividers take their colour from
 * hairlineColor, and both button styles share TcButtonShape and a 44 dp minimum height.
 */
package com.rentania.upspm.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.TcColors
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Shared by GlowButton and TcOutlinedButton so both button styles have the same corner radius.
 */
val TcButtonShape = RoundedCornerShape(12.dp)

/** Outlined form field. Label, hint and supporting text are kept to one ellipsized line. */
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, singleLine: Boolean = true, numeric: Boolean = false, hint: String = "", supporting: String = "") {
    // Empty hint or supporting text becomes a null slot rather than an empty composable, so that
    // slot is left out. Multi-line fields start at three lines, and numeric fields ask for the
    // decimal keyboard.
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = modifier.fillMaxWidth(), singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        placeholder = if (hint.isNotEmpty()) {
            { Text(hint, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        } else null,
        supportingText = if (supporting.isNotEmpty()) {
            { Text(supporting, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        } else null,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    )
}

/** Numeric field accepting ',' or '.' as decimal separator. Commits each valid parsed value (or null when
 *  blank) while typing and reformats on focus loss. [decimals] = null keeps natural precision; otherwise
 *  values are formatted fixed-point. */
@Composable
fun NumberField(label: String, value: Double?, onChange: (Double?) -> Unit, modifier: Modifier = Modifier, hint: String = "", supporting: String = "", decimals: Int? = null) {
    // Turns a value into display text. With decimals = 2, 3.14159 gives "3.14"; Locale.US keeps
    // the '.' separator whatever the device locale is. Without decimals, 42.0 gives "42" and 2.5
    // gives "2.5". The 1e15 bound keeps whole numbers small enough for toLong; larger ones fall
    // through to toString.
    fun fmt(d: Double?) = when {
        d == null -> ""
        decimals != null -> "%.${decimals}f".format(Locale.US, d)
        d == floor(d) && abs(d) < 1e15 -> d.toLong().toString()
        else -> d.toString()
    }
    // Raw text as typed, which can differ from the parsed value; for example "3," is kept as shown
    // while 3.0 is committed.
    var text by remember { mutableStateOf(fmt(value)) }
    // Last value this field sent up or accepted from the caller, used to tell this field's own
    // echoed value apart from one set from outside.
    var sent by remember { mutableStateOf(value) }
    // Gives the focus-loss handler the latest value passed in by the caller.
    val current by rememberUpdatedState(value)
    // Runs whenever the caller's value changes. If it matches sent, it is the echo of this field's
    // own onChange and the text is left alone, so "3," survives. A different value, such as a
    // reset, replaces the text.
    LaunchedEffect(value) {
        if (value != sent) {
            sent = value
            text = fmt(value)
        }
    }
    // Typing trace: "-" does not parse and is not blank, so only the text updates. "1,5" becomes
    // 1.5 and is committed. Clearing the field commits null. "NaN" and "Infinity" parse, but the
    // isFinite filter rejects them.
    Field(
        label = label,
        value = text,
        onChange = { s ->
            text = s
            val parsed = s.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
            if (parsed != null || s.isBlank()) {
                // Do not reformat the field being edited; that would drop the separator and valid zeroes.
                if (parsed != sent) {
                    // The parsed != sent check above prevents duplicate calls; typing "3." and
                    // then "3.0" commits 3.0 only once.
                    sent = parsed
                    onChange(parsed)
                }
            }
        },
        modifier = modifier.onFocusChanged { if (!it.isFocused) text = fmt(current) },
        numeric = true, hint = hint, supporting = supporting,
    )
}

/** Read-only dropdown of fixed options; a clearing item is offered while a value is set.
 *  [manual] adds a placeholder and tints the border and label green. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickField(label: String, value: String, options: List<String>, onChange: (String) -> Unit, modifier: Modifier = Modifier, manual: Boolean = false) {
    // Menu open state is local to this composable and is not reset from outside.
    var open by remember { mutableStateOf(false) }
    // Taps on the anchor field toggle open through onExpandedChange.
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        // Read-only with a no-op onValueChange, so the value changes only through the menu items
        // below.
        OutlinedTextField(
            value = value, onValueChange = {}, readOnly = true,
            label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            placeholder = if (manual) { { Text("— " + "Select" + " —", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) } } else null,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            colors = if (manual) {
                // Green border and label in both focus states mark a manual pick. The default
                // colours are used otherwise.
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = TcColors.green, unfocusedBorderColor = TcColors.green,
                    focusedLabelColor = TcColors.green, unfocusedLabelColor = TcColors.green,
                )
            } else OutlinedTextFieldDefaults.colors(),
        )
        // Each option item sends its own text and closes the menu.
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { o ->
                DropdownMenuItem(text = { Text(o) }, onClick = { onChange(o); open = false })
            }
            // The clearing item sends "" and appears only while a non-blank value is set, so an
            // empty field offers options only.
            if (value.isNotBlank()) {
                DropdownMenuItem(text = { Text("— " + "—", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }, onClick = { onChange(""); open = false })
            }
        }
    }
}

/** Lays out fields in rows, as many per row as fit at [minFieldWidth]; further fields wrap onto the next row. */
@Composable
fun TwoFields(minFieldWidth: Dp = 150.dp, content: @Composable FieldRowScope.() -> Unit) {
    // The same gap is used between cells in a row and between rows.
    val gap = 8.dp
    // Each child in a row gets a width proportional to its weight (parent data, default 1);
    // the last child takes the remainder.
    val policy = remember(minFieldWidth) { MeasurePolicy { measurables, constraints ->
        val width = constraints.maxWidth
        val gapPx = gap.roundToPx()
        // n fields need n·min + (n−1)·gap, so n = (width + gap) / (min + gap). At 400 px wide, an
        // 8 px gap and a 150 px minimum, 408 / 158 = 2 per row. A row narrower than one field
        // still gets 1.
        val perRow = maxOf(1, (width + gapPx) / (minFieldWidth.roundToPx() + gapPx))
        // The last row can be short and its children then share the full width; with 3 fields at 2
        // per row, the third spans the row.
        val rows = measurables.chunked(perRow)
        val measuredRows = rows.map { row ->
            val weights = row.map { (it.parentData as? Float) ?: 1f }
            val totalWeight = weights.sum()
            // Width left for cells after the gaps between them in this row.
            val availableWidth = width - gapPx * (row.size - 1)
            var consumed = 0
            // Non-last cells are truncated to whole pixels, and the last takes the remainder so
            // the row fills exactly. With 392 px and weights 1 and 2: first = 130, last = 392 −
            // 130 = 262.
            row.mapIndexed { index, measurable ->
                val cellWidth = if (index == row.lastIndex) availableWidth - consumed
                    else (availableWidth * weights[index] / totalWeight).toInt()
                consumed += cellWidth
                // Width is fixed exactly and height is free up to the parent's maximum.
                measurable.measure(Constraints(cellWidth, cellWidth, 0, constraints.maxHeight))
            }
        }
        // Each row is as tall as its tallest child; chunked never produces an empty row, so maxOf
        // has elements.
        val rowHeights = measuredRows.map { row -> row.maxOf { it.height } }
        // Gaps come only between rows, and the coercion keeps the height at 0 when there are no
        // children.
        val height = rowHeights.sum() + gapPx * (measuredRows.size - 1).coerceAtLeast(0)
        // The layout always takes the full incoming max width, whatever the children need.
        layout(width, height) {
            var y = 0
            measuredRows.forEachIndexed { rowIndex, row ->
                var x = 0
                row.forEach { placeable ->
                    placeable.placeRelative(x, y)
                    // Advancing by each placeable's measured width reproduces the cell widths
                    // assigned during measuring.
                    x += placeable.width + gapPx
                }
                // Moves to the next row using that row's tallest height.
                y += rowHeights[rowIndex] + gapPx
            }
        }
    } }
    // The policy is remembered per minFieldWidth, and content runs with FieldRowScopeImpl as its
    // receiver.
    Layout(modifier = Modifier.fillMaxWidth(), content = { FieldRowScopeImpl.content() }, measurePolicy = policy)
}

/** Minimal engineering-style section header: small letter-spaced caps + hairline. */
@Composable
fun SectionTitle(text: String) {
    // Text is uppercased before display, and the divider is drawn at 60 % of hairlineColor's
    // alpha.
    Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp)) {
        Text(
            text.uppercase(),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider(Modifier.padding(top = 6.dp), thickness = 1.dp, color = hairlineColor().copy(alpha = 0.6f))
    }
}

/** One-tap chips that write a preset value into a field. Shows nothing when [options] is empty. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuickPicks(options: List<String>, onPick: (String) -> Unit) {
    // Early return emits nothing, so no empty row takes space.
    if (options.isEmpty()) return
    // Chips wrap onto additional lines when the row is full.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip captures its own label and passes it to onPick.
        options.forEach { label -> AssistChip(onClick = { onPick(label) }, label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }) }
    }
}

/** Card with a title and bulleted lines, accented in the error colour when [error] is set. */
@Composable
fun InfoCard(title: String, lines: List<String>, error: Boolean = false) {
    // The accent colours both the title and TcCard's left stripe.
    val accent = if (error) MaterialTheme.colorScheme.error else TcColors.blue
    TcCard(Modifier.fillMaxWidth(), accent = accent) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = accent)
            // Every line is prefixed with a bullet and two spaces.
            lines.forEach { Text("•  $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Outlined card with a transparent surface and an optional 3 dp left accent stripe; with [onClick] it
 *  scales down slightly and ripples when pressed. */
@Composable
fun TcCard(modifier: Modifier = Modifier, accent: Color? = null, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = MaterialTheme.shapes.medium
    // One source feeds both pressScale and clickable, so the scale follows the same presses as the
    // ripple.
    val source = remember { MutableInteractionSource() }
    // Without onClick, the card gets no click handling, press scaling or ripple.
    val cardModifier = if (onClick == null) modifier else modifier.pressScale(source, 0.97f).clickable(interactionSource = source, indication = ripple(), onClick = onClick)
    Card(cardModifier, shape = shape, colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        border = BorderStroke(1.dp, hairlineColor())) {
        // The stripe is an overlay sized by matchParentSize, so it follows the content's height
        // without changing the card's size.
        Box {
            Column(content = content)
            if (accent != null) Box(Modifier.matchParentSize()) { Box(Modifier.width(3.dp).fillMaxHeight().background(accent)) }
        }
    }
}

/** Scales the element down to [down] while pressed and animates it back on release. */
@Composable
fun Modifier.pressScale(interaction: MutableInteractionSource, down: Float = 0.95f): Modifier {
    // pressed comes from the interaction source the caller also gives to the clickable element.
    val pressed by interaction.collectIsPressedAsState()
    // Animates between down and 1 with the default spec whenever pressed flips.
    val scale by animateFloatAsState(if (pressed) down else 1f, label = "press")
    // graphicsLayer scales only the drawing; layout size and neighbours are unchanged.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

/** Wraps [onClick] so that it first plays a haptic click. */
@Composable
fun hapticClick(onClick: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // Rebuilt when context or onClick changes. Haptics.click runs before the wrapped action.
    return remember(context, onClick) { { Haptics.click(context); onClick() } }
}

/** Primary outlined button in a theme colour with rounded corners, haptic click and press feedback:
 *  a small scale-down and a thicker border while pressed. */
@Composable
fun GlowButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, color: Color = TcColors.blue, content: @Composable RowScope.() -> Unit) {
    // A disabled button switches to onSurfaceVariant for both content and border.
    val base = if (enabled) color else MaterialTheme.colorScheme.onSurfaceVariant
    // Shared by the button, pressScale and the border width below.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // While pressed the border goes from 1.5 dp to 2 dp; when disabled its alpha drops from 0.95
    // to 0.4.
    OutlinedButton(onClick = hapticClick(onClick), enabled = enabled,
        modifier = modifier.pressScale(source).defaultMinSize(minHeight = 44.dp),
        shape = TcButtonShape, interactionSource = source,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = base, containerColor = Color.Transparent),
        border = BorderStroke(if (pressed) 2.dp else 1.5.dp, base.copy(alpha = if (enabled) 0.95f else 0.4f)),
        content = content)
}

/** Secondary button: thin outline in the theme's outline colour, with haptic click. */
@Composable
fun TcOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Same shape, 44 dp minimum height and haptic wrapper as GlowButton, but with no press
    // scaling.
    OutlinedButton(
        onClick = hapticClick(onClick), enabled = enabled, shape = TcButtonShape,
        modifier = modifier.defaultMinSize(minHeight = 44.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent, contentColor = MaterialTheme.colorScheme.onSurface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        content = content,
    )
}

/** Circular progress ring with the done/total count in its centre; the arc animates to the current fraction. */
@Composable
fun ProgressRing(done: Int, total: Int, color: Color, modifier: Modifier = Modifier) {
    val track = hairlineColor()
    // The size comes from 52 sp, so the ring grows with the user's font scale.
    val ringSize = with(LocalDensity.current) { 52.sp.toDp() }
    // With done 3 and total 4 the target is 0.75, which draws a 270° arc. A total of 0 gives 0 and
    // avoids dividing by zero.
    val target = if (total > 0) done / total.toFloat() else 0f
    // The arc moves to each new fraction over 450 ms.
    val animated by animateFloatAsState(target, tween(450), label = "ring")
    Box(modifier.width(ringSize).height(ringSize), contentAlignment = Alignment.Center) {
        Canvas(Modifier.width(ringSize).height(ringSize)) {
            val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
            // The 2 dp inset keeps the 3 dp stroke, which extends 1.5 dp on each side of its path,
            // inside the canvas.
            val inset = 2.dp.toPx(); val arcSize = Size(size.width - 2 * inset, size.height - 2 * inset)
            val topLeft = Offset(inset, inset)
            drawArc(track, 0f, 360f, false, topLeft = topLeft, size = arcSize, style = stroke)
            // The arc starts at −90°, the top, and sweeps clockwise; with total 0 only the track
            // is drawn.
            if (total > 0) drawArc(color, -90f, animated * 360f, false, topLeft = topLeft, size = arcSize, style = stroke)
        }
        Text("$done/$total", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
            color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
    }
}

/** Small bordered status label. */
@Composable fun Pill(text: String, color: Color, filled: Boolean = false) {
    // The 999 dp radius gives fully rounded ends. filled raises only the border alpha, from 0.5 to
    // 0.9.
    Text(text, modifier = Modifier.border(1.dp, color.copy(alpha = if (filled) 0.9f else 0.5f), RoundedCornerShape(999.dp)).padding(horizontal = 9.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold), color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Top-bar height: the default expanded height, or [textPx] plus 16 dp when that is taller. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun topBarHeight(textPx: Int): Dp {
    // Converts pixels using the current density.
    val density = LocalDensity.current
    val textHeight = with(density) { textPx.toDp() }
    // With textPx 120 at density 2, the text is 60 dp; plus 16 dp gives 76 dp, which is used only
    // if it exceeds the default expanded height.
    return maxOf(TopAppBarDefaults.TopAppBarExpandedHeight, textHeight + 16.dp)
}

/** Shared switch colours: green when on, muted on-surface-variant when off, transparent tracks and icons. */
@Composable fun tcSwitchColors(): SwitchColors {
    // All off-state parts derive from this colour: the thumb at full alpha, the border at 0.7 and
    // the disabled parts at 0.38.
    val offThumb = MaterialTheme.colorScheme.onSurfaceVariant
    return SwitchDefaults.colors(
        checkedThumbColor = TcColors.green,
        checkedTrackColor = Color.Transparent,
        checkedBorderColor = TcColors.green,
        checkedIconColor = Color.Transparent,
        uncheckedThumbColor = offThumb,
        uncheckedTrackColor = Color.Transparent,
        uncheckedBorderColor = offThumb.copy(alpha = .7f),
        uncheckedIconColor = Color.Transparent,
        disabledCheckedThumbColor = TcColors.green.copy(alpha = .38f),
        disabledCheckedTrackColor = Color.Transparent,
        disabledCheckedBorderColor = TcColors.green.copy(alpha = .38f),
        disabledUncheckedThumbColor = offThumb.copy(alpha = .38f),
        disabledUncheckedTrackColor = Color.Transparent,
        disabledUncheckedBorderColor = offThumb.copy(alpha = .38f),
    )
}
