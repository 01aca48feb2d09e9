/*
 * A tree owner for the weapon catalog that ties the content's lifetime to its browser and root
 * panel.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeOwner

internal class CatalogTreeOwner(
    private val browser: TargetTestWeaponBrowser,
    private val root: CustomPanelAPI,
) : UiTreeOwner {
    /**
     * Active while the root is the displayed panel or the one being prepared, and never once the
     * browser closes.
     */
    override fun isContentActive(): Boolean =
        !browser.closed && (browser.panel === root || browser.preparingRoot === root)

    override fun action(value: UiTreeAction) {
        error("weapon_catalog_has_no_tree_actions")
    }
}
