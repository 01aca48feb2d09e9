/*
 * Resolves every color the refit screens draw with, based on the currently selected color style.
 * Most values come from named entries in ColorDefinitions or are blended with
 * ControlVisualStyle.mix. Several read the game's own palette through Misc or the settings, and
 * fall back to fixed colors when that call throws. The style name is read on every call, so a
 * style change takes effect the next time a color is asked for. The report colors build on one
 * another: surface, then report surface, then content, then rows. Text colors are then lightened
 * until they are readable against the alternate row.
 */
package calvavo.ui.style

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.util.Misc
import calvavo.configuration.RefitSettings
import java.awt.Color

/** Reads mode colors from [ColorDefinitions]. */
object UiPalette {
    /**
     * A getter rather than a stored value, so it always reflects the current
     * RefitSettings.colorStyle.
     */
    private val styleName: String get() = RefitSettings.colorStyle.name

    private fun token(name: String): Color =
        ColorDefinitions.paletteColor(styleName, name)

    fun accent(): Color = token("accent")
    fun themesNativeItems(): Boolean = ColorDefinitions.paletteBoolean(styleName, "themeNativeItems")

    fun surface(): Color = token("surface")

    /** Computes controls from the role [base]. */
    fun control(base: Color = accent()): ControlColors = ControlColors(
        base = base,
        background = ControlVisualStyle.mix(Color.BLACK, base, ColorDefinitions.ratio("control.background")),
        bright = ControlVisualStyle.mix(base, Color.WHITE, ColorDefinitions.ratio("control.bright")),
    )

    /**
     * Picks one of three recipes. Any style other than VANILLA uses the selected-state background.
     * VANILLA with a non-accent base blends the surface 35% toward the base. VANILLA with the
     * accent itself uses the game's vanilla button colors.
     */
    fun button(base: Color = accent()): ControlColors {
        if (styleName != "VANILLA") {
            return ControlColors(
                base = base,
                background = ControlVisualStyle.background(base, ControlVisualStyle.State.SELECTED),
                bright = base,
            )
        }
        // Colors are compared by packed ARGB value, so an equal color built separately still
        // counts as the accent.
        if (base.rgb != accent().rgb) {
            return ControlColors(
                base = base,
                background = ControlVisualStyle.mix(surface(), base, 0.35f),
                bright = base,
            )
        }
        val vanilla = ColorDefinitions.vanillaButtonBackground()
        return ControlColors(
            base = base,
            background = Color(vanilla.red, vanilla.green, vanilla.blue, 175),
            bright = ColorDefinitions.vanillaButtonBright(),
        )
    }

    /**
     * Scales each channel to 40%, truncating, at alpha 175. For example, base (200, 100, 50) gives
     * a background of (80, 40, 20).
     */
    fun filterButtonFallback(base: Color): ControlColors = ControlColors(
        base = base,
        background = Color(
            (base.red * 0.4f).toInt(),
            (base.green * 0.4f).toInt(),
            (base.blue * 0.4f).toInt(),
            175,
        ),
        bright = base,
    )

    fun semantic(role: SemanticColorRole): Color = token(roleKey(role))

    /**
     * This is an exhaustive `when` over the enum, so adding a SemanticColorRole constant will not
     * compile until it is given a key here.
     */
    private fun roleKey(role: SemanticColorRole): String = when (role) {
        SemanticColorRole.WEAPON_BALLISTIC -> "weaponBallistic"
        SemanticColorRole.WEAPON_ENERGY -> "weaponEnergy"
        SemanticColorRole.WEAPON_MISSILE -> "weaponMissile"
        SemanticColorRole.AVAILABILITY_OWNED -> "availabilityOwned"
        SemanticColorRole.AVAILABILITY_LEGAL -> "availabilityLegal"
        SemanticColorRole.AVAILABILITY_ILLEGAL -> "availabilityIllegal"
        SemanticColorRole.FAVORITE -> "favorite"
        SemanticColorRole.BLACKLIST -> "blacklist"
        SemanticColorRole.SIMILARITY -> "similarity"
        SemanticColorRole.EXTRA_MECHANISM -> "extraMechanism"
    }

    fun searchSurface(): Color = token("searchSurface")

    fun searchBorder(focused: Boolean): Color = ControlVisualStyle.mix(
        accent(),
        Color.WHITE,
        ColorDefinitions.ratio(if (focused) "search.borderFocusedWhite" else "search.borderIdleWhite"),
    )

