/*
 * Declares every tunable layout metric as a typed, bounded property registered with
 * LayoutMetricRegistry, and loads their values from property files. load() resolves three sources
 * in order: the baseline default file, a preset file chosen from the settings or the user file,
 * and the user's own file. Each file is read from the mod's external data first, and the packaged
 * copy is used when that text is missing or fails validation. The registry is reset and the layers
 * are applied in that fixed order. normalize() then enforces the rules that span two metrics, such
 * as minimum not above maximum and preferred within range.
 */
package calvavo.ui.layout

import com.fs.starfarer.api.Global
import java.util.Locale
import java.util.Properties
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.localization.packagedText
import calvavo.ui.layout.LayoutMetricRegistry.bool
import calvavo.ui.layout.LayoutMetricRegistry.enum
import calvavo.ui.layout.LayoutMetricRegistry.float
import calvavo.ui.layout.LayoutMetricRegistry.int

/**
 * Each property is declared through a registry delegate that takes its key, its Kotlin default and
 * optional bounds. The default-file checks in load and parseChoice compare the packaged default
 * file against these declared defaults, so the two must be changed together.
 */
object LayoutDefinitions {
    var pickerRangeHorizontalPadding by float("pickerRangeHorizontalPadding", 4f, min = 0f, max = 20f)
    var pickerRangeVerticalPadding by float("pickerRangeVerticalPadding", 3f, min = 0f, max = 12f)
    var emptyResultHorizontalInset by float("emptyResultHorizontalInset", 6f, min = 0f)
    var emptyResultTopInset by float("emptyResultTopInset", 20f, min = 0f)
    var numberDialogPreferredWidth by float("numberDialogPreferredWidth", 460f, min = 100f)
    var numberDialogPreferredHeight by float("numberDialogPreferredHeight", 180f, min = 80f)
    var targetTestReportColumnWidth by float("targetTestReportColumnWidth", 340f, min = 100f)
    var targetTestReportColumnGap by float("targetTestReportColumnGap", 16f, min = 0f, max = 80f)
    var targetTestEditorHeight by float("targetTestEditorHeight", 85f, min = 30f)
    /**
     * The default 0.40 sits inside the declared range 0.2 to 0.8, giving a 40/60 split at the
     * default.
     */
    var targetTestCatalogSourceRatio by float("targetTestCatalogSourceRatio", 0.40f, min = 0.2f, max = 0.8f)
    var targetTestSetupSplitWidth by float("targetTestSetupSplitWidth", 1_000f, min = 300f)
    var targetTestWeaponSplitWidth by float("targetTestWeaponSplitWidth", 750f, min = 200f)
    var targetTestCatalogColumnWidth by float("targetTestCatalogColumnWidth", 300f, min = 100f)
    var targetTestCatalogItemMinimumWidth by float("targetTestCatalogItemMinimumWidth", 190f, min = 80f)
    var targetTestCatalogItemHeight by float("targetTestCatalogItemHeight", 75f, min = 20f)
    /**
     * The default equals the upper bound, so a file can only lower this column count, to 1 or 2.
     * targetTestShipPresetColumns below works the same way with 2.
     */
    var targetTestAirPresetColumns by int("targetTestAirPresetColumns", 3, min = 1, max = 3)
    var targetTestShipPresetColumns by int("targetTestShipPresetColumns", 2, min = 1, max = 2)
    var targetTestDeploymentWidth by float("targetTestDeploymentWidth", 64f, min = 20f)
    var targetTestSettingsWeight by float("targetTestSettingsWeight", 1.25f, min = 0.1f)
    var targetTestStackedSettingsRatio by float("targetTestStackedSettingsRatio", 0.30f, min = 0.1f, max = 0.9f)
    /**
     * minimumScale and maximumScale share the range 0.4 to 2. A file could set the minimum above
     * the maximum, so normalize raises maximumScale and controlMaximumScale to at least
     * minimumScale.
     */
    var scaleReferenceWidth by float("scaleReferenceWidth", 1_600f, min = 400f)
    var scaleReferenceHeight by float("scaleReferenceHeight", 900f, min = 300f)
    var minimumScale by float("minimumScale", 0.80f, min = 0.4f, max = 2f)
    var maximumScale by float("maximumScale", 1.25f, min = 0.4f, max = 2f)
    var controlMaximumScale by float("controlMaximumScale", 1f, min = 0.4f, max = 2f)
    var sidebarPaddingMin by float("sidebarPaddingMin", 4f, min = 0f, max = 20f)
    var sidebarPaddingMax by float("sidebarPaddingMax", 18f, min = 0f)
    /**
     * The alias argument passes a second, dotted name for this metric to the registry along with
     * its primary key.
     */
    var pickerSidebarPreferredWidth by float("pickerSidebarPreferredWidth", 272f, min = 80f, treeReference = "picker.sidebar.preferredWidth")
    var pickerSidebarMinWidth by float("pickerSidebarMinWidth", 180f, min = 80f, treeReference = "picker.sidebar.minWidth")
    var pickerSidebarMaxWidth by float("pickerSidebarMaxWidth", 320f, min = 80f, treeReference = "picker.sidebar.maxWidth")
    var controlHeightRatio by float("controlHeightRatio", 0.028f, min = 0.01f, max = 0.08f)
    var controlMinHeight by float("controlMinHeight", 22f, min = 12f)
    var controlMaxHeight by float("controlMaxHeight", 32f, min = 12f)
    var layoutGutterWidthRatio by float("layoutGutterWidthRatio", 0.008f, min = 0f, max = 0.04f)
    var layoutGutterMinWidth by float("layoutGutterMinWidth", 6f, min = 0f)
    var layoutGutterMaxWidth by float("layoutGutterMaxWidth", 16f, min = 0f)
    var bottomSafeAreaHeightRatio by float("bottomSafeAreaHeightRatio", 0.053f, min = 0f, max = 0.20f)
    var bottomSafeAreaMinHeight by float("bottomSafeAreaMinHeight", 36f, min = 0f)
    var bottomSafeAreaMaxHeight by float("bottomSafeAreaMaxHeight", 64f, min = 0f)
    var compactBreakpointHeight by float("compactBreakpointHeight", 820f, min = 240f)
    var sidebarPadding by float("sidebarPadding", 8f, min = 0f, max = 40f)
    var surfaceContentPadding by float("surfaceContentPadding", 8f, min = 1f, max = 40f)
    var nativeTableTrailingPadding by float("nativeTableTrailingPadding", 5f, min = 1f, max = 40f)
    var groupGap by float("groupGap", 5f, min = 0f, max = 40f)
    /**
     * The enum delegate is given the only accepted values, here auto, comfortable and compact,
     * with auto as the default.
     */
    var uiDensity by enum("uiDensity", "auto", setOf("auto", "comfortable", "compact"))
    var comfortableButtonGap by float("comfortableButtonGap", 3f, min = 0f, max = 40f)
    var compactButtonGap by float("compactButtonGap", 0f, min = 0f, max = 40f)
    var sectionDividerAlpha by float("sectionDividerAlpha", 0.34f, min = 0f, max = 1f)
    var selectedAccentWidth by float("selectedAccentWidth", 2f, min = 0f, max = 8f)
    var selectedAccentAlpha by float("selectedAccentAlpha", 0.90f, min = 0f, max = 1f)
    var selectedCardInset by float("selectedCardInset", 3f, min = 0f, max = 20f)
    var selectedCardFillAlpha by float("selectedCardFillAlpha", 0.24f, min = 0f, max = 0.60f)
    var hoverOverlayAlpha by float("hoverOverlayAlpha", 0.08f, min = 0f, max = 1f)
    var selectedHoverOverlayAlpha by float("selectedHoverOverlayAlpha", 0.12f, min = 0f, max = 1f)
    var comfortableSectionHeadingsVisible by bool("comfortableSectionHeadingsVisible", true)
    var compactSectionHeadingsVisible by bool("compactSectionHeadingsVisible", false)
    var compactDamagePresentation by enum("compactDamagePresentation", "icon", setOf("icon", "text"))
    var damageIconButtonSize by float("damageIconButtonSize", 32f, min = 8f, max = 40f)
    var damageGridColumns by int("damageGridColumns", 4, min = 1, max = 4)
    var pickerHeightRatio by float("pickerHeightRatio", 0.86f, min = 0.4f, max = 1f)
    var pickerMaximumHeightRatio by float("pickerMaximumHeightRatio", 0.92f, min = 0.4f, max = 1f)
    var pickerContentBottomPadding by float("pickerContentBottomPadding", 8f, min = 0f, max = 40f)

