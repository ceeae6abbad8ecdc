package com.rentania.upspm.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.rentania.upspm.data.AppSettings

/** The design tokens of the mode the theme is in: [DesignTokens.Daylight] under the light scheme,
 *  otherwise the brand palette's own. */
@Composable
fun ohmeeColors(): DesignTokens =
    // The light scheme's background is near white and the dark one's near black, so the luminance
    // tells the two apart without reading the settings again.
    if (MaterialTheme.colorScheme.background.luminance() > 0.5f) DesignTokens.Daylight else Brand.palette.design

/** The brand's corner, scaled by the palette radius like the theme's shapes. */
val ohmeeCorner: Shape = RoundedCornerShape(12.dp * Brand.palette.radius)

/** Padding around a page's content: 16 dp, with 24 dp at the sides on screens 600 dp wide or more. */
@Composable
fun ohmeePagePadding(): PaddingValues {
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    return PaddingValues(horizontal = if (wide) 24.dp else 16.dp, vertical = 16.dp)
}

/** Hairline rules and card edges in the current mode. */
@Composable
fun hairlineColor(): Color = ohmeeColors().cardEdge

/** Brand button with haptic click, styled by [kind]: Primary filled cyan, Secondary slate, Violet
 *  filled violet, Quiet outlined. An [icon] goes before the label; [full] stretches it across the width. */
@Composable
fun OhmeeButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    full: Boolean = false,
) {
    val c = ohmeeColors()
    val (fill, ink) = when (kind) {
        ButtonKind.Primary -> c.cyan to c.onCyan
        ButtonKind.Secondary -> c.slate to c.onSlate
        ButtonKind.Violet -> c.violet to c.onCyan
        ButtonKind.Quiet -> Color.Transparent to c.text
    }
    Button(
        onClick = hapticClick(onClick), enabled = enabled, shape = ohmeeCorner,
        modifier = (if (full) modifier.fillMaxWidth() else modifier).defaultMinSize(minHeight = 48.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = fill, contentColor = ink,
            disabledContainerColor = fill.copy(alpha = fill.alpha * 0.4f), disabledContentColor = ink.copy(alpha = 0.5f),
        ),
        // Only Quiet has no fill, so only it needs an edge to show where it can be pressed.
        border = if (kind == ButtonKind.Quiet) BorderStroke(1.dp, c.fieldEdge) else null,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }
}

/** Brand text field: field fill and edge from the tokens, cyan edge and cursor while focused. */
@Composable
fun OhmeeField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: @Composable (() -> Unit)? = null) {
    val c = ohmeeColors()
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier, placeholder = placeholder, shape = ohmeeCorner,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.text, unfocusedTextColor = c.text,
            focusedContainerColor = c.field, unfocusedContainerColor = c.field,
            focusedBorderColor = c.cyan, unfocusedBorderColor = c.fieldEdge, cursorColor = c.cyan,
            focusedPlaceholderColor = c.textMuted, unfocusedPlaceholderColor = c.textMuted,
        ),
    )
}

/** One choice of several, filled when [selected]: slate for [ChipStyle.Slate], a cyan tint with a
 *  cyan edge for [ChipStyle.CyanTint]. */
@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit, style: ChipStyle = ChipStyle.Slate) {
    val c = ohmeeColors()
    val (fill, ink) = when (style) {
        ChipStyle.Slate -> c.slate to c.onSlate
        ChipStyle.CyanTint -> c.cyanPill to c.cyan
    }
    FilterChip(
        selected = selected, onClick = hapticClick(onClick), shape = ohmeeCorner,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.Transparent, labelColor = c.text,
            selectedContainerColor = fill, selectedLabelColor = ink,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true, selected = selected, borderColor = c.fieldEdge,
            selectedBorderColor = if (style == ChipStyle.CyanTint) c.cyan else fill,
        ),
    )
}

/** A page's title, in the condensed headline type. */
@Composable
fun PageTitle(text: String) {
    Text(text, color = ohmeeColors().text, style = MaterialTheme.typography.headlineSmall)
}

/** Small round-ended status label: text in the [tone], on a tint of it. */
@Composable
fun TagPill(text: String, tone: PillTone, modifier: Modifier = Modifier) {
    val c = ohmeeColors()
    val (fill, ink) = when (tone) {
        PillTone.Red -> c.urgentHead to c.red
        PillTone.Amber -> c.warnHead to c.amber
        PillTone.Green -> c.doneHead to c.green
        PillTone.Cyan -> c.cyanPill to c.cyan
        PillTone.Violet -> c.violetPill to c.violet
    }
    // A 999 dp radius is clamped to half the height, giving round ends at any size.
    Text(text, modifier.background(fill, RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 3.dp),
        color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold))
}

/** The app's snackbar host: slate snackbars in the brand corner, the action in cyan. */
@Composable
fun AppSnackbar(host: SnackbarHostState) {
    val c = ohmeeColors()
    SnackbarHost(host) { data ->
        Snackbar(data, shape = ohmeeCorner, containerColor = c.slate, contentColor = c.onSlate, actionColor = c.cyan)
    }
}

/** The [FieldRowScope] of [TwoFields]: a field's weight goes to the layout as its parent data. */
internal object FieldRowScopeImpl : FieldRowScope {
    // TwoFields always gives a field its whole cell, so fill changes nothing there.
    override fun Modifier.weight(weight: Float, fill: Boolean): Modifier = then(FieldWeight(weight))
}

private data class FieldWeight(val weight: Float) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any = weight
}

/** The short buzz under a button press. */
object Haptics {
    /** Buzzes once, unless button clicks are switched off in Settings or the device has no vibrator. */
    fun click(ctx: Context) {
        if (!AppSettings(ctx).haptics) return
        val vibrator = ctx.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() } ?: return
        // The predefined click (API 29) feels like a key; older devices get a 20 ms pulse.
        vibrator.vibrate(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            else VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE)
        )
    }
}
