/*
 * One entry row in the target-test target browser's grid: the game's own catalog item for a
 * missile or fighter wing, the ship item for a ship, or a plain name button when neither can be
 * made. The row is highlighted when selected, and a click runs onClick. close releases the row's
 * controls.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.ResponsiveMetrics

internal class TargetTestTargetRow(
    page: CustomPanelAPI,
    entry: TargetTestTargetCatalog.Entry,
    selected: Boolean,
    metrics: ResponsiveMetrics,
    width: Float,
    height: Float,
    onClick: () -> Unit,
) {
    private val controls = FilterRow(page, width, height, page, false)
    val panel: CustomPanelAPI get() = controls.panel

    init {
        val cell = LayoutRect(0f, 0f, width, height)
        val profile = entry.profile
        val native = runCatching {
            when {
                profile.missile != null ->
                    NativeWeaponCatalogItem.create(Global.getSettings().getWeaponSpec(profile.missile), width, height).getOrNull()
                profile.wing != null ->
                    NativeWeaponCatalogItem.create(Global.getSettings().getFighterWingSpec(profile.wing), width, height).getOrNull()
                else -> null
            }
        }.getOrNull()
        when {
            native != null -> controls.nativeButton(native, cell, { selected }, onClick)
            profile.shipTarget -> TargetTestShipItem.render(controls, profile, cell, selectedState = { selected }, action = onClick)
            else -> controls.renderButton(cell, FilterRow.ButtonSpec(profile.displayName(), selected = selected), onClick)
        }
    }

    fun close() = controls.close()
}