    /**
     * Changes only at the end of a successful load(), after normalize(). It stays at its earlier
     * value if load returns early or throws.
     */
    var activeLayoutPreset = "NORMAL"
        private set
    var contentGap by float("contentGap", 8f, min = 0f, max = 40f)
    var popupGap by float("popupGap", 2f, min = 0f, max = 20f)
    var itemGroupPopupPreferredWidth by float("itemGroupPopupPreferredWidth", 250f, min = 100f, max = 500f)
    var itemGroupPopupMinRowHeight by float("itemGroupPopupMinRowHeight", 24f, min = 16f, max = 48f)
    var itemGroupPopupButtonGap by float("itemGroupPopupButtonGap", 4f, min = 0f, max = 20f)
    var filterTooltipWidth by float("filterTooltipWidth", 380f, min = 80f, max = 800f)
    var resultItemWidthScale by float("resultItemWidthScale", 0.82f, min = 0.4f, max = 1.2f)
    var resultColumnMinWidth by float("resultColumnMinWidth", 280f, min = 120f, max = 800f)
    var altStyleWeaponResultWidthScale by float("altStyleWeaponResultWidthScale", 1f, min = 0.4f, max = 1.2f)
    var altStyleWingResultWidthScale by float("altStyleWingResultWidthScale", 1f, min = 0.4f, max = 1.2f)
    var resultColumnGap by float("resultColumnGap", 8f, min = 0f, max = 40f)
    var hullModListPreferredWidth by float("hullModListPreferredWidth", 736f, min = 300f, treeReference = "hullmod.table.preferredWidth")
    /**
     * Bounds are passed by position here: 300 is the minimum and 1200 the maximum. The next two
     * lines use the same form.
     */
    var hullModListMinWidth by float("hullModListMinWidth", 520f, 300f, 1_200f, treeReference = "hullmod.table.minWidth")
    var hullModListMaxWidth by float("hullModListMaxWidth", 1_000f, 300f, 1_600f, treeReference = "hullmod.table.maxWidth")
    var hullModListGrowWeight by float("hullModListGrowWeight", 1f, 0f, 10f, treeReference = "hullmod.table.grow")
    var hullModSidebarPreferredWidth by float("hullModSidebarPreferredWidth", 272f, min = 80f, treeReference = "hullmod.sidebar.preferredWidth")
    var hullModSidebarMinWidth by float("hullModSidebarMinWidth", 180f, min = 80f, treeReference = "hullmod.sidebar.minWidth")
    var hullModSidebarMaxWidth by float("hullModSidebarMaxWidth", 360f, min = 80f, treeReference = "hullmod.sidebar.maxWidth")
    var hullModTypeMinRows by int("hullModTypeMinRows", 4, min = 1, max = 12)
    var hullModTypeMaxHeightRatio by float("hullModTypeMaxHeightRatio", 0.35f, min = 0.1f, max = 0.8f)
    /**
     * The default 0.40 is also the lower bound, so a file can only raise this ratio, up to 0.7.
     */
    var hullModSourceRegionMinHeightRatio by float("hullModSourceRegionMinHeightRatio", 0.40f, min = 0.4f, max = 0.7f)
    var hullModVerticalGap by float("hullModVerticalGap", 2f, min = 0f, max = 12f)
    var numberedGroupButtonGap by float("numberedGroupButtonGap", 0f, min = 0f, max = 12f)
    var numberedGroupMaxSize by float("numberedGroupMaxSize", 32f, min = 12f)
    var valueBordersHoldSeconds by float("valueBordersHoldSeconds", 0.80f, min = 0.30f, max = 3f)
    var valueBordersProgressHeight by float("valueBordersProgressHeight", 6f, min = 1f, max = 8f)
    var valueBordersTrailFraction by float("valueBordersTrailFraction", 0.45f, min = 0.05f, max = 1f)
    var valueBordersSweepOpacity by float("valueBordersSweepOpacity", 0.65f, min = 0.05f, max = 0.80f)
    var valueBordersFinishSeconds by float("valueBordersFinishSeconds", 0.16f, min = 0f, max = 0.50f)
    var pickerTemporaryMessageSeconds by float("pickerTemporaryMessageSeconds", 3f, min = 0.5f, max = 10f)
    var hullModTypeRowHeight by float("hullModTypeRowHeight", 20f, min = 16f, max = 32f)
    var hullModTypeNormalRowReduction by float("hullModTypeNormalRowReduction", 3f, min = 0f, max = 16f)
    var hullModDialogSafeMargin by float("hullModDialogSafeMargin", 16f, min = 0f, max = 80f)
    var hullModMarkInset by float("hullModMarkInset", 2f, min = 0f, max = 12f)
    var hullModMarkWidth by float("hullModMarkWidth", 4f, min = 1f, max = 12f)
    var hullModMarkHeightRatio by float("hullModMarkHeightRatio", 0.78f, min = 0.10f, max = 1f)
    var hullModMarkIdleAlpha by float("hullModMarkIdleAlpha", 0.92f, min = 0f, max = 1f)
    var hullModMarkHoverBrightness by float("hullModMarkHoverBrightness", 1.15f, min = 1f, max = 2f)
    var hullModMarkRowTintAlpha by float("hullModMarkRowTintAlpha", 0.055f, min = 0f, max = 0.50f)
    var hullModMarkRowHoverTintAlpha by float("hullModMarkRowHoverTintAlpha", 0.09f, min = 0f, max = 0.75f)
    var hullModMarkRowEdgeAlpha by float("hullModMarkRowEdgeAlpha", 0.22f, min = 0f, max = 1f)
    var pickerFavoriteMarkInset by float("pickerFavoriteMarkInset", 2f, min = 0f, max = 12f)
    var pickerUpgradeMarkSize by float("pickerUpgradeMarkSize", 18f, min = 6f, max = 24f)
    var pickerUpgradeMarkGap by float("pickerUpgradeMarkGap", 3f, min = 0f, max = 12f)
    var pickerFavoriteMarkWidth by float("pickerFavoriteMarkWidth", 7f, min = 1f, max = 8f)
    var pickerFavoriteMarkHeightRatio by float("pickerFavoriteMarkHeightRatio", 0.78f, min = 0.25f, max = 0.90f)
    var pickerFavoriteMarkOutlineAlpha by float("pickerFavoriteMarkOutlineAlpha", 0.65f, min = 0f, max = 1f)
    var pickerFavoriteRowTintAlpha by float("pickerFavoriteRowTintAlpha", 0.12f, min = 0f, max = 0.50f)
    var pickerFavoriteRowHoverTintAlpha by float("pickerFavoriteRowHoverTintAlpha", 0.18f, min = 0f, max = 0.75f)
    var pickerFavoriteRowEdgeAlpha by float("pickerFavoriteRowEdgeAlpha", 0.26f, min = 0f, max = 1f)
    /**
     * The default 20 equals the minimum, so headings can only be made taller than the default.
     */
    var sectionHeadingHeight by float("sectionHeadingHeight", 20f, min = 20f, max = 40f)
    var headingContentGap by float("headingContentGap", 5f, min = 0f, max = 20f)
    var weaponAdvancedSectionMinHeight by float("weaponAdvancedSectionMinHeight", 150f, min = 0f, max = 600f)
    var sourceTreeChildIndent by int("sourceTreeChildIndent", 4, min = 0, max = 12)
    var sourceTreeRowHeight by float("sourceTreeRowHeight", 20f, min = 16f, max = 32f)
    var sourceTreeTooltipWidth by float("sourceTreeTooltipWidth", 360f, min = 80f, max = 800f)
    var sourceTreeBottomPadding by float("sourceTreeBottomPadding", 1f, min = 0f, max = 8f)
    var sidebarGap by float("sidebarGap", 5f, min = 0f, max = 40f)
    var sourceTreeGrowWeight by float("sourceTreeGrowWeight", 1f, min = 0f, max = 10f)
    var sidebarScrollbarGutter by float("sidebarScrollbarGutter", 12f, min = 0f, max = 40f)
    var sidebarScrollContentInset by float("sidebarScrollContentInset", 5f, min = 0f, max = 30f)
    var nativeControlHorizontalInset by float("nativeControlHorizontalInset", 5f, min = 0f, max = 20f)
    var buttonLabelReservedWidth by float("buttonLabelReservedWidth", 12f, min = 0f, max = 60f)
    var productionFixedSectionGapMax by float("productionFixedSectionGapMax", 2f, min = 0f, max = 20f)
    var productionFixedButtonGapMax by float("productionFixedButtonGapMax", 1f, min = 0f, max = 20f)
    var wingRoleSectionVisible by bool("wingRoleSectionVisible", true)
    var wingDamageSectionVisible by bool("wingDamageSectionVisible", true)
    var wingMannedSectionVisible by bool("wingMannedSectionVisible", true)