    fun rangeTrack(): Color = ControlVisualStyle.mix(
        Color.BLACK,
        accent(),
        ColorDefinitions.ratio("range.trackTint"),
    )

    fun rangeFill(): Color = token("rangeFill")

    fun markOutline(): Color = token("markOutline")

    fun detailSurface(): Color = token("detailSurface")

    /**
     * runCatching catches any Throwable from the game call, so these accessors never throw and
     * fall back to a fixed color.
     */
    fun detailValue(): Color = runCatching { Misc.getTextColor() }.getOrNull() ?: Color.WHITE

    fun detailMuted(): Color = runCatching { Misc.getGrayColor() }.getOrNull() ?: Color.GRAY

    /**
     * Falls back to the detail table's bright color, which in VANILLA style may itself come from
     * the game palette.
     */
    fun tooltipTitle(): Color = runCatching {
        Global.getSettings().getColor("tooltipTitleAndLightHighlightColor")
    }.getOrNull() ?: detailTable().bright

    fun tooltipHighlight(): Color = runCatching {
        Misc.getHighlightColor()
    }.getOrNull() ?: detailValue()

    fun itemTitle(): Color = runCatching { Misc.getBasePlayerColor() }
        .getOrNull() ?: accent()

    /**
     * Only the exact string "B" selects the blue series color; any other side, including null-like
     * or lowercase values, gets the yellow one.
     */
    fun targetTestSeries(side: String): Color = if (side == "B") {
        Color(102, 204, 255)
    } else {
        Color(255, 210, 80)
    }

    fun targetTestHullDamage(): Color = Color(255, 100, 100)

    fun targetTestAbsorption(): Color = Color(190, 145, 255)

    /**
     * Only the sign of the change matters. Zero uses the normal value color, so an unchanged stat
     * does not stand out.
     */
    fun detailChange(change: Int): Color = when {
        change > 0 -> runCatching { Misc.getPositiveHighlightColor() }
            .getOrNull() ?: Color(100, 220, 120)
        change < 0 -> runCatching { Misc.getNegativeHighlightColor() }
            .getOrNull() ?: Color(255, 100, 100)
        else -> detailValue()
    }

    fun detailTable(): ControlColors {
        // Computed before the style check even though non-VANILLA styles return without using it.
        val base = runCatching { Misc.getBasePlayerColor() }
            .getOrNull() ?: Color(80, 140, 180)
        // Non-VANILLA styles derive the table from the palette accent, ignoring the player colors.
        if (styleName != "VANILLA") return control(accent())
        return ControlColors(
            base = base,
            background = runCatching { Misc.getDarkPlayerColor() }.getOrNull()
                ?: ControlVisualStyle.mix(Color.BLACK, base, ColorDefinitions.ratio("control.background")),
            bright = runCatching { Misc.getBrightPlayerColor() }.getOrNull()
                ?: ControlVisualStyle.mix(base, Color.WHITE, ColorDefinitions.ratio("control.bright")),
        )
    }

    fun reportSurface(): Color = ControlVisualStyle.mix(
        surface(),
        Color.WHITE,
        ColorDefinitions.ratio("report.surfaceLift"),
    )

    fun reportContent(): Color = ControlVisualStyle.mix(
        reportSurface(),
        Color.WHITE,
        ColorDefinitions.ratio("report.contentLift"),
    )

    /**
     * Tints four times as strongly as the content lift, so a primary block stands out more than
     * the lift between surface and content.
     */
    fun reportPrimarySurface(): Color = ControlVisualStyle.mix(
        reportContent(),
        accent(),
        ColorDefinitions.ratio("report.contentLift") * 4f,
    )

    fun reportRow(alternate: Boolean): Color = if (alternate) {
        ControlVisualStyle.mix(
            reportContent(),
            Color.WHITE,
            ColorDefinitions.ratio("report.alternateWhite"),
        )
    } else reportContent()

    /** Lightens [color] toward white in steps until it reaches a 4.5 contrast ratio against the alternate row. */
    private fun reportReadable(color: Color): Color {
        var result = color
        repeat(20) {
            // The check comes before mixing, so a color that already reaches 4.5 is returned
            // unchanged. After twenty 10% steps the last result is returned even if still below
            // 4.5.
            if (contrastRatio(result, reportRow(true)) >= 4.5f) return result
            result = ControlVisualStyle.mix(result, Color.WHITE, 0.1f)
        }
        return result
    }

