/*
 * Holds the mod's refit-screen options as mutable global state and keeps them in step with
 * LunaLib, which calls settingsChanged on this listener. reload first migrates legacy values in
 * the saved JSON file. It then reads each option, falling back to the current value or a fixed
 * default when a read throws or yields null. Last, it clamps the ranges and increments.
 * settingsChanged takes a PickerUiSettings snapshot before reloading and compares it with one
 * taken afterwards: if only the color changed it asks for a presentation update, otherwise it ends
 * the Alt lifecycle and rebuilds the open picker panels.
 */
package calvavo.configuration

import com.fs.starfarer.api.Global
import lunalib.lunaSettings.LunaSettings
import lunalib.lunaSettings.LunaSettingsListener
import calvavo.compatibility.CompatibilityPanel
import calvavo.compatibility.PickerCompatibility
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.hullmod.HullModPreferences
import calvavo.features.picker.NativePicker
import calvavo.features.picker.PickerIntegration
import calvavo.features.picker.WeaponSortMode
import calvavo.features.picker.WeaponSortPolicy
import calvavo.localization.I18n
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.input.CtrlState
import calvavo.ui.input.DetailActivationMode
import calvavo.ui.input.DetailKeyBinding
import calvavo.ui.input.InputActions
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.UiColorStyle

object RefitSettings : LunaSettingsListener {
    /**
     * Serves as the LunaSettings mod id for every read here and as the id matched in
     * settingsChanged, where the parameter of the same name shadows it and must be reached as
     * this.modID.
     */
    const val modID = "calvavo"

    /**
     * Key that migrateLegacyHullmodSetting writes into the saved file when that file has no value
     * for it yet.
     */
    private const val HULL_PANEL_KEY = "calvavo_hullModPanelMode"

    /**
     * Its presence in the saved file is what triggers the hull-mod migration; the migration
     * removes it, so it is migrated only once.
     */
    private const val LEGACY_HULL_STYLE_KEY = "calvavo_hullModCategoryUI"

    var weaponTwoColumnDisplay = false

    var fighterTwoColumnDisplay = false

    var dumpUiDiagnostics = false

    var targetTestDiagnostics = false

    /**
     * Starts with every sort mode that has a setting key; reload applies the same filter, so modes
     * whose key is null are never in this set.
     */
    var weaponSortModes = WeaponSortMode.entries
        .filter { it.settingKey != null }
        .toSet()

    var showWeaponAmmoRecoveryFilter = true

    var valueBordersSort = true

    var valueBordersTierEdit = true

    var performanceStatistics = false
        set(value) {
            // Statistics are reset only on a true-to-false change, so turning the option on, or
            // assigning false again, leaves the collected figures in place.
            if (field && !value) UiPerformance.reset()
            field = value
        }

    const val experimentalRefitWorkspace = false

    /**
     * After reload this holds "STANDARD" or "MAXIMUM" whenever a recognised value was found; an
     * unrecognised value leaves the previous string in place.
     */
    var pickerHeightMode = "STANDARD"

    var weaponPanelMode = PanelTakeoverMode.ENHANCED

    var fighterPanelMode = PanelTakeoverMode.ENHANCED

    var hullModPanelMode = PanelTakeoverMode.ENHANCED

    var productionPanelMode = PanelTakeoverMode.ENHANCED

    var productionSourceSelectionMode = HullModSourceSelectionMode.EXCLUSIVE

    var pickerSourceSelectionMode = HullModSourceSelectionMode.EXCLUSIVE

    var targetTestOwnedWeaponsOnly = true

    var targetTestOwnedShipsOnly = true

    var targetTestSayaHullPrefilter = true

    var hullModSourceSelectionMode = HullModSourceSelectionMode.EXCLUSIVE

    var weaponDetailMode = DetailActivationMode.HOLD_ALT

    var slotDetailFollowHover = false
        set(value) {
            // reload assigns this on every pass, so the equality check ends the Alt lifecycle only
            // when the value really changes.
            if (field != value) {
                field = value
                CtrlState.endAltLifecycle()
            }
        }

    var functionKeysEnabled = false
        set(value) {
            if (field != value) {
                field = value
                CtrlState.endAltLifecycle()
            }
        }

