/*
 * One weapon card in the target-test weapon browser's grid: the game's own catalog item for the
 * weapon, placed at its cell, which selects the weapon when clicked; a plain name button stands in
 * when the native item cannot be made. close releases the card's controls.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.ResponsiveMetrics

internal class TargetTestSelectionCard(
    host: CustomPanelAPI,
    cell: LayoutRect,
    metrics: ResponsiveMetrics,
    spec: WeaponSpecAPI,
    active: () -> Boolean,
    select: () -> Unit,
) {
    private val controls = FilterRow(host, cell.width, cell.height, host, false, canInteract = active)

    init {
        controls.panel.position.inTL(cell.x, cell.y)
        val box = LayoutRect(0f, 0f, cell.width, cell.height)
        val native = NativeWeaponCatalogItem.create(spec, cell.width, cell.height).getOrNull()
        if (native != null) controls.nativeButton(native, box, action = select)
        else controls.renderButton(box, FilterRow.ButtonSpec(spec.weaponName, tooltip = spec.weaponId), select)
    }

    fun close() = controls.close()
}
