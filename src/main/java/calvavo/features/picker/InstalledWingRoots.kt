/*
 * Supplies the roots NativeEquipmentContext.contextRoots collects for the given dialog panel.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class InstalledWingRoots(
    private val dialog: UIPanelAPI,
) : () -> List<Any> {
    override fun invoke(): List<Any> = NativeEquipmentContext.contextRoots(dialog)
}