    var detailKey = 56
        set(value) {
            // Every assignment is normalized first, so comparisons and the Alt-lifecycle reset
            // work on the normalized key, not the raw one.
            val normalized = DetailKeyBinding.normalize(value)
            if (field != normalized) {
                field = normalized
                CtrlState.endAltLifecycle()
            }
        }

    /**
     * Identity of the last detail-key conflict that was logged. It stops repeated reloads with the
     * same key and conflicts from logging again. It goes back to null once the conflict clears, so
     * a conflict that returns is logged again.
     */
    private var reportedDetailConflict: String? = null

    var layoutPreset = ""

    var colorStyle = UiColorStyle.VANILLA

    var weaponMinRange = 0

    var weaponMaxRange = 1500

    var weaponRangeTickSnapping = true

    var weaponRangeIncrement = 100

    var fighterMinRange = 0

    var fighterMaxRange = 6000

    var fighterRangeTickSnapping = true

    var fighterRangeIncrement = 500

    var language = "Auto"

    /**
     * Snapshot of the options that shape open pickers, compared with data-class equality in
     * settingsChanged. A change only to options left out here, such as hullModPanelMode, does not
     * lead settingsChanged to rebuild panels.
     */
    private fun pickerUiSettings() = PickerUiSettings(
        language,
        I18n.locale,
        layoutPreset,
        colorStyle,
        pickerHeightMode,
        weaponTwoColumnDisplay,
        weaponSortModes,
        showWeaponAmmoRecoveryFilter,
        fighterTwoColumnDisplay,
        weaponPanelMode,
        fighterPanelMode,
        weaponDetailMode,
        RangeUiSettings(
            weaponMinRange,
            weaponMaxRange,
            weaponRangeTickSnapping,
            weaponRangeIncrement
        ),
        RangeUiSettings(
            fighterMinRange,
            fighterMaxRange,
            fighterRangeTickSnapping,
            fighterRangeIncrement
        ),
        valueBordersSort,
        valueBordersTierEdit
    )

    /**
     * Reports requested and effective panel modes side by side. layoutPreset is taken from
     * LayoutDefinitions' active preset rather than the stored string, and linkedMapOf keeps the
     * keys in this order in the log.
     */
    fun logEffectiveSettings() {
        RFDebugLog.event(
            "settings",
            "effective",
            linkedMapOf(
                "diagnosticsEnabled" to dumpUiDiagnostics,
                "targetTestDiagnosticsEnabled" to targetTestDiagnostics,
                "valueBordersSortEnabled" to valueBordersSort,
                "weaponSortModes" to weaponSortModes.map { it.name },
                "showWeaponAmmoRecoveryFilter" to showWeaponAmmoRecoveryFilter,
                "valueBordersTierEditEnabled" to valueBordersTierEdit,
                "performanceStatisticsEnabled" to performanceStatistics,
                "refitFiltersVersion" to PickerCompatibility.refitFiltersVersion,
                "requestedWeaponPanelMode" to weaponPanelMode.name,
                "requestedFighterPanelMode" to fighterPanelMode.name,
                "requestedHullModPanelMode" to hullModPanelMode.name,
                "effectiveWeaponPanelMode" to effectiveWeaponPanelMode.name,
                "effectiveFighterPanelMode" to effectiveFighterPanelMode.name,
                "effectiveHullModPanelMode" to effectiveHullModPanelMode.name,
                "productionPanelMode" to productionPanelMode.name,
                "pickerSourceSelectionMode" to
                    pickerSourceSelectionMode.name,
                "targetTestOwnedShipsOnly" to targetTestOwnedShipsOnly,
                "targetTestSayaHullPrefilter" to targetTestSayaHullPrefilter,
                "detailKey" to detailKey,
                "slotDetailFollowHover" to slotDetailFollowHover,
                "functionKeysEnabled" to functionKeysEnabled,
                "layoutPreset" to LayoutDefinitions.activeLayoutPreset,
                "colorStyle" to colorStyle.name,
                "language" to language,
                "resolvedLanguage" to I18n.locale
            )
        )
    }

    /**
     * Resolves the stored weapon mode through PickerCompatibility for the weapon panel;
     * logEffectiveSettings reports this result next to the stored value.
     */
    val effectiveWeaponPanelMode: PanelTakeoverMode
        get() = PickerCompatibility.effective(CompatibilityPanel.WEAPON, weaponPanelMode)

    val effectiveFighterPanelMode: PanelTakeoverMode
        get() = PickerCompatibility.effective(CompatibilityPanel.WING, fighterPanelMode)

