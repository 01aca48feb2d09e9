/*
 * Draws the weapon-type filter row: a localized heading, then one button per kind laid into the
 * grid cells measured earlier for the weapon-type slot. Each button gets an initial selected flag
 * plus live selected and availability checks. The row also gets a source for the current selection
 * and a click handler. The checks, the source and the handler all share the same state, session
 * and available set.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import java.awt.Color
import kotlin.Pair
import kotlin.jvm.functions.Function2
import calvavo.configuration.RefitSettings
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.UiColorStyle

/** Render callback for the weapon-type filter row. */
internal class WeaponKindFilterRendering(
    private val measuredGroups: MutableMap<PickerSlot, MeasuredGridNode>,
    private val kinds: List<Pair<WeaponAPI.WeaponType, Pair<String, Color>>>,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float,
    private val state: WeaponState,
    private val availableKinds: Set<WeaponAPI.WeaponType>,
    private val session: PickerIntegration.Session,
) : Function2<FilterRow, LayoutRect, Unit> {
    /** Draw the heading and the weapon-type buttons into the row's bounds. */
    override fun invoke(s: FilterRow, r: LayoutRect) {
        WeaponPickerLayout.prepareHeading(
            layout,
            metrics,
            heading,
            PickerSlot.WEAPON_TYPE,
            s,
            r,
            I18n.text("filters.weaponType"),
        )
        // The measured map must already hold the weapon-type slot, because getValue throws
        // otherwise; cells are offset to the row's origin. The initial selected flag tests the
        // fixed available set, while the live checks recompute the current kinds from the session
        // on every call. The vanilla skin is chosen from the color style in the settings at render
        // time.
        FilterGroupControl.render(
            s,
            measuredGroups.getValue(PickerSlot.WEAPON_TYPE).placedCells(r.x, r.y),
            kinds.map { (kind, spec) ->
                FilterRow.ButtonSpec(
                    spec.first,
                    state.weaponKind == kind ||
                        (state.weaponKind == null && availableKinds.contains(kind)),
                    color = spec.second,
                    selectedCheck = WeaponKindSelectedCheck(
                        state,
                        kind,
                        session,
                        availableKinds,
                    ),
                    availableCheck = WeaponKindAvailableCheck(
                        kind,
                        session,
                        availableKinds,
                    ),
                    useVanillaSkin =
                        RefitSettings.colorStyle == UiColorStyle.VANILLA,
                )
            },
            WeaponKindSource(state),
            WeaponKindSelection(kinds, state, session, availableKinds),
        )
    }
}
