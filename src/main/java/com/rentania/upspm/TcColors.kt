package com.rentania.upspm

import androidx.compose.ui.graphics.Color
import com.rentania.upspm.ui.Brand
import com.rentania.upspm.ui.DesignTokens
import com.rentania.upspm.ui.Palette

/**
 * Palette "shim".
 *
 * Thin, public getters that read live state from the [Brand] object, so
 * every call site picks up the current branding on its next recomposition.
 */
object TcColors {
    /**
     * A getter rather than a stored value, so every access reads the current Brand.palette instead
     * of a copy taken at first use.
     */
    private val p: Palette get() = Brand.palette
    /**
     * The names are fixed, but the values follow the palette: red is the brand colour and blue the
     * accent, whatever hue those are.
     */
    val red: Color get() = p.brand
    val redDeep: Color get() = p.brandDeep
    val blue: Color get() = p.accent
    val blueDeep: Color get() = p.accentDeep
    val background: Color get() = p.background
    val surface: Color get() = p.surface
    val surfaceRaised: Color get() = p.surfaceRaised
    val surfaceHigh: Color get() = p.surfaceHigh
    val outline: Color get() = p.outline
    /** Control fill. */
    val control: Color get() = p.control
    /** Hairline rule. */
    val rule: Color get() = p.rule
    val topBar: Color get() = p.topBar
    val text: Color get() = p.text
    val textMuted: Color get() = p.textMuted
    val amber: Color get() = p.amber
    val green: Color get() = p.green
    val errorRed: Color get() = p.errorRed

    /** Design tokens for the current brand. */
    val design: DesignTokens get() = p.design
}