    /**
     * packaged is true when the text came from the jar copy. fallbackReason then holds why the
     * external text was not used: the failure message, or "external_unavailable" when there was no
     * external text.
     */
    data class ConfigChoice(
        val properties: Properties,
        val packaged: Boolean,
        val fallbackReason: String?,
    )

    /**
     * Runs the registry's own normalize first, then the rules between paired metrics. Each max is
     * raised to its min before the matching preferred value is coerced into the range, because
     * coerceIn throws when its lower bound exceeds its upper bound. Example: pickerSidebarMinWidth
     * 300, max 250 and preferred 272 become max 300, then preferred 300.
     */
    fun normalize() {
        LayoutMetricRegistry.normalize()
        maximumScale = maximumScale.coerceAtLeast(minimumScale)
        controlMaximumScale = controlMaximumScale.coerceAtLeast(minimumScale)
        sidebarPaddingMax = sidebarPaddingMax.coerceAtLeast(sidebarPaddingMin)
        pickerSidebarMaxWidth = pickerSidebarMaxWidth.coerceAtLeast(pickerSidebarMinWidth)
        pickerSidebarPreferredWidth =
            pickerSidebarPreferredWidth.coerceIn(
                pickerSidebarMinWidth,
                pickerSidebarMaxWidth,
            )
        controlMaxHeight = controlMaxHeight.coerceAtLeast(controlMinHeight)
        layoutGutterMaxWidth = layoutGutterMaxWidth.coerceAtLeast(layoutGutterMinWidth)
        bottomSafeAreaMaxHeight =
            bottomSafeAreaMaxHeight.coerceAtLeast(bottomSafeAreaMinHeight)
        // Keeps the maximum picker height ratio from falling below the normal ratio. With 0.90
        // normal and 0.85 maximum, the maximum becomes 0.90.
        pickerMaximumHeightRatio =
            pickerMaximumHeightRatio.coerceAtLeast(pickerHeightRatio)
        hullModListMaxWidth = hullModListMaxWidth.coerceAtLeast(hullModListMinWidth)
        hullModListPreferredWidth =
            hullModListPreferredWidth.coerceIn(
                hullModListMinWidth,
                hullModListMaxWidth,
            )
        hullModSidebarMaxWidth = hullModSidebarMaxWidth.coerceAtLeast(hullModSidebarMinWidth)
        hullModSidebarPreferredWidth =
            hullModSidebarPreferredWidth.coerceIn(hullModSidebarMinWidth, hullModSidebarMaxWidth)
        // Hover tints are raised to at least the idle tint, so hovering never makes a marked row
        // fainter. The same rule applies to favourite rows below.
        hullModMarkRowHoverTintAlpha =
            hullModMarkRowHoverTintAlpha.coerceAtLeast(hullModMarkRowTintAlpha)
        pickerFavoriteRowHoverTintAlpha =
            pickerFavoriteRowHoverTintAlpha.coerceAtLeast(pickerFavoriteRowTintAlpha)
    }