    val effectiveHullModPanelMode: PanelTakeoverMode
        get() = PickerCompatibility.effective(CompatibilityPanel.HULLMOD, hullModPanelMode)

    val effectiveProductionPanelMode: PanelTakeoverMode
        get() = PickerCompatibility.effective(CompatibilityPanel.PRODUCTION, productionPanelMode)

    /**
     * A failed or null read keeps the current language. language is assigned after I18n.reload, so
     * it changes only if that call returns normally.
     */
    fun reloadLanguage() {
        val requested = runCatching {
            LunaSettings.getString(modID, "calvavo_language")
        }.getOrNull() ?: language
        I18n.reload(requested)
        language = requested
    }

    fun reload() {
        // Runs before any option is read, so its result can take the place of the stored hull
        // panel string further down.
        val migratedHullMode = migrateLegacyHullmodSetting()
        // Rewrite legacy scope and height values in the saved settings file to their canonical form.
        val migratedWeaponScope =
            runCatching {
                // Each migration reads the file anew, so it sees what earlier migrations in this
                // method wrote and does not overwrite their changes with stale data.
                val saved =
                    Global.getSettings()
                        .readJSONFromCommon("LunaSettings/calvavo.json", false)
                // An absent key yields null, canonicalWeaponScope gives null, nothing is written
                // and the stored Luna value is used later.
                val scope = saved.optString("calvavo_targetTestWeaponScope", null)
                val canonical = canonicalWeaponScope(scope)
                // Writes only when the canonical form differs: "OWNED" is rewritten as
                // "AVAILABLE", while "ALL" or "AVAILABLE" leave the file untouched.
                if (canonical != null && canonical != scope) {
                    saved.put("calvavo_targetTestWeaponScope", canonical)
                    Global.getSettings()
                        .writeJSONToCommon("LunaSettings/calvavo.json", saved, true)
                }
                canonical
            }.getOrNull()
        val migratedHeight =
            runCatching {
                val saved =
                    Global.getSettings()
                        .readJSONFromCommon("LunaSettings/calvavo.json", false)
                val old = saved.optString("calvavo_pickerHeightMode", null)
                val canonical = canonicalHeight(old)
                if (canonical != null && canonical != old) {
                    saved.put("calvavo_pickerHeightMode", canonical)
                    Global.getSettings()
                        .writeJSONToCommon("LunaSettings/calvavo.json", saved, true)
                }
                canonical
        }.getOrNull()
        HullModPreferences.reload()

        // A throwing or null read keeps the field's current value here. Options that fall back to
        // a literal instead (false or true) are reset to that default when the read fails.
        weaponTwoColumnDisplay = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_weaponTwoColumnDisplay")
        }.getOrNull() ?: weaponTwoColumnDisplay