    fun reportNote(): Color = reportReadable(
        ControlVisualStyle.mix(reportContent(), Color.WHITE, ColorDefinitions.ratio("report.noteWhite")),
    )

    fun reportLabel(): Color = reportReadable(
        ControlVisualStyle.mix(reportContent(), Color.WHITE, ColorDefinitions.ratio("report.labelWhite")),
    )

    fun reportValue(): Color = reportReadable(detailValue())

    fun reportWarning(): Color = reportReadable(
        runCatching { Misc.getHighlightColor() }.getOrNull() ?: detailValue(),
    )

    fun reportCritical(): Color = reportReadable(Color(255, 100, 100))

    /**
     * Uses Color.rgb, the packed ARGB Int, unlike detailDiagnosticFields, which uses the private
     * list extension. linkedMapOf keeps the keys in insertion order.
     */
    fun reportDiagnosticFields(): Map<String, Any> = linkedMapOf(
        "surface" to reportSurface().rgb,
        "content" to reportContent().rgb,
        "alternate" to reportRow(true).rgb,
        "label" to reportLabel().rgb,
        "note" to reportNote().rgb,
        "value" to reportValue().rgb,
        "warning" to reportWarning().rgb,
        "noteContrast" to contrastRatio(reportNote(), reportRow(true)),
    )

    fun detailDiagnosticFields(): Map<String, Any> {
        val table = detailTable()
        // The color entries are [red, green, blue] lists without alpha, built by the private rgb()
        // extension below.
        return linkedMapOf(
            "style" to RefitSettings.colorStyle.name,
            "surface" to detailSurface().rgb(),
            "value" to detailValue().rgb(),
            "muted" to detailMuted().rgb(),
            "tableBase" to table.base.rgb(),
            "tableBackground" to table.background.rgb(),
            "tableBright" to table.bright.rgb(),
        )
    }

    fun nativeItemNeutralizer(): Color = token("nativeItemNeutralizer")

    fun nativeItemSurface(): Color = token("nativeItemSurface")

    fun mountedItemSurface(): Color = token("mountedItemSurface")

    /**
     * Returns a ratio from the palette rather than a color; callers apply it as the alpha of the
     * mounted-item tint.
     */
    fun mountedItemTintAlpha(): Float = ColorDefinitions.paletteRatio(styleName, "mountedItemTintAlpha")

    fun nativeItemBorder(hovered: Boolean): Color = ControlVisualStyle.mix(
        accent(),
        Color.WHITE,
        ColorDefinitions.ratio(if (hovered) "nativeItem.borderHoveredWhite" else "nativeItem.borderIdleWhite"),
    )

    fun nativeItemDisabledBorder(): Color = ControlVisualStyle.mix(
        Color.DARK_GRAY,
        accent(),
        ColorDefinitions.ratio("nativeItem.disabledTint"),
    )

    /**
     * The ratio is symmetric in its arguments and ranges from 1 (same luminance) to 21. For
     * example, white against black gives (1 + 0.05) / (0 + 0.05) = 21.
     */
    fun contrastRatio(first: Color, second: Color): Float {
        val a = luminance(first)
        val b = luminance(second)
        return ((maxOf(a, b) + 0.05) / (minOf(a, b) + 0.05)).toFloat()
    }

    /**
     * Shadows nothing on Color, because the Java `rgb` property is a field-style getter while this
     * is a function call with parentheses.
     */
    private fun Color.rgb(): List<Int> = listOf(red, green, blue)

    /**
     * Converts an sRGB channel to linear light. For example, 128 becomes 0.502, which is above
     * 0.04045, so it becomes ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
     */
    private fun luminanceChannel(value: Int): Double {
        val channel = value / 255.0
        return if (channel <= 0.04045) channel / 12.92
        else Math.pow((channel + 0.055) / 1.055, 2.4)
    }

    /**
     * The channel weights sum to 1, so luminance stays between 0 for black and 1 for white.
     */
    private fun luminance(color: Color): Double =
        0.2126 * luminanceChannel(color.red) +
            0.7152 * luminanceChannel(color.green) +
            0.0722 * luminanceChannel(color.blue)
}