    // Prefers the external file; falls back to the packaged copy when it is missing or invalid.
    internal fun chooseProperties(
        name: String,
        external: String?,
        packaged: String?,
        baseline: Boolean = false,
        allowLayoutPreset: Boolean = false,
    ): ConfigChoice? {
        // Null when there is no external text. Otherwise this is a Result holding either the
        // parsed properties or the exception that parsing or validation threw.
        val externalProperties =
            external?.let {
                runCatching { parseChoice(name, allowLayoutPreset, baseline, it) }
            }
        // A valid external file wins outright and carries no fallback reason.
        externalProperties?.getOrNull()?.let { return ConfigChoice(it, false, null) }
        // A failure without a message also falls back to "external_unavailable".
        val reason =
            externalProperties?.exceptionOrNull()?.message ?: "external_unavailable"
        // Packaged text is parsed outside runCatching, so invalid packaged text throws to the
        // caller. When there is no packaged text, check throws if external text existed but was
        // rejected. It returns null only when neither source exists.
        return packaged?.let {
            ConfigChoice(
                parseChoice(name, allowLayoutPreset, baseline, it),
                true,
                reason,
            )
        }
            ?: check(external == null) {
                "$name invalid externally and packaged fallback is unavailable: $reason"
            }.let { null }
    }