        fighterTwoColumnDisplay = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_fighterTwoColumnDisplay")
        }.getOrNull() ?: fighterTwoColumnDisplay

        dumpUiDiagnostics = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_dumpUiDiagnostics")
        }.getOrNull() ?: dumpUiDiagnostics

        targetTestDiagnostics = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_targetTestDiagnostics")
        }.getOrNull() ?: false

        // A keyed mode is enabled unless its boolean reads explicitly false; an unreadable key
        // counts as enabled. With three keyed modes and one set false, the result holds the other
        // two.
        weaponSortModes = WeaponSortMode.entries
            .filter { mode ->
                val settingKey = mode.settingKey ?: return@filter false

                runCatching {
                    LunaSettings.getBoolean(modID, settingKey)
                }.getOrNull() ?: true
            }
            .toSet()

        showWeaponAmmoRecoveryFilter = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_showWeaponAmmoRecoveryFilter")
        }.getOrNull() ?: true

        valueBordersSort = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_valueBordersSort")
        }.getOrNull() ?: true

        valueBordersTierEdit = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_valueBordersTierEdit")
        }.getOrNull() ?: true

        // Assigning through the setter means a true-to-false change here also resets
        // UiPerformance.
        performanceStatistics = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_performanceStatistics")
        }.getOrNull() ?: false

        // The migrated value wins; otherwise the Luna string is matched case-insensitively
        // ("maximum" becomes "MAXIMUM"); anything else keeps the previous mode.
        pickerHeightMode =
            migratedHeight ?:
                canonicalHeight(runCatching {
                    LunaSettings.getString(modID, "calvavo_pickerHeightMode")
                }.getOrNull())
            ?: pickerHeightMode

        // parse may receive null when the read fails; which mode results is decided by
        // PanelTakeoverMode.parse.
        weaponPanelMode = PanelTakeoverMode.parse(runCatching {
            LunaSettings.getString(modID, "calvavo_weaponPanelMode")
        }.getOrNull())

        fighterPanelMode = PanelTakeoverMode.parse(runCatching {
            LunaSettings.getString(modID, "calvavo_fighterPanelMode")
        }.getOrNull())
        productionPanelMode =
            PanelTakeoverMode.parse(
                runCatching {
                    LunaSettings.getString(
                        modID,
                        "calvavo_productionPanelMode"
                    )
                }.getOrNull()
            )
        productionSourceSelectionMode =
            HullModSourceSelectionMode.parse(
                runCatching {
                    LunaSettings.getString(
                        modID,
                        "calvavo_productionSourceSelectionMode"
                    )
                }.getOrNull()
            )
        pickerSourceSelectionMode =
            HullModSourceSelectionMode.parse(
                runCatching {
                    LunaSettings.getString(
                        modID,
                        "calvavo_pickerSourceSelectionMode"
                    )
                }.getOrNull()
            )
        // Any value other than exactly "ALL", including null, "AVAILABLE" or a failed read,
        // restricts the test to owned weapons.
        run {
            val weaponScope = migratedWeaponScope ?: runCatching {
                LunaSettings.getString(modID, "calvavo_targetTestWeaponScope")
            }.getOrNull()
            targetTestOwnedWeaponsOnly = weaponScope != "ALL"
        }
        // Same rule as the weapon scope, but this key has no migration, so only the exact string
        // "ALL" widens it.
        targetTestOwnedShipsOnly = runCatching {
            LunaSettings.getString(modID, "calvavo_targetTestShipScope")
        }.getOrNull() != "ALL"
        targetTestSayaHullPrefilter =
            runCatching {
                LunaSettings.getBoolean(
                    modID,
                    "calvavo_targetTestSayaHullPrefilter"
                )
            }.getOrNull() ?: true
        // The migrated mode applies only on the reload that found the legacy key; later reloads
        // read the hull panel key the migration wrote.
        hullModPanelMode = migratedHullMode ?: PanelTakeoverMode.parse(runCatching {
            LunaSettings.getString(modID, "calvavo_hullModPanelMode")
        }.getOrNull())
        hullModSourceSelectionMode =
            HullModSourceSelectionMode.parse(runCatching {
                LunaSettings.getString(
                    modID,
                    "calvavo_hullModSourceSelectionMode"
                )
            }.getOrNull())

        weaponDetailMode = DetailActivationMode.parse(runCatching {
            LunaSettings.getString(modID, "calvavo_weaponDetailMode")
        }.getOrNull())

        slotDetailFollowHover = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_slotDetailFollowHover")
        }.getOrNull() ?: false

        // The raw value is kept apart from detailKey so that the conflict log can show both the
        // requested and the normalized key.
        val requestedDetailKey = runCatching {
            LunaSettings.getInt(modID, "calvavo_detailKey")
        }.getOrNull()

        functionKeysEnabled = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_functionKeysEnabled")
        }.getOrNull() ?: false
        // normalize takes the nullable read directly, so a missing or failed read still gives
        // detailKey a value.
        detailKey = DetailKeyBinding.normalize(requestedDetailKey)

        // A null requested key gives an empty list, so there is no conflict identity.
        val detailConflicts = requestedDetailKey
            ?.let(InputActions::detailConflicts)
            .orEmpty()

        // The identity joins the requested key with the string form of its conflicts, so a change
        // to either the key or the set of clashing actions counts as a new conflict.
        val conflictIdentity = detailConflicts
            .takeIf { it.isNotEmpty() }
            ?.let { "$requestedDetailKey:$it" }

        if (conflictIdentity != reportedDetailConflict) {
            reportedDetailConflict = conflictIdentity

            if (conflictIdentity != null) {
                // A logging failure is swallowed so that reload finishes. The identity was already
                // recorded, so a failed log is not tried again.
                runCatching {
                    RFDebugLog.event(
                        "settings",
                        "detail_key_conflict",
                        mapOf(
                            "requestedKey" to requestedDetailKey,
                            "effectiveKey" to detailKey,
                            "actionIds" to detailConflicts
                        )
                    )
                }
            }
        }

        layoutPreset = runCatching {
            LunaSettings.getString(modID, "calvavo_layoutPreset")
        }.getOrNull() ?: layoutPreset

        colorStyle = UiColorStyle.parse(runCatching {
            LunaSettings.getString(modID, "calvavo_colorStyle")
        }.getOrNull())

        weaponMinRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_weaponMinRange")
        }.getOrNull() ?: weaponMinRange

        weaponMaxRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_weaponMaxRange")
        }.getOrNull() ?: weaponMaxRange

        weaponRangeTickSnapping = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_weaponRangeTickSnapping")
        }.getOrNull() ?: weaponRangeTickSnapping

        weaponRangeIncrement = runCatching {
            LunaSettings.getInt(modID, "calvavo_weaponRangeIncrement")
        }.getOrNull() ?: weaponRangeIncrement

        fighterMinRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_fighterMinRange")
        }.getOrNull() ?: fighterMinRange

        fighterMaxRange = runCatching {
            LunaSettings.getInt(modID, "calvavo_fighterMaxRange")
        }.getOrNull() ?: fighterMaxRange

        fighterRangeTickSnapping = runCatching {
            LunaSettings.getBoolean(modID, "calvavo_fighterRangeTickSnapping")
        }.getOrNull() ?: fighterRangeTickSnapping

        fighterRangeIncrement = runCatching {
            LunaSettings.getInt(modID, "calvavo_fighterRangeIncrement")
        }.getOrNull() ?: fighterRangeIncrement

        // Both ends are written back from the single range that normalize returns, so
        // weaponMinRange and weaponMaxRange are always set together.
        PickerRangeSettings.normalize(weaponMinRange, weaponMaxRange).also {
            weaponMinRange = it.first
            weaponMaxRange = it.last
        }

        PickerRangeSettings.normalize(fighterMinRange, fighterMaxRange).also {
            fighterMinRange = it.first
            fighterMaxRange = it.last
        }

        // Keeps increments between 1 and 10000: a stored 0 becomes 1, and 25000 becomes 10000.
        weaponRangeIncrement = weaponRangeIncrement.coerceIn(1, 10000)

        fighterRangeIncrement = fighterRangeIncrement.coerceIn(1, 10000)

    }

    /**
     * Matching is case-sensitive. "OWNED" and "AVAILABLE" both map to "AVAILABLE", and null or any
     * other string gives null, meaning nothing to migrate.
     */
    internal fun canonicalWeaponScope(value: String?): String? = when (value) {
        "ALL" -> "ALL"
        "OWNED", "AVAILABLE" -> "AVAILABLE"
        else -> null
    }

    /**
     * String?.equals with ignoreCase handles a null receiver by returning false, so null falls
     * through to the null result.
     */
    internal fun canonicalHeight(value: String?): String? = when {
        value.equals("STANDARD", true) -> "STANDARD"
        value.equals("MAXIMUM", true) -> "MAXIMUM"
        else -> null
    }

    /**
     * runCatching is inline, so the return null exits this function directly when the legacy key
     * is absent. Any read, parse or write failure also gives null, and reload then reads the
     * stored hull mode.
     */
    private fun migrateLegacyHullmodSetting(): PanelTakeoverMode? = runCatching {
        val s =
            Global.getSettings()
                .readJSONFromCommon("LunaSettings/calvavo.json", false)
        if (!s.has(LEGACY_HULL_STYLE_KEY)) return null
        val existing = s.optString(HULL_PANEL_KEY, null)
        val migrated = PanelTakeoverMode.migrateHullmod(
            existing,
            s.optString(LEGACY_HULL_STYLE_KEY, null)
        )
        // A hull panel value already in the file is never overwritten. The returned mode still
        // comes from migrateHullmod, which sees both the existing and the legacy values.
        if (existing == null) s.put(HULL_PANEL_KEY, migrated.name)
        s.remove(LEGACY_HULL_STYLE_KEY)
        Global.getSettings()
            .writeJSONToCommon("LunaSettings/calvavo.json", s, true)
        migrated
    }.getOrNull()

    override fun settingsChanged(modID: String) {
        if (modID == this.modID) {
            // Old values are captured before reload, because reload overwrites every field they
            // are compared against.
            val oldPickerUi = pickerUiSettings()
            val oldLayout = layoutPreset

            // Captured now because LayoutDefinitions.load below may change the active preset.
            val oldEffectiveLayout = LayoutDefinitions.activeLayoutPreset

            val oldDiagnostics = dumpUiDiagnostics

            val oldTargetDiagnostics = targetTestDiagnostics

            val oldPerformance = performanceStatistics

            val oldValueBordersSort = valueBordersSort

            val oldValueBordersEdit = valueBordersTierEdit

            val oldSlotFollow = slotDetailFollowHover

            reload()

            // Runs on every change event whether or not the sort or filter options changed.
            PickerIntegration.weaponState.applyDisplayOptions(
                WeaponSortPolicy.current(),
                showWeaponAmmoRecoveryFilter
            )

            // Closes the sort dropdown when the entries or borders it shows may have changed, so
            // it is not left open over stale options.
            if (
                oldPickerUi.weaponSortModes != weaponSortModes ||
                oldPickerUi.valueBordersSort != valueBordersSort
            ) {
                PickerIntegration.weaponState.sortDropdownOpen = false
            }

            // reload never touches language, so the requested value is read here; reloadLanguage
            // reads it again and applies it.
            val requestedLanguage = runCatching {
                LunaSettings.getString(modID, "calvavo_language")
            }.getOrNull() ?: language

            if (requestedLanguage != language) {
                reloadLanguage()
            }

            // Layouts are reloaded only when the stored preset string changed; whether the
            // effective preset moved is checked separately below.
            if (oldLayout != layoutPreset) {
                LayoutDefinitions.load()
            }

            // Logs only when one of these diagnostic or display options changed, so unrelated
            // edits do not repeat the full settings dump.
            if (oldPickerUi.language != language ||
                oldPickerUi.resolvedLanguage != I18n.locale ||
                oldEffectiveLayout != LayoutDefinitions.activeLayoutPreset ||
                oldDiagnostics != dumpUiDiagnostics ||
                oldTargetDiagnostics != targetTestDiagnostics ||
                oldPerformance != performanceStatistics ||
                oldValueBordersSort != valueBordersSort ||
                oldValueBordersEdit != valueBordersTierEdit ||
                oldSlotFollow != slotDetailFollowHover ||
                oldPickerUi.weaponSortModes != weaponSortModes ||
                oldPickerUi.showWeaponAmmoRecoveryFilter !=
                showWeaponAmmoRecoveryFilter
            ) {
                logEffectiveSettings()
            }

            // Taken after the language and layout steps, so resolvedLanguage reflects the locale
            // that was just loaded.
            val nextPickerUi = pickerUiSettings()
            if (oldPickerUi != nextPickerUi) {
                // The old snapshot is copied with the new color and compared again. Equality means
                // color is the only difference, and only the presentation is refreshed. Any other
                // difference ends the Alt lifecycle and rebuilds the open panels.
                val onlyColorChanged =
                    oldPickerUi.copy(colorStyle = nextPickerUi.colorStyle) == nextPickerUi
                if (onlyColorChanged) {
                    PickerIntegration.requestOpenPresentationUpdates()
                } else {
                    CtrlState.endAltLifecycle()
                    NativePicker.rebuildOpenPanels()
                }
            }
        }
    }

    /**
     * Range options grouped so that a change to any bound, snapping flag or increment makes the
     * enclosing snapshots unequal.
     */
    private data class RangeUiSettings(
        val minimum: Int,
        val maximum: Int,
        val snapsToIncrement: Boolean,
        val increment: Int
    )

    /**
     * Data class so that settingsChanged can compare two snapshots with equality and use copy to
     * isolate a color-only change.
     */
    private data class PickerUiSettings(
        val language: String,
        val resolvedLanguage: String,
        val layoutPreset: String,
        val colorStyle: UiColorStyle,
        val heightMode: String,
        val weaponTwoColumns: Boolean,
        val weaponSortModes: Set<WeaponSortMode>,
        val showWeaponAmmoRecoveryFilter: Boolean,
        val fighterTwoColumns: Boolean,

        val weaponPanelMode: PanelTakeoverMode,

        val fighterPanelMode: PanelTakeoverMode,

        val detailMode: DetailActivationMode,

        val weaponRange: RangeUiSettings,

        val fighterRange: RangeUiSettings,

        val valueBordersSort: Boolean,

        val valueBordersTierEdit: Boolean
    )
}
