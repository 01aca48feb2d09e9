/*
 * Holds a table's colors, header and border flags and accent opacities.
 */
package calvavo.api.ui

import java.awt.Color

/**
 * Each opacity must be finite and within 0 to 1. sameCreation looks only at palette, header and
 * border, ignoring colors and opacities. In accentStrength, selection wins over enabled, so a
 * selected disabled row gets 0.08 by default.
 */
public data class ItemTableAppearance @JvmOverloads constructor(val surface: Color? = null, val palette: ItemTablePalette? = null, val showHeader: Boolean = true, val showBorder: Boolean = true, val accentOpacity: Float = 0.18f, val disabledAccentOpacity: Float = 0.12f, val selectedAccentOpacity: Float = 0.08f, val favoriteColor: Color? = null, val emptyColor: Color? = null) { init { require(listOf(accentOpacity, disabledAccentOpacity, selectedAccentOpacity).all { it.isFinite() && it in 0f..1f }) { "table_opacity_out_of_range" } }; internal fun sameCreation(other: ItemTableAppearance): Boolean = palette == other.palette && showHeader == other.showHeader && showBorder == other.showBorder; internal fun accentStrength(enabled: Boolean, selected: Boolean): Float = if (selected) selectedAccentOpacity else enabled.let { active -> if (active) accentOpacity else disabledAccentOpacity } }