    /**
     * Reads one config file by name from both places and returns the chosen properties. It returns
     * null only when both sources are absent.
     */
    private fun propsOf(
        name: String,
        baseline: Boolean = false,
        allowLayoutPreset: Boolean = false,
    ): Properties? {
        val external =
            runCatching {
                // Any failure to load the external text, such as a missing file, becomes null here
                // and is treated as unavailable rather than as an error.
                Global.getSettings().loadText("data/config/$name", "calvavo")
            }.getOrNull()
        val packaged = packagedText(LayoutDefinitions::class.java, "/data/config/$name")
        val choice =
            chooseProperties(name, external, packaged, baseline, allowLayoutPreset)
                ?: return null
        // A fallback is logged only when external text existed and was rejected. A missing
        // external file falls back silently. The reason is cut to 160 characters.
        if (choice.packaged && external != null) {
            RFDebugLog.event(
                "layout_config",
                "fallback",
                mapOf(
                    "file" to name,
                    "source" to "jar",
                    "reason" to choice.fallbackReason?.take(160),
                ),
            )
        }
        return choice.properties
    }

    /**
     * Nothing in the registry changes until every file has been read and checked. Any exception
     * before reset() therefore leaves the current metric values and activeLayoutPreset as they
     * were.
     */
    fun load() {
        // As a baseline, the default file must list exactly the registry's keys with values equal
        // to the Kotlin defaults. If neither copy exists, load returns without changing anything.
        val defaults =
            propsOf("calvavo_layout_default.properties", baseline = true) ?: return
        // The user file may be absent, in which case an empty Properties is used. It is the only
        // file allowed to contain the layoutPreset key.
        val user =
            propsOf("calvavo_layout.properties", allowLayoutPreset = true)
                ?: Properties()
        // Checks the chosen default properties against the typed defaults once more and fails with
        // every mismatched entry listed.
        LayoutMetricRegistry.defaultMismatches(defaults).takeIf { it.isNotEmpty() }?.let {
            throw IllegalArgumentException("calvavo_layout_default.properties differs from Kotlin defaults: ${it.joinToString()}")
        }

        // The settings preset wins over the user file's layoutPreset key.
        val filePreset =
            user.getProperty("layoutPreset")?.trim()?.uppercase(Locale.ROOT)
        // A non-blank settings value is used first. A blank value defers to the user file's key,
        // and then to NORMAL. Example: a blank setting and a file value of " compact " give
        // COMPACT, while a setting of " altstyle " gives ALTSTYLE whatever the file says.
        val preset =
            RefitSettings.layoutPreset.ifBlank { filePreset ?: "NORMAL" }
                .trim()
                .uppercase(Locale.ROOT)
        val validPresets = setOf("NORMAL", "COMPACT", "ALTSTYLE", "USER")
        // Any unrecognised name, for example LARGE, falls back to NORMAL.
        val activePreset = preset.takeIf(validPresets::contains) ?: "NORMAL"
        // USER loads no separate preset layer, so only the defaults and the user file apply. When
        // a preset file is missing from both places, propsOf returns null and that layer is
        // skipped.
        val presetProperties =
            if (activePreset == "USER") null
            else
                propsOf(
                    when (activePreset) {
                        "COMPACT" -> "calvavo_layout_compact.properties"
                        "ALTSTYLE" -> "calvavo_layout_altstyle.properties"
                        "USER" -> "calvavo_layout.properties"
                        else -> "calvavo_layout_normal.properties"
                    },
                )

        // The registry is cleared and then applied in the order defaults, preset, user, with the
        // user file applied last. A value in a later layer is applied after the earlier ones.
        LayoutMetricRegistry.reset()
        LayoutMetricRegistry.apply(defaults, "calvavo_layout_default.properties")
        presetProperties?.let { LayoutMetricRegistry.apply(it, "preset $activePreset") }
        LayoutMetricRegistry.apply(
            user,
            "calvavo_layout.properties",
            true,
        )
        // Runs after all layers, so the cross-metric rules see the final combined values rather
        // than one file's values.
        normalize()
        // Recorded last, so the name only reflects a load that completed.
        activeLayoutPreset = activePreset
    }

    /**
     * Parses and validates one file's text. The layoutPreset key is accepted only when
     * allowLayoutPreset is set. An IllegalArgumentException thrown here is caught by
     * chooseProperties for external text but propagates for packaged text.
     */
    private fun parseChoice(
        name: String,
        allowLayoutPreset: Boolean,
        baseline: Boolean,
        text: String,
    ): Properties {
        val properties = LayoutMetricRegistry.parseProperties(text, name)
        LayoutMetricRegistry.validate(properties, name, allowLayoutPreset)
        // The baseline rule needs an exact key match, with no missing and no extra keys, and also
        // needs every value to equal its typed default.
        if (baseline &&
            (properties.stringPropertyNames() != LayoutMetricRegistry.keys ||
                LayoutMetricRegistry.defaultMismatches(properties).isNotEmpty())
        ) {
            throw IllegalArgumentException("$name differs from typed defaults")
        }
        return properties
    }
}
